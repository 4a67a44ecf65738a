/*
 * Tests that SaveAsAVI writes an AVI, either from a recorded presentation or from BMP files. The
 * nested Avi reader finds chunks by the first occurrence of their four-letter tag in the file's
 * bytes. It then checks frame counts in avih, strh and idx1, and the bit count and compression in
 * strf. It also checks the raw data of the first frame chunk. For recordings, a real producer
 * replays one key frame from a stream file into a PresentationDataManager. The first saved frame
 * is then decoded as RLE8 back into palette indices. Empty recordings and BMPs of the wrong
 * compression are refused.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import static com.ti.et.livePresenter.Handheld.present;
import static com.ti.et.livePresenter.Handheld.stream;
import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.livePresenter.gui.screenCapture.CapturedScreen;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage.PresentationDataManager;
import com.ti.et.livePresenter.service.PresentationImageProducer;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SaveAsAVITest {

	@TempDir
	Path dir;

	/** An AVI file's bytes, read little-endian, its chunks found by their tags. */
	private static final class Avi {
		/**
		 * The buffer is little-endian, as AVI and BMP integers are.
		 */
		final ByteBuffer bytes;
		/**
		 * ISO-8859-1 maps each byte to one char, so indexOf on this text gives byte offsets into
		 * bytes.
		 */
		final String text;

		Avi(Path file) throws Exception {
			byte[] data = Files.readAllBytes(file);
			bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			text = new String(data, StandardCharsets.ISO_8859_1);
		}

		/** The offset of a chunk's data. */
		int chunk(String tag) {
			// The 8 skips the four-byte tag and the four-byte size after it; only the first
			// occurrence is found.
			return text.indexOf(tag) + 8;
		}

		int integer(String tag, int offset) {
			return bytes.getInt(chunk(tag) + offset);
		}

		byte[] frame(String tag) {
			// Finds the first occurrence of the tag at or after 1220 bytes past the first LIST
			// chunk's data, then copies as many bytes as the size field after the tag gives.
			int at = text.indexOf(tag, chunk("LIST") + 1220);
			return Arrays.copyOfRange(bytes.array(), at + 8, at + 8 + bytes.getInt(at + 4));
		}
	}

	/** Decodes BMP RLE8 data, bottom-up, into rows of palette indices, top row first. */
	private static byte[][] decodeRle8(byte[] data, int width, int height) {
		// Rows are filled from the bottom, so rows[0] is the top row: for 4 x 2 and pairs
		// (4,1)(0,0)(4,2)(0,1), rows[1] becomes four 1s, rows[0] four 2s, and the last pair sends
		// y to -1, which ends the loop.
		byte[][] rows = new byte[height][width];
		int y = height - 1;
		int x = 0;
		for (int i = 0; i < data.length && y >= 0; i += 2) {
			// Any pair with a zero count is taken as the end of a row; the count byte is read
			// unsigned.
			if (data[i] != 0) {
				Arrays.fill(rows[y], x, x + (data[i] & 0xFF), data[i + 1]);
				x += data[i] & 0xFF;
			} else {
				y--;
				x = 0;
			}
		}
		return rows;
	}

	private static byte[] ints(int... values) {
		// Little-endian words, as the colour key frame is given.
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void aRecordedPresentationIsSavedAsAnAviOfItsFrames(boolean colour) throws Exception {
		// the top row: a red (colour) or black (grey) pixel, then white ones; the other rows black
		byte[] keyFrame;
		if (colour) {
			keyFrame = ints(0, 0xFFFFF800, -158, 0xFFFFFFFF, -38239, 0);
		} else {
			ByteArrayOutputStream pairs = new ByteArrayOutputStream();
			// 1 + 159 bytes make the top row, and 149 x 255 + 245 zero bytes bring the total to
			// 38400, the whole 320 x 240 screen at two pixels a byte.
			pairs.writeBytes(new byte[] { 1, 0x0F, (byte) 159, (byte) 0xFF });
			for (int i = 0; i < 149; i++) {
				pairs.writeBytes(new byte[] { (byte) 255, 0 });
			}
			pairs.writeBytes(new byte[] { (byte) 245, 0 });
			keyFrame = pairs.toByteArray();
		}
		PresentationDataManager recording = new PresentationDataManager();
		// A single record that the proxy replays over and over, so the recording keeps growing
		// until the producer is stopped.
		PresentationImageProducer producer = present(stream(dir, colour, colour ? 65 : 51, keyFrame, ""),
				new CapturedScreen(), null, recording);
		waitUntil(() -> recording.getFrames() >= 3);
		producer.setContinuePresentation(false);
		// The pause lets frames still on their way be counted before the count is read and
		// compared with the file.
		Thread.sleep(200);
		int frames = recording.getFrames();
		File file = dir.resolve("presentation.avi").toFile();

		assertTrue(new SaveAsAVI(file).createAVIFromData(file, recording, colour));
		recording.dispose();

		Avi avi = new Avi(file.toPath());
		// The RIFF size at offset 4 counts everything after the RIFF tag and the size field, so it
		// is the file length minus 8.
		assertEquals(file.length() - 8, avi.bytes.getInt(4));
		assertEquals(frames, avi.integer("avih", 16));
		assertEquals(frames, avi.integer("strh", 32));
		// Offset 14 of the bitmap header in strf is its bit count, and offset 16 its compression,
		// where 1 is RLE8.
		assertEquals(8, avi.bytes.getShort(avi.chunk("strf") + 14));
		assertEquals(1, avi.integer("strf", 16));
		// The size field sits 4 bytes before the idx1 data, with 16 bytes of index per frame.
		assertEquals(frames * 16, avi.integer("idx1", -4));
		byte[][] screen = decodeRle8(avi.frame("00dc"), 320, 240);
		// The palette indices the saved frame is expected to use for white and for the first
		// pixel, which differ between colour and grey recordings.
		byte white = (byte) (colour ? 0xFF : 240);
		byte first = (byte) (colour ? 0xC0 : 0);
		assertArrayEquals(new byte[] { first, white, white, white }, Arrays.copyOfRange(screen[0], 0, 4));
		assertEquals(white, screen[0][319]);
		assertArrayEquals(new byte[320], screen[1]);
		assertArrayEquals(new byte[320], screen[239]);
	}

	private Path bmp(String name, int compression, byte... pixels) throws Exception {
		ByteBuffer file = ByteBuffer.allocate(54 + 1024 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		// A 14-byte file header and a 40-byte info header give the 54 bytes before a 1024-byte
		// palette, so pixel data starts at 54 + 1024.
		file.put((byte) 'B').put((byte) 'M').putInt(file.capacity()).putInt(0).putInt(54 + 1024);
		// Width 4, height 2, one plane, 8 bits, the given compression, the pixel byte count as
		// image size and 256 colours used.
		file.putInt(40).putInt(4).putInt(2).putShort((short) 1).putShort((short) 8).putInt(compression)
				.putInt(pixels.length).putInt(0).putInt(0).putInt(256).putInt(0);
		file.put(new byte[1024]).put(pixels);
		return Files.write(dir.resolve(name), file.array());
	}

	@ParameterizedTest
	@CsvSource({ "0, 0, 0", "1, 8, 1" })
	void bitmapFilesAreBuiltIntoAnAvi(int bmpCompression, int videoCompression, int aviCompression) throws Exception {
		// two 4 x 2 frames, RLE8 runs of 4 pixels a row, that also stand as 8 uncompressed pixels
		byte[] first = { 4, 1, 0, 0, 4, 2, 0, 1 };
		byte[] second = { 4, 9, 0, 0, 4, 0, 0, 1 };
		String[] files = { bmp("a.bmp", bmpCompression, first).toString(),
				bmp("b.bmp", bmpCompression, second).toString() };
		Path video = dir.resolve("bitmaps.avi");

		// BMP compression 0 written with video compression 0 stays 0 in strf, and BMP RLE8 (1)
		// written with 8 becomes 1. In both cases each frame's bytes are copied as they are, and
		// success returns 1.
		assertEquals(1, new SaveAsAVI().startAviCreation(files, 10, video.toString(), videoCompression));

		Avi avi = new Avi(video);
		assertEquals(2, avi.integer("avih", 16));
		assertEquals(2, avi.integer("strh", 32));
		assertEquals(aviCompression, avi.integer("strf", 16));
		assertArrayEquals(first, avi.frame("00db"));
		// frame finds only the first 00db, so the second is located by searching past the first
		// and compared over its 8 data bytes.
		int second00db = avi.text.indexOf("00db", avi.text.indexOf("00db") + 1);
		assertArrayEquals(second, Arrays.copyOfRange(avi.bytes.array(), second00db + 8, second00db + 16));
		// Two frames of 16 index bytes each.
		assertEquals(32, avi.integer("idx1", -4));
	}

	@Test
	void bitmapsOfAnotherCompressionAreRefused() throws Exception {
		String[] files = { bmp("a.bmp", 0, new byte[8]).toString() };
		// An uncompressed bitmap asked to be written with video compression 8 is refused with
		// InvalidBitcountException.
		assertThrows(SaveAsAVI.InvalidBitcountException.class,
				() -> new SaveAsAVI().startAviCreation(files, 10, dir.resolve("x.avi").toString(), 8));
	}

	@Test
	void nothingRecordedIsNotSaved() throws Exception {
		File file = dir.resolve("empty.avi").toFile();
		PresentationDataManager recording = new PresentationDataManager();

		// With no frames, nothing is saved, the call returns false and a dialog titled Save as AVI
		// is shown.
		assertFalse(new SaveAsAVI(file).createAVIFromData(file, recording, false));
		recording.dispose();

		waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()
				&& "Save as AVI".equals(((Dialog) w).getTitle())));
		// Disposing every window removes that dialog, so it does not stay open for later tests.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}
}
