package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One recorded frame of a presentation, with how many more times it is to be sent.
 */
public final class PresentationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;
	private int repeatCount = 1;

	/** Keeps a copy of the first length bytes, since the producer goes on changing its frame. */
	public PresentationData(byte[] data, int length, int index) {
		// If length exceeds data.length, the copy is padded with zeros.
		this.data = Arrays.copyOf(data, length);
	}

	public byte[] getData() {
		return data;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void decrementRepeatCount() {
		repeatCount--;
	}
}
