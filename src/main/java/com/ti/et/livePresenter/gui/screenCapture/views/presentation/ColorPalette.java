package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

/**
 * The colours of a handheld's screen by palette index: type 1 is the grey handheld's 16 levels,
 * black to white; type 6 is indexed by an RGB565 value.
 */
public final class ColorPalette {

	private static final int GREY_LEVELS = 16;
	private static final int RGB565_ENTRIES = 65536;

	private final byte[] colorR;
	private final byte[] colorG;
	private final byte[] colorB;

	public ColorPalette(int type) {
		// Any type other than 6 gives the 16 greys.
		int size = type == 6 ? RGB565_ENTRIES : GREY_LEVELS;
		colorR = new byte[size];
		colorG = new byte[size];
		colorB = new byte[size];
		for (int i = 0; i < size; i++) {
			if (type == 6) {
				colorR[i] = widen(i >> 11, 5);
				colorG[i] = widen(i >> 5, 6);
				colorB[i] = widen(i, 5);
			} else {
				// 15 * 17 = 255, so the levels are spaced evenly from 0 to 255.
				colorR[i] = colorG[i] = colorB[i] = (byte) (i * 17);
			}
		}
	}

	/** The low bits of value widened to 8 bits. */
	private static byte widen(int value, int bits) {
		int component = value & ((1 << bits) - 1);
		// The top bits are repeated into the low ones so that the full value reaches 255: 5-bit 31
		// gives 248 | 7 and 6-bit 63 gives 252 | 3. Red 1 gives 8.
		return (byte) ((component << (8 - bits)) | (component >> (2 * bits - 8)));
	}

	public byte[] getColorR() {
		return colorR;
	}

	public byte[] getColorG() {
		return colorG;
	}

	public byte[] getColorB() {
		return colorB;
	}
}
