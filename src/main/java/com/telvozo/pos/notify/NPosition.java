package com.telvozo.pos.notify;

/**
 * Corner of the screen where a NotifyWindow is shown.
 */
public enum NPosition {

	BOTTOM_RIGHT
}
