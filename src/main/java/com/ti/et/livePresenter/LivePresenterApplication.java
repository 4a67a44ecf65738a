package com.ti.et.livePresenter;

import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.et.livePresenter.gui.screenCapture.ScreenCaptureFrame;
import com.ti.et.resourceManagement.exports.IResourceManagement;
import com.ti.et.resourceManagement.exports.ResourceManagement;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program's start: shows a presenting handheld's screen live in a ScreenCaptureFrame.
 */
public final class LivePresenterApplication {

	private static LivePresenterApplication instance;

	private final IResourceManagement resourceManager = new ResourceManagement();

	private LivePresenterApplication() {
	}

	/**
	 * @param args the handheld's address, then, optional, the keypad skin's SVG file
	 */
	public static void main(String[] args) {
		// Without an address there is nothing to present, so the program stops with status 1
		// before any window is built.
		if (args.length == 0) {
			System.err.println("usage: LivePresenterApplication <handheld address> [keypad skin SVG file]");
			System.exit(1);
		}
		final NavnetAddress address = new NavnetAddress(args[0]);
		final String skinFile = args.length > 1 ? args[1] : null;
		// The window is built on the event dispatch thread, as Swing components must be.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// EXIT_ON_CLOSE replaces the DISPOSE_ON_CLOSE that the frame's constructor sets,
				// so closing the window ends the program.
				new ScreenCaptureFrame(address, skinFile).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		});
	}

	/**
	 * Synchronized so that threads calling at the same time never build two instances.
	 */
	public static synchronized LivePresenterApplication getInstance() {
		if (instance == null) {
			instance = new LivePresenterApplication();
		}
		return instance;
	}

	public IResourceManagement getResourceManager() {
		return resourceManager;
	}

	/** True while the window is presenting. */
	public boolean isWorkingArea() {
		// The window's constructor sets this field; before any window exists the answer is false.
		ScreenCaptureFrame frame = ScreenCaptureFrame.instance;
		return frame != null && frame.isPresenting();
	}

	/** The window, the parent of the program's dialogs. */
	public static JFrame getParentFrame() {
		return ScreenCaptureFrame.instance;
	}
}
