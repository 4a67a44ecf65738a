package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A Windows BMP image in memory: its header fields, its palette as stored (blue, green, red, 0 a
 * colour) and its pixel data.
 */
public final class BitmapHandler {

	private static final int FILE_HEADER_SIZE = 14;
	private static final int NCOLORS = 256;

	private int imageWidth;
	private int imageHeight;
	private int imageBitCount;
	private int compression;
	private byte[] colorPaletteByteArray;
	private byte[] pixelData;

	/** Reads a BMP file: 14-byte file header, info header, palette, pixel data. */
	public void loadBitmapImage(String path) throws IOException {
		byte[] file = Files.readAllBytes(Paths.get(path));
		// BMP fields are little-endian: 10 is the pixel offset, 14 the info header size, 18 and 22
		// the width and height, 28 the bit count, 30 the compression and 34 the image size.
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		int pixelOffset = header.getInt(10);
		imageWidth = header.getInt(18);
		imageHeight = header.getInt(22);
		imageBitCount = header.getShort(28);
		compression = header.getInt(30);
		int imageSize = header.getInt(34);
		// The palette lies between the end of the info header and the pixels. A 40-byte header
		// with pixels at 1078 gives 1024 bytes, which is 256 colours.
		colorPaletteByteArray = Arrays.copyOfRange(file, FILE_HEADER_SIZE + header.getInt(14), pixelOffset);
		// An image size of 0 means the pixels run to the end of the file.
		pixelData = Arrays.copyOfRange(file, pixelOffset, imageSize == 0 ? file.length : pixelOffset + imageSize);
	}

	/**
	 * An uncompressed 8-bit image of the pixels with a 256-colour palette: RRGGGBBB indices for a
	 * colour handheld (colorDevice), else grey levels, index i being (i, i, i).
	 */
	public void create8BitImageFromData(int width, int height, byte[] pixels, boolean colorDevice) {
		imageWidth = width;
		imageHeight = height;
		imageBitCount = 8;
		compression = 0;
		pixelData = pixels;
		// A new array, so each entry's fourth byte stays 0.
		colorPaletteByteArray = new byte[NCOLORS * 4];
		for (int i = 0; i < NCOLORS; i++) {
			// Entries are stored blue, green, red. For 0xD5 (11 010 101) the blue is 5*255/7 =
			// 182, the green 2*255/7 = 72 and the red 3*255/3 = 255.
			colorPaletteByteArray[4 * i] = (byte) (colorDevice ? (i & 7) * 255 / 7 : i);
			colorPaletteByteArray[4 * i + 1] = (byte) (colorDevice ? (i >> 3 & 7) * 255 / 7 : i);
			colorPaletteByteArray[4 * i + 2] = (byte) (colorDevice ? (i >> 6) * 255 / 3 : i);
		}
	}

	public void setImageType(int bitCount) {
		imageBitCount = bitCount;
	}

	/**
	 * Replaces the pixel data with its BMP RLE8 encoding: runs of count and value within each row,
	 * each row ended by 00 00, the last by 00 01.
	 */
	public void runRLECompression() {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		for (int y = 0; y < imageHeight; y++) {
			// Rows are width bytes each, with no padding between them.
			int row = y * imageWidth;
			for (int x = 0; x < imageWidth;) {
				byte value = pixelData[row + x];
				int run = 1;
				// A run ends at the row's end or at 255, the largest count a byte holds. So 300
				// equal bytes become 255 then 45.
				while (x + run < imageWidth && run < 255 && pixelData[row + x + run] == value) {
					run++;
				}
				encoded.write(run);
				encoded.write(value);
				x += run;
			}
			encoded.write(0);
			// 00 00 ends a row and 00 01 ends the bitmap.
			encoded.write(y == imageHeight - 1 ? 1 : 0);
		}
		pixelData = encoded.toByteArray();
		// 1 is BI_RLE8 in the BMP header.
		compression = 1;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageBitCount() {
		return imageBitCount;
	}

	public int getCompression() {
		return compression;
	}

	public byte[] getColorPaletteByteArray() {
		return colorPaletteByteArray;
	}

	public byte[] getPixelData() {
		return pixelData;
	}
}
