package com.ti.et.livePresenter.gui.screenCapture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;
import java.util.function.IntUnaryOperator;

import javax.swing.JComponent;

/**
 * Shows a handheld's screen: the frames of a live presentation, received as an ImageConsumer, or
 * a captured screen. The screen is drawn at its size times the scale (percent) times the scale
 * multiplier; while the handheld does not answer, the last good screen is drawn greyed over.
 */
public class CapturedScreen extends JComponent implements ImageConsumer {

	private static final long serialVersionUID = 1L;
	/**
	 * An alpha of 160 of 255 greys the screen but leaves it readable.
	 */
	private static final Color NOT_RESPONSIVE_COVER = new Color(128, 128, 128, 160);

	/**
	 * Volatile so that an image set by one thread is seen by the thread that paints.
	 */
	private volatile BufferedImage screenImage;
	private volatile BufferedImage lastGoodImage;
	/**
	 * The size that setScale's preferred size follows; it is 320x240 until a frame or capture sets
	 * it.
	 */
	private Dimension imageSize = new Dimension(320, 240);
	private volatile boolean nodeNotResponsive;
	/**
	 * This turns the scale in percent into a factor: scale 150 gives 1.5, so a 320x240 screen is
	 * drawn 480x360.
	 */
	private double scaleMultiplier = 0.01;
	private int scale = 100;

	public CapturedScreen() {
		// Gives the component a preferred size from the default size before any frame arrives.
		setScale(scale);
	}

	@Override
	public void setDimensions(int width, int height) {
		imageSize = new Dimension(width, height);
		// setPixels writes into this image, so setDimensions must come before any pixels.
		screenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	@Override
	public void setProperties(Hashtable<?, ?> props) {
	}

	@Override
	public void setColorModel(ColorModel model) {
		// each setPixels call brings the model its pixels are in
	}

	@Override
	public void setHints(int hintflags) {
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		// The & 0xFF turns a byte index into 0..255, as getRGB expects, so byte -1 becomes index
		// 255.
		setPixels(x, y, w, h, model, i -> pixels[i] & 0xFF, off, scansize);
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		setPixels(x, y, w, h, model, i -> pixels[i], off, scansize);
	}

	/**
	 * Source pixel (col, row) is at off + row * scansize + col. With off 0 and scansize 320, row
	 * 2, col 5 is at 645.
	 */
	private void setPixels(int x, int y, int w, int h, ColorModel model, IntUnaryOperator pixels, int off, int scansize) {
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				screenImage.setRGB(x + col, y + row, model.getRGB(pixels.applyAsInt(off + row * scansize + col)));
			}
		}
	}

	@Override
	public void imageComplete(int status) {
		// This repaints whatever the status, error statuses included.
		repaint();
	}

	/** A captured screen: when loaded it is shown and kept as the last good one, else none is shown. */
	public void imageUpdate(BufferedImage image, int infoflags, boolean loaded) {
		if (loaded) {
			imageSize = new Dimension(image.getWidth(), image.getHeight());
			lastGoodImage = image;
			screenImage = image;
		} else {
			// lastGoodImage is kept, so a handheld that stops answering still shows its last good
			// capture.
			screenImage = null;
		}
		repaint();
	}

	public BufferedImage getScreenImage() {
		return screenImage;
	}

	public BufferedImage getLastGoodImage() {
		return lastGoodImage;
	}

	public void setNodeNotResposive(boolean notResponsive) {
		nodeNotResponsive = notResponsive;
		repaint();
	}

	public boolean isNodeNotResponsive() {
		return nodeNotResponsive;
	}

	public void setScaleMultiplier(double scaleMultiplier) {
		this.scaleMultiplier = scaleMultiplier;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int percent) {
		scale = percent;
		setPreferredSize(drawnSize(imageSize.width, imageSize.height));
		revalidate();
	}

	/**
	 * This rounds to the nearest pixel: a width of 321 at factor 1.5 is drawn 482 wide.
	 */
	private Dimension drawnSize(int width, int height) {
		double factor = scale * scaleMultiplier;
		return new Dimension((int) Math.round(width * factor), (int) Math.round(height * factor));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// While the handheld does not answer, the last good image is drawn. If there is none,
		// nothing is drawn.
		BufferedImage shown = nodeNotResponsive ? lastGoodImage : screenImage;
		if (shown != null) {
			Dimension size = drawnSize(shown.getWidth(), shown.getHeight());
			g.drawImage(shown, 0, 0, size.width, size.height, null);
			if (nodeNotResponsive) {
				g.setColor(NOT_RESPONSIVE_COVER);
				g.fillRect(0, 0, size.width, size.height);
			}
		}
	}
}
