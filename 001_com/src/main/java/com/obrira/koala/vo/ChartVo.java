/*
 * Describes one chart node: its id and name, its parent's id and name, and two ratio figures. It
 * has no behaviour: ratio and ratioNum are stored as given, and neither is computed from the
 * other.
 */
package com.obrira.koala.vo;

public class ChartVo {
	
	private int nodeId;
	
	private String nodeName;
	
	/**
	 * Id of the parent node; it is 0 until set.
	 */
	private int prantId;
	
	private String prantName;
	
	private double ratioNum;
	
	private double ratio;

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public int getPrantId() {
		return prantId;
	}

	public void setPrantId(int prantId) {
		this.prantId = prantId;
	}

	public String getPrantName() {
		return prantName;
	}

	public void setPrantName(String prantName) {
		this.prantName = prantName;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public double getRatioNum() {
		return ratioNum;
	}

	public void setRatioNum(double ratioNum) {
		this.ratioNum = ratioNum;
	}
	

}
