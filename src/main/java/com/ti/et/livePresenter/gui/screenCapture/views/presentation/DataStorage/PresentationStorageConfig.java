package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

/**
 * The memory that recording a presentation has, in bytes.
 */
public final class PresentationStorageConfig {

	public long getTotalMemoryAvailable() {
		// This is the heap the JVM holds now, not the most it may grow to.
		return Runtime.getRuntime().totalMemory();
	}

	public long getFreeMemoryAvailable() {
		return Runtime.getRuntime().freeMemory();
	}
}
