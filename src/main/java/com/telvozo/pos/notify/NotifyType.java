/*
 * Notification kinds, each holding the background colour NotifyWindow paints.
 */
package com.telvozo.pos.notify;

import java.awt.Color;

public enum NotifyType {

	WARNING_NOTIFICATION(new Color(230, 126, 34)),
	SUCCESS_NOTIFICATION(new Color(39, 174, 96));

	final Color color;

	NotifyType(Color color) {
		this.color = color;
	}
}
