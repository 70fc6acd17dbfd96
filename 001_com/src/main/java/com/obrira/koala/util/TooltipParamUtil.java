package com.obrira.koala.util;

import com.sun.javafx.css.StyleManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.control.Tooltip;

/**
 * 全局设置 Tooltip 的弹出延时、显示时长和关闭延时
 */
public class TooltipParamUtil {

	/**
	 * 以用户代理样式表（-fx-show-delay 等）设置所有 Tooltip 的默认值，单位毫秒；
	 * 参数相同的重复调用不再添加。
	 *
	 * @param openDelay       鼠标停留多久后弹出
	 * @param visibleDuration 弹出后显示多久
	 * @param closeDelay      鼠标离开后多久关闭
	 */
	public static void setupCustomTooltipBehavior(int openDelay, int visibleDuration, int closeDelay) {
		// 第一次加载 Tooltip（PopupControl）类时会重设平台样式表，先加载它，免得下面加的样式表被冲掉
		Tooltip.getClassCssMetaData();
		String css = ".tooltip { -fx-show-delay: " + openDelay + "ms; -fx-show-duration: " + visibleDuration
				+ "ms; -fx-hide-delay: " + closeDelay + "ms; }";
		StyleManager.getInstance().addUserAgentStylesheet(
				"data:text/css;base64," + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
	}
}
