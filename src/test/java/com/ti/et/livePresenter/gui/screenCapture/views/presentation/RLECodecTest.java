/*
 * Tests the three RLECodec decoders: decodeFromRLE for count and value pairs, decodeFromRLE2 for
 * grey compressed frames and decodeFromRLE2_32bit_count32bits for colour ones, on byte arrays
 * built with Handheld.bytes.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import static com.ti.et.livePresenter.Handheld.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RLECodecTest {

	private final RLECodec codec = new RLECodec();

	@Test
	void keyFramePairsCountUnsignedAndStopWhenFull() {
		byte[] expected = new byte[400];
		Arrays.fill(expected, 0, 200, (byte) 1);
		Arrays.fill(expected, 200, 400, (byte) 2);
		// Output is 40 x 10 = 400 bytes: 200 ones fill 0 to 199, the count 255 is read unsigned
		// but only 200 twos fit, and the pair (9, 9) is ignored once the buffer is full.
		assertArrayEquals(expected, codec.decodeFromRLE(bytes(200, 1, 255, 2, 9, 9), 40, 10, 8));
	}

	@Test
	void keyFrameThatEndsEarlyLeavesTheRestBlank() {
		// 3 x 2 = 6 bytes: the pair (3, 7) writes three 7s, and the lone trailing 2 has no value
		// byte, so the last three bytes stay 0.
		assertArrayEquals(bytes(7, 7, 7, 0, 0, 0), codec.decodeFromRLE(bytes(3, 7, 2), 3, 2, 8));
	}

	@Test
	void greyCompressedFrameCopiesRepeatsAndSkips() {
		// The decoded frame's last two bytes are never written by the input and stay 0.
		assertArrayEquals(bytes(5, 6, 9, 9, 9, 4, 0, 0),
				codec.decodeFromRLE2(bytes(1, 5, 6, -128, -2, 9, 7, 4), 4, 4));
	}

	@Test
	void colourCompressedFrameCountsFourByteWords() {
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 0, 0, 0, 0),
				codec.decodeFromRLE2_32bit_count32bits(bytes(0, 0, 0, 0, 1, 2, 3, 4, -1, -1, -1, -1, 5, 6, 7, 8), 4, 2));
	}

	@Test
	void compressedFramesWithoutDataDecodeToNull() {
		// Empty or null input gives null, not a blank frame.
		assertNull(codec.decodeFromRLE2(new byte[0], 320, 240));
		assertNull(codec.decodeFromRLE2(null, 320, 240));
		assertNull(codec.decodeFromRLE2_32bit_count32bits(new byte[0], 320, 240));
	}
}
