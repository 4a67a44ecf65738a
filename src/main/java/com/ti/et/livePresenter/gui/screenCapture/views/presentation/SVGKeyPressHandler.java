package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

/**
 * Lights up the keys pressed on the handheld on its keypad skin.
 */
public final class SVGKeyPressHandler {

	private final ISVGWrapper skin;

	public SVGKeyPressHandler(ISVGWrapper skin) {
		this.skin = skin;
	}

	public void setPressedKey(Key key) {
		// Only the key's name reaches the skin.
		skin.highlightKey(key.getName());
	}
}
