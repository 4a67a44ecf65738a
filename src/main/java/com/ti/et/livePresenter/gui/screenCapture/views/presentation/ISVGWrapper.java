package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import com.ti.et.livePresenter.gui.screenCapture.exception.DeviceSkinReadException;

/**
 * The SVG picture of a device's keypad.
 */
public interface ISVGWrapper {

	/**
	 * keyString is the name the handheld sends, as Key holds it.
	 */
	void highlightKey(String keyString);

	/**
	 * Only loading from a file declares DeviceSkinReadException.
	 */
	boolean loadSVG(String fileName) throws DeviceSkinReadException;

	boolean loadSVG(byte[] buffer);
}
