/*
 * Helpers for presentation tests. bytes builds arrays from unsigned values, and filledKeyFrame and
 * stream write a handheld's records to a file named after a new address. present starts a producer
 * in the same order as ScreenCaptureFrame, and waitUntil polls for results that arrive on producer
 * threads. Frames keeps a copy of each completed image so a test can check frames in order.
 */
package com.ti.et.livePresenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.nav.host.classlink.PresentationProxy;
import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.gui.screenCapture.CapturedScreen;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.SVGKeyPressHandler;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage.PresentationDataManager;
import com.ti.et.livePresenter.service.PresentationImageProducer;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: a handheld's files for the stand-ins in stubs/, and a presentation from it. */
public final class Handheld {

	private Handheld() {
	}

	public static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low eight bits, so 255 becomes -1 and tests can write unsigned
			// values.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** A grey handheld's key frame (type 51) of one byte value over the whole screen. */
	public static byte[] filledKeyFrame(int value) {
		// 151 pairs: 150 runs of 255 plus one of 150 make 38400 bytes, a 320 by 240 screen at 4
		// bits a pixel.
		byte[] pairs = new byte[302];
		for (int i = 0; i < pairs.length; i += 2) {
			pairs[i] = (byte) (i < 300 ? 255 : 150);
			pairs[i + 1] = (byte) value;
		}
		return pairs;
	}

	/** Writes the handheld's stream: records of (Integer type, byte[] data, String keys). */
	public static NavnetAddress stream(Path dir, boolean colour, Object... records) throws IOException {
		NavnetAddress address = new NavnetAddress(dir.resolve("handheld").toString());
		// Layout: the colour flag, then for each record the type, data length, data, key length
		// and key bytes, with ints written big-endian by DataOutputStream.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(address + ".stream"))) {
			out.writeInt(colour ? 1 : 0);
			// Records come in threes; a count that is not a multiple of three fails with an index
			// error.
			for (int i = 0; i < records.length; i += 3) {
				byte[] data = (byte[]) records[i + 1];
				byte[] keys = ((String) records[i + 2]).getBytes();
				out.writeInt((Integer) records[i]);
				out.writeInt(data.length);
				out.write(data);
				out.writeInt(keys.length);
				out.write(keys);
			}
		}
		return address;
	}

	/** Starts presenting as the program does: the screen is the producer's consumer and parent. */
	public static PresentationImageProducer present(NavnetAddress address, CapturedScreen screen,
			SVGKeyPressHandler keys, PresentationDataManager recording) {
		// Recording is on exactly when a manager is given.
		PresentationImageProducer producer = new PresentationImageProducer(address, new PresentationProxy(address),
				keys, recording != null, recording);
		producer.setParent(screen);
		producer.setContinuePresentation(true);
		producer.startProduction(screen);
		return producer;
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/** A screen that keeps a copy of every completed frame. */
	public static final class Frames extends CapturedScreen {
		private static final long serialVersionUID = 1L;
		/**
		 * Synchronized, since frames are added on the producer's thread while the test reads them.
		 */
		public final List<BufferedImage> completed = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void imageComplete(int status) {
			// setPixels rewrites this same image for the next frame, so it is copied before the
			// repaint.
			BufferedImage screen = getScreenImage();
			BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(screen, 0, 0, null);
			completed.add(copy);
			super.imageComplete(status);
		}

		public BufferedImage frame(int index) throws InterruptedException {
			// Waits until index + 1 frames have completed.
			waitUntil(() -> completed.size() > index);
			return completed.get(index);
		}
	}
}
