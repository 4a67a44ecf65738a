/*
 * Checks the window end to end on a grey handheld with one white key frame. The live screen turns
 * white and the application reports presenting. Closing the window then stops the reader thread,
 * ends presenting and hides the window.
 */
package com.ti.et.livePresenter.gui.screenCapture;

import static com.ti.et.livePresenter.Handheld.filledKeyFrame;
import static com.ti.et.livePresenter.Handheld.stream;
import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.LivePresenterApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenCaptureFrameTest {

	@TempDir
	Path dir;

	/**
	 * Depth-first search; the live screen is the first CapturedScreen laid out, ahead of the still
	 * capture.
	 */
	private static CapturedScreen liveScreen(Container container) {
		for (Component component : container.getComponents()) {
			CapturedScreen found = component instanceof CapturedScreen ? (CapturedScreen) component
					: component instanceof Container ? liveScreen((Container) component) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void theWindowShowsTheHandheldLiveUntilItIsClosed() throws Exception {
		NavnetAddress address = stream(dir, false, 51, filledKeyFrame(0xFF), "");
		ScreenCaptureFrame[] window = new ScreenCaptureFrame[1];
		// Built on the event thread with no skin, so only one load is awaited.
		SwingUtilities.invokeAndWait(() -> window[0] = new ScreenCaptureFrame(address, null));
		CapturedScreen live = liveScreen(window[0].getContentPane());

		// Grey level 15 maps to 15 * 17 = 255, so the centre pixel of a 0xFF frame becomes opaque
		// white.
		waitUntil(() -> live.getScreenImage() != null && live.getScreenImage().getRGB(160, 120) == 0xFFFFFFFF);
		assertTrue(LivePresenterApplication.getInstance().isWorkingArea());

		// Dispatching WINDOW_CLOSING runs the frame's window listener and its close operation.
		SwingUtilities.invokeAndWait(() -> window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSING)));

		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("PresentationImageProducer.NavstackScreenReader")));
		assertEquals(1, window[0].proxy.clenup());
		assertFalse(LivePresenterApplication.getInstance().isWorkingArea());
		assertFalse(window[0].isShowing());
	}
}
