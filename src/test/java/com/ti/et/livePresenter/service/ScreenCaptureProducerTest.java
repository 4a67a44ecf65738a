package com.ti.et.livePresenter.service;

import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.gui.screenCapture.CapturedScreen;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenCaptureProducerTest {

	@TempDir
	Path dir;

	private NavnetAddress handheldWithScreen() throws Exception {
		NavnetAddress address = new NavnetAddress(dir.resolve("handheld").toString());
		BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		screen.setRGB(5, 7, 0x00FF00);
		ImageIO.write(screen, "png", new File(address + ".png"));
		return address;
	}

	@Test
	void theCapturedScreenIsShownAtTheProducersScale() throws Exception {
		CapturedScreen view = new CapturedScreen();
		// The view starts marked as not responsive at scale 1, so a successful capture must clear
		// the flag and size the view to 320 x 240.
		view.setNodeNotResposive(true);
		view.setScaleMultiplier(1);
		new ScreenCaptureProducer(handheldWithScreen(), view).startProduction();

		waitUntil(() -> view.getScreenImage() != null);
		assertEquals(0x00FF00, view.getScreenImage().getRGB(5, 7) & 0xFFFFFF);
		assertEquals(new Dimension(320, 240), view.getPreferredSize());
		assertFalse(view.isNodeNotResponsive());
	}

	@Test
	void aHandheldThatDoesNotAnswerKeepsTheLastGoodScreen() throws Exception {
		NavnetAddress address = handheldWithScreen();
		CapturedScreen view = new CapturedScreen();
		new ScreenCaptureProducer(address, view).startProduction();
		waitUntil(() -> view.getLastGoodImage() != null);
		BufferedImage lastGood = view.getLastGoodImage();
		// Without the PNG the handheld no longer answers.
		new File(address + ".png").delete();

		new ScreenCaptureProducer(address, view).startProduction();

		// The failed capture clears the screen image and marks the node not responsive.
		waitUntil(() -> view.isNodeNotResponsive() && view.getScreenImage() == null);
		// The same image instance must remain as the last good one.
		assertSame(lastGood, view.getLastGoodImage());
	}
}
