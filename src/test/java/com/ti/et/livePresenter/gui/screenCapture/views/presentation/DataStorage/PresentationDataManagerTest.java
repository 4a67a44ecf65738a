/*
 * Tests that PresentationDataManager counts received frames in getFrames and hands them back
 * oldest first. Each 100-byte frame carries its sequence number in byte 0, so reading byte 0
 * checks the order. getFrameDataEx removes the frame it returns, and the count falls to 0 once all
 * are taken. The tests expect frames past the in-memory queue to spill to a temp file and come
 * back in order. A second recording must read none of another's spilled frames. Every test ends
 * with dispose.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class PresentationDataManagerTest {

	/** Records the frames numbered from up to to, one by one, as the producer sends them. */
	private static void record(PresentationDataManager recording, int from, int to) throws Exception {
		// One buffer is reused for every frame, with only byte 0 changed, so the helper waits for
		// each frame to be counted before it overwrites the buffer for the next.
		byte[] frame = new byte[100];
		for (int i = from; i < to; i++) {
			frame[0] = (byte) i;
			// The expected count is taken from the current count, not from the loop index, so the
			// helper also works after frames have been taken out, as in
			// recordingGoesOnAfterAFrameIsTaken.
			int recorded = recording.getFrames() + 1;
			recording.recieveData(frame, frame.length, -1);
			waitUntil(() -> recording.getFrames() == recorded);
		}
	}

	@Test
	void framesPastTheQueueSpillToTheTempFileAndComeBackInOrder() throws Exception {
		PresentationDataManager recording = new PresentationDataManager();
		record(recording, 0, 100);
		for (int i = 0; i < 100; i++) {
			// Numbers up to 127 survive the byte cast unchanged, so byte 0 equals i: (byte) 99 is
			// 99.
			assertEquals(i, recording.getFrameDataEx()[0]);
		}
		// Taking all 100 frames empties the recording, which shows that getFrameDataEx removes
		// what it returns.
		assertEquals(0, recording.getFrames());
		recording.dispose();
	}

	@Test
	void recordingGoesOnAfterAFrameIsTaken() throws Exception {
		PresentationDataManager recording = new PresentationDataManager();
		record(recording, 0, 3);
		// After frame 0 is taken, the count is 2, so record expects 3 once frame 3 arrives and the
		// remaining frames still come back as 1, 2, 3.
		assertEquals(0, recording.getFrameDataEx()[0]);
		record(recording, 3, 4);
		for (int i = 1; i < 4; i++) {
			assertEquals(i, recording.getFrameDataEx()[0]);
		}
		recording.dispose();
	}

	@Test
	void aFrameAskedForWhenAllAreSpilledComesBackFromTheFile() throws Exception {
		PresentationDataManager recording = new PresentationDataManager();
		record(recording, 0, 70);
		// After 70 frames the oldest is expected to come back from the file, still with byte 0 as
		// 0.
		assertEquals(0, recording.getFrameData()[0]);
		recording.dispose();
	}

	@Test
	void aRecordingReadsNoFramesSpilledByAnother() throws Exception {
		// spilled and never disposed, as by a run that ended while recording
		PresentationDataManager ended = new PresentationDataManager();
		record(ended, 0, 70);
		// This recording must start from its own frames, so the first frame it returns is 100 and
		// none of the 70 left by the other.
		PresentationDataManager recording = new PresentationDataManager();
		record(recording, 100, 101);
		assertEquals(100, recording.getFrameDataEx()[0]);
		recording.dispose();
		ended.dispose();
	}

	@Test
	void framesReceivedInABurstAreEachRecordedOnce() throws Exception {
		PresentationDataManager recording = new PresentationDataManager();
		byte[] frame = new byte[100];
		for (int i = 0; i < 100; i++) {
			frame[0] = (byte) i;
			recording.recieveData(frame, frame.length, -1);
		}
		// A burst with no waiting between sends; the 200 ms pause lets any frame recorded twice
		// show up in the count before exactly 100 is asserted.
		waitUntil(() -> recording.getFrames() >= 100);
		Thread.sleep(200);
		assertEquals(100, recording.getFrames());
		// The values are sorted because this test checks only that each number comes back once,
		// not their order.
		int[] recorded = IntStream.range(0, 100).map(i -> recording.getFrameDataEx()[0]).sorted().toArray();
		assertEquals(Arrays.toString(IntStream.range(0, 100).toArray()), Arrays.toString(recorded));
		recording.dispose();
	}

	@Test
	void theStatusShowsTheMemory() {
		PresentationDataManager recording = new PresentationDataManager();
		recording.showStatus();
		// Takes the last frame with that title; get throws if showStatus opened none.
		JFrame status = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> "PresentationDataManager".equals(f.getTitle())).reduce((a, b) -> b).get();
		String text = ((JLabel) status.getContentPane().getComponent(0)).getText();
		assertTrue(text.matches("Total memory: \\d+ KB, free memory: \\d+ KB"), text);
		recording.dispose();
	}
}
