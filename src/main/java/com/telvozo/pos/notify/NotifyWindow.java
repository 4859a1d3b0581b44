package com.telvozo.pos.notify;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A small window with a message, coloured by its type, shown at a corner of the screen and closed
 * after the given time, together with its owner.
 */
public class NotifyWindow extends JWindow {

	private static final int MARGIN = 20;

	public NotifyWindow(Frame owner, NotifyType type, String message, int millis, NPosition position) {
		super(owner);
		JLabel label = new JLabel(message);
		label.setOpaque(true);
		label.setBackground(type.color);
		label.setForeground(Color.WHITE);
		label.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
		getContentPane().add(label);
		pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// BOTTOM_RIGHT is the only position.
		setLocation(screen.x + screen.width - getWidth() - MARGIN, screen.y + screen.height - getHeight() - MARGIN);
		setAlwaysOnTop(true);
		setVisible(true);
		Timer timer = new Timer(millis, e -> {
			dispose();
			owner.dispose();
		});
		timer.setRepeats(false);
		timer.start();
	}
}
