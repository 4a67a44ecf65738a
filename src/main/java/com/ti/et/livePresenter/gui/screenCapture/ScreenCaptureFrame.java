/*
 * Builds the window that shows a handheld's screen live. The constructor sets the pending load
 * count, loads the optional keypad skin, and creates the presentation proxy and image producer. It
 * then lays out the live screen, the skin and the still capture, and starts the producer feeding
 * the live screen. The wait cursor stays until finishDownloadThread has counted off every pending
 * load. Saving writes the current PresentationDataManager to AVI on a background thread, then
 * swaps in a fresh manager. Closing stops the presentation and disposes the manager and skin.
 */
package com.ti.et.livePresenter.gui.screenCapture;

import com.ti.eps.nav.host.classlink.PresentationProxy;
import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.LivePresenterApplication;
import com.ti.et.livePresenter.gui.screenCapture.exception.DeviceSkinReadException;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.SVGKeyPressHandler;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.SVGWrapperImpl;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.SaveAsAVI;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage.PresentationDataManager;
import com.ti.et.livePresenter.service.PresentationImageProducer;
import com.ti.et.livePresenter.service.ScreenCaptureProducer;
import com.ti.et.resourceManagement.exports.IResourceManagement;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The program's window: the handheld's screen live, its keypad skin lighting up the keys pressed,
 * and a captured still of its screen; the presentation can be recorded and saved as an AVI video.
 */
public final class ScreenCaptureFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the newest constructor; LivePresenterApplication and the static load counter reach
	 * the window only through it.
	 */
	public static ScreenCaptureFrame instance;

	/** The loads the window waits for: the first device frame, and the skin's first render. */
	private static int loadsLeft;

	/**
	 * Package-private; the test in this package reads it after closing the window.
	 */
	final PresentationProxy proxy;
	private final PresentationImageProducer producer;
	private final SVGWrapperImpl skin = new SVGWrapperImpl(true);
	private final JToggleButton record;
	/**
	 * Not final: saveAsAvi replaces it once a saved recording has been written.
	 */
	private PresentationDataManager dataManager = new PresentationDataManager();

	public ScreenCaptureFrame(final NavnetAddress address, String skinFile) {
		IResourceManagement messages = LivePresenterApplication.getInstance().getResourceManager();
		setTitle(messages.lookupMessage("screencapture.title"));
		// Must come before startLoads, which sets the cursor through instance; on the first window
		// it would otherwise be null.
		instance = this;
		// One load for the first device frame and one more when a skin is to render. For example,
		// with a skin the count starts at 2, a failed skin takes it to 1, and the first frame
		// takes it to 0.
		startLoads(skinFile == null ? 1 : 2);
		if (skinFile != null) {
			try {
				skin.loadSVG(skinFile);
			} catch (DeviceSkinReadException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(),
						messages.lookupMessage("warning.screencapture.skin.title"), JOptionPane.WARNING_MESSAGE);
				// A skin that failed to load will never render, so its load is counted off here,
				// else the wait cursor would stay.
				finishDownloadThread();
			}
		}

		proxy = new PresentationProxy(address);
		producer = new PresentationImageProducer(address, proxy, new SVGKeyPressHandler(skin), false, dataManager);

		final CapturedScreen liveScreen = new CapturedScreen();
		final CapturedScreen captureScreen = new CapturedScreen();
		// Three equal cells side by side, the live screen first.
		JPanel screens = new JPanel(new GridLayout(1, 3));
		screens.add(liveScreen);
		screens.add(skin);
		screens.add(captureScreen);

		record = new JToggleButton(messages.lookupMessage("screencapture.button.record"));
		record.addActionListener(e -> producer.setRecording(record.isSelected()));
		JButton saveAsAvi = new JButton(messages.lookupMessage("screencapture.button.saveavi"));
		saveAsAvi.addActionListener(e -> saveAsAvi());
		JButton capture = new JButton(messages.lookupMessage("screencapture.button.capture"));
		// Each click starts a new ScreenCaptureProducer that fills the still screen.
		capture.addActionListener(e -> new ScreenCaptureProducer(address, captureScreen).startProduction());
		JPanel buttons = new JPanel();
		buttons.add(record);
		buttons.add(saveAsAvi);
		buttons.add(capture);

		add(screens, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// main replaces this with EXIT_ON_CLOSE after construction, so in the program closing also
		// exits.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				producer.setContinuePresentation(false);
				dataManager.dispose();
				skin.dispose();
			}
		});
		pack();
		setVisible(true);

		// Production starts only once the window is packed and shown; the continue flag is set
		// first because isPresenting reports it.
		producer.setParent(liveScreen);
		producer.setContinuePresentation(true);
		producer.startProduction(liveScreen);
	}

	public boolean isPresenting() {
		return producer.isContinuePresentation();
	}

	/** Stops recording and saves the recording as an AVI file that the user chooses. */
	private void saveAsAvi() {
		// Recording stops before the file dialog, so no frame is added to the manager being saved;
		// cancelling leaves recording off.
		record.setSelected(false);
		producer.setRecording(false);
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = chooser.getSelectedFile();
		// Kept in a local because the field is replaced when saving is done.
		final PresentationDataManager saved = dataManager;
		// Writing runs off the event thread so the window stays responsive; the manager swap is
		// posted back to it.
		new Thread(() -> {
			new SaveAsAVI(file).createAVIFromData(file, saved, proxy.isColorNode());
			// the saved manager's temp file is spent, so recording goes on in a new manager
			SwingUtilities.invokeLater(() -> {
				dataManager = new PresentationDataManager();
				producer.setPresentDataMngr(dataManager);
				saved.dispose();
			});
		}, "SaveAsAVI").start();
	}

	private static synchronized void startLoads(int loads) {
		loadsLeft = loads;
		instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/** Counts down the loads the window waits for; the wait cursor goes when none is left. */
	public static synchronized void finishDownloadThread() {
		// The greater-than-zero check keeps extra calls from driving the count negative; only the
		// step to zero resets the cursor, and that is posted to the event thread so it works from
		// any caller.
		if (loadsLeft > 0 && --loadsLeft == 0) {
			// Read inside the lock, so the posted task resets the window whose loads were counted.
			final ScreenCaptureFrame frame = instance;
			SwingUtilities.invokeLater(() -> frame.setCursor(Cursor.getDefaultCursor()));
		}
	}
}
