package com.ti.et.livePresenter.gui.screenCapture;

import java.util.logging.Logger;

/**
 * A named reader thread of the screen capture producers.
 */
public abstract class ScreenCaptureThread extends Thread {

	private static final Logger LOG = Logger.getLogger(ScreenCaptureThread.class.getName());

	/**
	 * The thread is named before it starts, so it can be found by name, as the window test does.
	 */
	public void start(String name) {
		setName(name);
		start();
	}

	protected void finished(String name) {
		// Logged at FINE, so it shows only when that level is enabled.
		LOG.fine("=== " + Thread.currentThread().threadId() + " " + name + " finished");
	}
}
