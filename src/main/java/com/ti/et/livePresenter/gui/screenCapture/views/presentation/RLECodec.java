package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Decodes the run-length encoded frames that a presenting handheld sends.
 */
public final class RLECodec {

	/**
	 * Key frames (type 51): (count, value) byte pairs, the count unsigned. Decoding stops when the
	 * frame is full or the data ends.
	 */
	public byte[] decodeFromRLE(byte[] data, int width, int height, int bitsPerPixel) {
		// At 320x240 and 4 bits a pixel the frame is 38400 bytes, which is 150 runs of 255 and one
		// of 150.
		byte[] frame = new byte[width * height * bitsPerPixel / 8];
		int out = 0;
		// A trailing odd byte has no pair and is ignored.
		for (int in = 0; in + 1 < data.length && out < frame.length; in += 2) {
			// A count of 0 writes nothing; the last run is cut at the frame's end.
			int count = Math.min(data[in] & 0xFF, frame.length - out);
			Arrays.fill(frame, out, out + count, data[in + 1]);
			out += count;
		}
		return frame;
	}

	/**
	 * Compressed frames of a grey handheld (types 65 and 66), 4 bits a pixel: a signed control
	 * byte c; 0..127 copies the next c+1 bytes, -127..-1 repeats the next byte 1-c times, -128 is
	 * skipped. Null for no data.
	 */
	public byte[] decodeFromRLE2(byte[] data, int width, int height) {
		// Two pixels a byte; an odd width * height drops the last half byte.
		return decodeRuns(data, new byte[width * height / 2], 1);
	}

	/**
	 * Compressed frames of a colour handheld (types 65 and 66), 16 bits a pixel: the same scheme
	 * with signed 32-bit little-endian controls counting four-byte words. Null for no data.
	 */
	public byte[] decodeFromRLE2_32bit_count32bits(byte[] data, int width, int height) {
		// Two bytes a pixel.
		return decodeRuns(data, new byte[width * height * 2], 4);
	}

	private static byte[] decodeRuns(byte[] data, byte[] frame, int wordSize) {
		if (data == null || data.length == 0) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int out = 0;
		// A tail shorter than a word is ignored; decoding also stops once the frame is full.
		while (in.remaining() >= wordSize && out < frame.length) {
			// get sign-extends, so 0x80 is -128. A long keeps 1 - control and (control + 1) *
			// wordSize from overflowing when control is Integer.MIN_VALUE.
			long control = wordSize == 1 ? in.get() : in.getInt();
			if (wordSize == 1 && control == Byte.MIN_VALUE) {
				continue;
			}
			if (control >= 0) {
				// The copy is cut to both the input left and the frame space left. With words,
				// control 2 copies 12 bytes.
				int length = (int) Math.min((control + 1) * wordSize, Math.min(in.remaining(), frame.length - out));
				in.get(frame, out, length);
				out += length;
			} else if (in.remaining() >= wordSize) {
				byte[] word = new byte[wordSize];
				in.get(word);
				// Control -3 repeats the word 4 times; a byte control of -127 repeats it 128
				// times.
				for (long n = 1 - control; n > 0 && out < frame.length; n--) {
					int length = Math.min(wordSize, frame.length - out);
					System.arraycopy(word, 0, frame, out, length);
					out += length;
				}
			} else {
				break;
			}
		}
		// Any part of the frame not reached stays zero.
		return frame;
	}
}
