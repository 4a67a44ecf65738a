package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

/**
 * A key pressed on the handheld, by the name the handheld sends.
 */
public final class Key {

	private final String name;

	public Key(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
