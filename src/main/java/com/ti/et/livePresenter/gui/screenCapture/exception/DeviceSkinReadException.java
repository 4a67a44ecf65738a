package com.ti.et.livePresenter.gui.screenCapture.exception;

/**
 * The keypad skin of a device could not be read.
 */
public class DeviceSkinReadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The window shows this message in its warning dialog when a skin fails to load.
	 */
	public DeviceSkinReadException(String message) {
		super(message);
	}
}
