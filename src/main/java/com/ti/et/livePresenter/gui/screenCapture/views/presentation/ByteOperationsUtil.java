package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

/**
 * Byte array operations on frames.
 */
public final class ByteOperationsUtil {

	private ByteOperationsUtil() {
	}

	/** XORs the delta into the frame in place, over the shorter of the two lengths. */
	public static void applyDelta(byte[] frame, byte[] delta) {
		// Bytes past the shorter length are left as they are: with a 3-byte frame and a 2-byte
		// delta, the third byte is unchanged.
		int length = Math.min(frame.length, delta.length);
		for (int i = 0; i < length; i++) {
			frame[i] ^= delta[i];
		}
	}

	/** Applies a decoded compressed delta; an empty delta changes nothing. */
	public static void applyDelta2(byte[] frame, byte[] delta) {
		// An empty delta gives a length of 0, so the frame is unchanged.
		applyDelta(frame, delta);
	}

	/** A new array, last byte first. */
	public static byte[] reverseBytes(byte[] data) {
		byte[] reversed = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			reversed[i] = data[data.length - 1 - i];
		}
		return reversed;
	}

	/** A new array with each row of width bytes mirrored. */
	public static byte[] flipHorizontal(byte[] data, int width, int height) {
		byte[] flipped = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// With width 2, 1 2 3 4 becomes 2 1 4 3. Bytes past width * height stay 0 in the
				// result.
				flipped[y * width + x] = data[y * width + width - 1 - x];
			}
		}
		return flipped;
	}

	/** Copies length bytes of src, from index pos, to the start of dst. */
	public static void copyBytesFromPos(int length, int pos, byte[] src, byte[] dst) {
		// System.arraycopy throws if pos + length passes the end of src or length passes the end
		// of dst.
		System.arraycopy(src, pos, dst, 0, length);
	}
}
