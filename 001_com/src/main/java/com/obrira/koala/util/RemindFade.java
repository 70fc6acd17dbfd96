/*
 * Rotates through the children of a StackPane as hint messages, showing one node at a time and
 * fading it out before moving on to the next. Each perform call either spends one hold tick or
 * lowers the opacity, and it switches nodes once the opacity drops below 0.5. setMouseIn resets
 * the fade level and sets a flag that isMouseIn reads. nodeIndex, node and nodeLength must stay in
 * step with the pane's live child list.
 */
package com.obrira.koala.util;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class RemindFade {
    private StackPane remind;
    /**提示文字的节点集合**/
    private ObservableList<Node> nodeList;
    /**提示文字的节点当前显示的提示文字**/
    private Node node;
    /**提示文字的节点的下标**/
    private int nodeIndex = 0;
    /**提示文字节点的个数**/
    private int nodeLength;
    /**判断鼠标是否在节点上0为默认1为离开2为在元素上**/
    private int mouseInOut = 0;
    /**多个提示文字出现的下一个提示文字的透明度的要求**/
    private double fadeDegreeManyShowNextView = 0.5;
    /**动画线程时间间隔毫秒**/
    private int interval = 200;
    /**透明度渐变间隔**/
    private double fadeDegre = 0.15;
    /**动画默认不渐变的时刻**/
    private int defaultNonFadeTime = 22;
    /**非渐变时间**/
    private int nonFadeTime = defaultNonFadeTime;
    /**默认透明度**/
    private double defaultFade = 1;
    /**当前透明度**/
    private double currentFade = defaultFade;

    public RemindFade(StackPane remind) {
        this.remind = remind;
        nodeList = remind.getChildren();
        nodeLength = nodeList.size();
        // The pane must already hold at least one child, otherwise get(0) throws
        // IndexOutOfBoundsException; only this first child is made visible here.
        node = nodeList.get(nodeIndex);
        node.setVisible(true);
    }

    public long getInterval(){
        return interval;
    }

    /**
     * 透明度渐变计算
     */
    public void countCurrentFade() {
        currentFade = currentFade - fadeDegre;
    }

    /**
     * 透明度渐变重置
     */
    public void mouseInCurrentFade() {
        currentFade = defaultFade;
    }

    /**
     * 鼠标移入事件
     */
    public void setMouseIn() {
        mouseInOut = 2;
        mouseInCurrentFade();
    }

    /**
     * 鼠标移出事件
     */
    public void setMouseOut() {
        mouseInOut = 1;
    }

    /**
     * 计算下一个节点下标
     *
     * @return 下一个节点下标
     */
    public int countNextNode() {
        // Wraps to 0 after the last index, so with three nodes the sequence is 0, 1, 2, 0.
        if (nodeIndex >= (nodeLength - 1)) {
            nodeIndex = 0;
        } else {
            nodeIndex++;
        }
        return nodeIndex;
    }

    /**
     * 点击当前节点时删除当前节点
     */
    public void clickCurrentNode() {
        Node nodeOld = node;
        nodeList.remove(nodeOld);
        nodeLength = nodeList.size();
        // 回退下标，使nextNode()切换到被删除节点之后的节点
        nodeIndex--;
        nextNode();
    }

    /**
     * 切换下一条节点
     */
    public void nextNode() {
        if(nodeList.size() > 0){
            node.setVisible(false);
            node = nodeList.get(countNextNode());
            node.setVisible(true);
            currentFade = defaultFade;
            nonFadeTime = defaultNonFadeTime;
            node.setOpacity(currentFade);
        }
    }

    /**
     * 添加要提示的文字节点
     *
     * @param node 提示文字节点
     */
	public void addNode(Node node) {
        nodeList.add(node);
        nodeLength++;
        // With more than one node this advances the display to the next index, which need not be
        // the added node; with exactly one, the added node becomes current without being made
        // visible.
        if(this.nodeLength()){
            nextNode();
        }else{
            this.node = node;
        }
    }

    public void opacityNode(){
        node.setOpacity(currentFade);
    }

    /**
     * 动画执行
     */
	public void perform() {
        // Worked cycle with the defaults: 22 calls only count nonFadeTime down, then four calls
        // lower the opacity to 0.85, 0.7, 0.55 and 0.4; the fifth sees 0.4 below 0.5 and calls
        // nextNode, which restores full opacity and the 22-tick hold.
        if (nonFadeTime != 0) {
            nonFadeTime--;
            return;
        }
        double opacity = node.getOpacity();
        if (opacity < fadeDegreeManyShowNextView) {
            nextNode();
        } else {
            countCurrentFade();
            node.setOpacity(currentFade);
        }
    }

    public boolean nodeLength(){
        return nodeLength > 1;
    }

    public boolean isMouseIn(){
        // Returns true unless setMouseIn was the most recent mouse call, and also before any mouse
        // event.
        return mouseInOut != 2;
    }

    public String getTargetId(){
        return node.getId();
    }
    public Node getNode(){
        return node;
    }
}
