package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class PresentationDataManagerTest {

	@Test
	void framesPastTheQueueSpillToTheTempFileAndComeBackInOrder() throws Exception {
		PresentationDataManager recording = new PresentationDataManager();
		byte[] frame = new byte[100];
		for (int i = 0; i < 100; i++) {
			frame[0] = (byte) i;
			recording.recieveData(frame, frame.length, -1);
			int recorded = i + 1;
			waitUntil(() -> recording.getFrames() == recorded);
		}
		for (int i = 0; i < 100; i++) {
			assertEquals(i, recording.getFrameDataEx()[0]);
		}
		assertEquals(0, recording.getFrames());
		recording.dispose();
	}

	@Test
	void theStatusShowsTheMemory() {
		PresentationDataManager recording = new PresentationDataManager();
		recording.showStatus();
		JFrame status = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> "PresentationDataManager".equals(f.getTitle())).reduce((a, b) -> b).get();
		String text = ((JLabel) status.getContentPane().getComponent(0)).getText();
		assertTrue(text.matches("Total memory: \\d+ KB, free memory: \\d+ KB"), text);
		recording.dispose();
	}
}
