/*
 * Tests SVGWrapperImpl, a Swing canvas for the handheld skin, shown in a real JFrame on the event
 * thread before each test. Each test loads SKIN, from a file or from bytes, and waits until
 * hasLoaded and the update manager are ready. It then reads a key's colour, image or highlight
 * through the fill attribute of the key's path. Highlighting a key turns its fill to #ff0000 and
 * returns the previous key to its own fill. A combo key also turns its modifier white.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import static com.ti.et.livePresenter.Handheld.present;
import static com.ti.et.livePresenter.Handheld.stream;
import static com.ti.et.livePresenter.Handheld.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.livePresenter.gui.screenCapture.CapturedScreen;
import com.ti.et.livePresenter.gui.screenCapture.exception.DeviceSkinReadException;
import com.ti.et.livePresenter.service.PresentationImageProducer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class SVGWrapperImplTest {

	/**
	 * Six keys, each a group with the id KEY-<name> around one 60 x 40 path with its own fill, 70
	 * units apart, so every highlight change can be read back as a fill.
	 */
	static final String SKIN = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"440\" height=\"200\">"
			+ key("KEY-ENTER", 10, "#444444") + key("KEY-5", 80, "#555555")
			+ key("KEY-SHIFT-A", 150, "#666666") + key("KEY-SHIFT", 220, "#777777")
			+ key("KEY-CTRL-X", 290, "#888888") + key("KEY-CTRL", 360, "#999999") + "</svg>";

	@TempDir
	Path dir;

	private JFrame window;
	private SVGWrapperImpl skin;

	private static String key(String id, int x, String fill) {
		return "<g id=\"" + id + "\"><path d=\"M" + x + " 10 h60 v40 h-60 z\" fill=\"" + fill
				+ "\" stroke=\"#000000\" stroke-width=\"1\"/></g>";
	}

	@BeforeEach
	void showSkin() throws Exception {
		// Builds and shows the canvas on the event thread and blocks until it is visible, so every
		// test starts with a displayed skin.
		SwingUtilities.invokeAndWait(() -> {
			window = new JFrame();
			skin = new SVGWrapperImpl(true);
			window.add(skin);
			window.setSize(400, 300);
			window.setVisible(true);
		});
	}

	@AfterEach
	void closeSkin() throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	private void load() throws Exception {
		Path file = Files.writeString(dir.resolve("skin.svg"), SKIN);
		// loadSVG of a path returns true on success; failures throw, as
		// aMissingOrBrokenSkinFileCannotBeRead shows.
		assertTrue(skin.loadSVG(file.toString()));
		// keys light up once the canvas's update manager runs
		waitUntil(() -> skin.hasLoaded() && skin.getUpdateManager() != null);
		// An empty task on the event thread runs only after the events queued before it, so
		// updates queued during loading are handled before load returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private String fill(String keyId) {
		return ((Element) skin.getNodeFromID(keyId).getElementsByTagName("path").item(0)).getAttribute("fill");
	}

	@Test
	void aSkinFileIsParsedIntoKeys() throws Exception {
		load();
		// Keys are looked up by name without the KEY- prefix, and their data is the path's fill.
		assertEquals("#444444", skin.getKeyData("ENTER"));
	}

	@Test
	void aSkinFromBytesIsParsedIntoKeys() throws Exception {
		// System.err is captured so the test can assert that loading from bytes printed nothing,
		// and it is restored in finally even if an assertion or the wait fails.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			skin.setInitializeBuilder(true);
			assertTrue(skin.loadSVG(SKIN.getBytes()));
			// the canvas's own tree build of the document is done once its update manager runs
			waitUntil(() -> skin.hasLoaded() && skin.getUpdateManager() != null);
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
		assertEquals("#555555", skin.getKeyData("5"));
		// The lowercase name still finds the ENTER key, with the same 64-pixel width as in
		// keyImagesHaveTheKeysSize.
		assertEquals(64, new ImageIcon(skin.getKeyBufferedImage("enter")).getIconWidth());
	}

	@Test
	void keysPressedOnTheHandheldLightUpOneAtATime() throws Exception {
		load();
		// Two replayed key-frame records with empty data, pressing ENTER and then 5; the proxy
		// repeats them, so each test wait sees its state again.
		PresentationImageProducer producer = present(stream(dir, false, 51, new byte[0], "ENTER-", 51, new byte[0], "5-"),
				new CapturedScreen(), new SVGKeyPressHandler(skin), null);
		try {
			waitUntil(() -> "#ff0000".equals(fill("KEY-ENTER")) && "#555555".equals(fill("KEY-5")));
			// When 5 lights up, ENTER must be back to its own #444444, so only one key is lit at a
			// time.
			waitUntil(() -> "#ff0000".equals(fill("KEY-5")) && "#444444".equals(fill("KEY-ENTER")));
		} finally {
			// Stops the producer even when a wait fails, so its thread does not keep highlighting
			// after the window is disposed.
			producer.setContinuePresentation(false);
		}
	}

	@Test
	void aComboKeyColoursItsModifierKeyToo() throws Exception {
		load();
		skin.highlightKey("A");
		waitUntil(() -> "#ff0000".equals(fill("KEY-SHIFT-A")) && "#ffffff".equals(fill("KEY-SHIFT")));
		// The next combo key moves both colours and must return SHIFT to its own #777777.
		skin.highlightKey("X");
		waitUntil(() -> "#ff0000".equals(fill("KEY-CTRL-X")) && "#ffffff".equals(fill("KEY-CTRL"))
				&& "#777777".equals(fill("KEY-SHIFT")));
		// SHIFT pressed alone is lit red itself, and both earlier keys return to their own fills.
		skin.highlightKey("SHIFT");
		waitUntil(() -> "#ff0000".equals(fill("KEY-SHIFT")) && "#999999".equals(fill("KEY-CTRL"))
				&& "#666666".equals(fill("KEY-SHIFT-A")));
	}

	@Test
	void aMissingOrBrokenSkinFileCannotBeRead() throws Exception {
		// A missing file throws DeviceSkinReadException rather than returning false.
		assertThrows(DeviceSkinReadException.class, () -> skin.loadSVG(dir.resolve("none.svg").toString()));
		// The first 100 characters cut the document off inside a key, so parsing fails.
		Path broken = Files.writeString(dir.resolve("broken.svg"), SKIN.substring(0, 100));
		assertThrows(DeviceSkinReadException.class, () -> skin.loadSVG(broken.toString()));
		// A successful load after both failures shows the wrapper is still usable.
		load();
	}

	@Test
	void theDeviceTypeSetsTheViewBoxAndHidesTheDisplay() throws Exception {
		// The device type and keypad are set before loading, since they shape how the document is
		// set up.
		skin.setNodeTypeCode((byte) 15);
		skin.setKeypadType(1);
		load();
		assertEquals("31.5,210,219,354", skin.getSVGDocument().getRootElement().getAttribute("viewBox"));
		// SKIN has no element with this id, so the node found here comes from loading with these
		// settings.
		assertEquals("visible", skin.getNodeFromID("hideDisplay").getAttribute("visibility"));
	}

	@Test
	void keyImagesHaveTheKeysSize() throws Exception {
		// The builder flag is set before loading, as aSkinFromBytesIsParsedIntoKeys also does
		// before it asks for key images.
		skin.setInitializeBuilder(true);
		load();
		ImageIcon enter = new ImageIcon(skin.getKeyBufferedImage("ENTER"));
		assertEquals(64, enter.getIconWidth());
		assertEquals(44, enter.getIconHeight());
		// A key the skin does not have gives null.
		assertNull(skin.getKeyBufferedImage("F9"));
	}
}
