/*
 * Pins down the byte layouts that recording and saving depend on, with expected arrays worked out
 * by hand.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import static com.ti.et.livePresenter.Handheld.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules that recording and saving rest on: RLE8, the palettes, the byte helpers. */
class BitmapHandlerTest {

	@Test
	void rle8EncodesRunsOfAtMost255WithinRowsAndEndsEachRow() {
		// Two 300-pixel rows. Row 0, all 5s, encodes as 255 + 45 and ends 00 00. Row 1 is a lone
		// 7, then 299 nines as 255 + 44, and ends 00 01 as the last row.
		byte[] pixels = new byte[600];
		Arrays.fill(pixels, 0, 300, (byte) 5);
		Arrays.fill(pixels, 300, 600, (byte) 9);
		pixels[300] = 7;
		BitmapHandler bitmap = new BitmapHandler();
		bitmap.create8BitImageFromData(300, 2, pixels, false);
		bitmap.runRLECompression();
		assertArrayEquals(bytes(255, 5, 45, 5, 0, 0, 1, 7, 255, 9, 44, 9, 0, 1), bitmap.getPixelData());
		assertEquals(1, bitmap.getCompression());
	}

	@Test
	void videoPalettesAreRRGGGBBBForColourAndGreyOtherwise() {
		BitmapHandler bitmap = new BitmapHandler();
		bitmap.create8BitImageFromData(1, 1, new byte[1], true);
		// Index 0xD5 is 11 010 101: blue 5 * 255 / 7 = 182, green 2 * 255 / 7 = 72, red 3 * 255 /
		// 3 = 255, stored blue first.
		assertArrayEquals(bytes(182, 72, 255, 0), Arrays.copyOfRange(bitmap.getColorPaletteByteArray(), 0xD5 * 4, 0xD5 * 4 + 4));
		bitmap.create8BitImageFromData(1, 1, new byte[1], false);
		// Offset 800 is entry 200, stored as grey (200, 200, 200, 0).
		assertArrayEquals(bytes(200, 200, 200, 0), Arrays.copyOfRange(bitmap.getColorPaletteByteArray(), 800, 804));
	}

	@Test
	void screenPalettesAreSixteenGreysOrRgb565UpToWhite() {
		ColorPalette grey = new ColorPalette(1);
		// Grey entry i is i * 17: entries 0, 1 and 15 give 0, 17 and 255.
		assertArrayEquals(bytes(0, 17, 255), new byte[] { grey.getColorR()[0], grey.getColorG()[1], grey.getColorB()[15] });
		ColorPalette colour = new ColorPalette(6);
		assertArrayEquals(bytes(255, 255, 255), new byte[] { colour.getColorR()[0xFFFF], colour.getColorG()[0xFFFF], colour.getColorB()[0xFFFF] });
		// 0x0800 is red 1, widened to 8. 0x07E0 is green 63, widened to 255, with blue 0.
		assertArrayEquals(bytes(8, 255, 0), new byte[] { colour.getColorR()[0x0800], colour.getColorG()[0x07E0], colour.getColorB()[0x07E0] });
	}

	@Test
	void byteHelpersReverseMirrorCopyAndXorOverTheShorterLength() {
		assertArrayEquals(bytes(3, 2, 1), ByteOperationsUtil.reverseBytes(bytes(1, 2, 3)));
		assertArrayEquals(bytes(2, 1, 4, 3), ByteOperationsUtil.flipHorizontal(bytes(1, 2, 3, 4), 2, 2));
		byte[] copy = new byte[3];
		ByteOperationsUtil.copyBytesFromPos(2, 1, bytes(1, 2, 3), copy);
		assertArrayEquals(bytes(2, 3, 0), copy);
		// 0xF0 XOR 0xFF is 0x0F and 0xF0 XOR 0x0F is 0xFF; the third byte lies past the shorter
		// delta and stays 0xF0.
		byte[] frame = bytes(0xF0, 0xF0, 0xF0);
		ByteOperationsUtil.applyDelta(frame, bytes(0xFF, 0x0F));
		assertArrayEquals(bytes(0x0F, 0xFF, 0xF0), frame);
		ByteOperationsUtil.applyDelta2(frame, new byte[0]);
		assertArrayEquals(bytes(0x0F, 0xFF, 0xF0), frame);
	}
}
