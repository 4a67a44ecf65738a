package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import java.io.Serializable;

/**
 * The encoded pixels of one video frame, kept in a temp file while a video is written.
 */
public final class PresentationBitmap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] byteData;

	public PresentationBitmap(byte[] byteData) {
		// The array is kept, not copied, so later changes to it show in this frame.
		this.byteData = byteData;
	}

	public byte[] getByteData() {
		return byteData;
	}
}
