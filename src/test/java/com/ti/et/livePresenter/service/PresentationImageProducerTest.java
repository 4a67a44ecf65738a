/*
 * Tests that PresentationImageProducer turns replayed handheld records into screen images.
 * Handheld.present runs a producer over a stream file written by Handheld.stream, and Frames
 * collects each screen image it shows in order. Rows are read with alpha masked off and compared
 * as strings for readable failures. A handheld with no stream file must raise isCommError and
 * leave a black screen. Each test stops the producer in finally.
 */
package com.ti.et.livePresenter.service;

import static com.ti.et.livePresenter.Handheld.filledKeyFrame;
import static com.ti.et.livePresenter.Handheld.present;
import static com.ti.et.livePresenter.Handheld.stream;
import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.Handheld.Frames;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresentationImageProducerTest {

	/**
	 * RGB without the alpha byte, as row returns it.
	 */
	private static final int WHITE = 0xFFFFFF;

	@TempDir
	Path dir;

	private static int[] row(BufferedImage image, int y, int width) {
		// Reads width pixels of row y and keeps only the RGB bits, so 0xFFFFFFFF compares as
		// WHITE.
		return Arrays.stream(image.getRGB(0, y, width, 1, null, 0, width)).map(rgb -> rgb & 0xFFFFFF).toArray();
	}

	@Test
	void greyKeyFrameAndDeltaShowOnTheScreen() throws Exception {
		Frames screen = new Frames();
		PresentationImageProducer producer = present(
				stream(dir, false, 51, filledKeyFrame(0xF0), "", 52, new byte[] { (byte) 0xFF, 0x0F }, ""), screen, null, null);
		try {
			// The key frame's bottom row alternates white and black, each 0xF0 byte showing as a
			// white pixel then a black one.
			assertEquals(Arrays.toString(new int[] { WHITE, 0, WHITE, 0, WHITE, 0 }),
					Arrays.toString(row(screen.frame(0), 239, 6)));
			// frame(1) is the screen after the delta, whose top row differs from the key frame's.
			assertEquals(Arrays.toString(new int[] { 0, WHITE, WHITE, WHITE, WHITE, 0 }),
					Arrays.toString(row(screen.frame(1), 0, 6)));
			assertEquals(Arrays.toString(new int[] { WHITE, 0 }), Arrays.toString(row(screen.frame(1), 1, 2)));
		} finally {
			producer.setContinuePresentation(false);
		}
	}

	@Test
	void colourCompressedFramesShowTheirColours() throws Exception {
		// one control repeating the word red, white over the whole screen
		byte[] keyFrame = { (byte) 0x01, (byte) 0x6A, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xF8, (byte) 0xFF, (byte) 0xFF };
		// one copied word turning red to blue and white to green
		byte[] delta = { 0, 0, 0, 0, 0x1F, (byte) 0xF8, 0x1F, (byte) 0xF8 };
		Frames screen = new Frames();
		PresentationImageProducer producer = present(
				stream(dir, true, 65, keyFrame, "", 66, delta, "", 66, new byte[0], ""), screen, null, null);
		try {
			assertEquals(Arrays.toString(new int[] { 0xFF0000, WHITE, 0xFF0000 }),
					Arrays.toString(row(screen.frame(0), 239, 3)));
			// frame(2) follows the empty delta and still shows the colours the first delta made.
			assertEquals(Arrays.toString(new int[] { 0x0000FF, 0x00FF00, 0xFF0000 }),
					Arrays.toString(row(screen.frame(2), 0, 3)));
		} finally {
			producer.setContinuePresentation(false);
		}
	}

	@Test
	void aHandheldThatDoesNotAnswerLeavesTheScreenBlank() throws Exception {
		Frames screen = new Frames();
		// No stream file exists at this address, so the proxy reports that the handheld does not
		// answer.
		PresentationImageProducer producer = present(new NavnetAddress(dir.resolve("none").toString()), screen,
				null, null);
		try {
			waitUntil(producer::isCommError);
			// The centre pixel of the first frame stays black when no data arrives.
			assertEquals(0, screen.frame(0).getRGB(160, 120) & 0xFFFFFF);
		} finally {
			producer.setContinuePresentation(false);
		}
	}
}
