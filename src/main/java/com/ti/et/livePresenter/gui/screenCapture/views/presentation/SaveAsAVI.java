package com.ti.et.livePresenter.gui.screenCapture.views.presentation;

import com.ti.eps.nav.host.FileUtils;
import com.ti.et.livePresenter.LivePresenterApplication;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage.PresentationDataManager;
import com.ti.et.resourceManagement.exports.IResourceManagement;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@SuppressWarnings({"PMD.MoreThanOneLogger", "PMD.ExcessivePublicCount",
		"PMD.TooManyMethods", "PMD.GodClass",
		"PMD.AccessorMethodGeneration", "PMD.CyclomaticComplexity" })
public final class SaveAsAVI implements Runnable {

	private static final Logger LOG = Logger.getLogger(SaveAsAVI.class.getName());

	/** Used for shift and and operations. */
	static final int AND_OPERAND_FF = 0xff;
	static final int SHIFT_OPERAND_8 = 8;
	static final int SHIFT_OPERAND_16 = 16;
	static final int SHIFT_OPERAND_24 = 24;
	static final int NUMBER_4 = 4;
	static final int NUMBER_3 = 3;

	static final int AVI_QUALITY = 10000; // by default windows assumes quality
											// order
											// 10000 (good), but this value is
											// set
											// anyway

	static final int BYTES_PER_COLOR = 4;
	static final int NCOLORS = 256;

	// A 256-entry palette at 4 bytes per entry gives 1024 bytes.
	static final int COLOR_MAP_SIZE = NCOLORS * BYTES_PER_COLOR;

	static final String DATA_FORMAT_TAG = "00dc";
	static final String COMPRESSION_FORMAT = "mrle";

	static final int VIDEO_FLAGS = 0;

	static final int TAG_SIZE = 4;
	static final int SIZE_SIZE = 4;

	static final int MAINAVIHEADER_SIZE = 56;

	static final int AVISTREAMHEADER_SIZE = 56;

	static final int BITMAPINFOHEADER_SIZE = 40;

	static final int AVIH_SIZE = 56;

	static final int STRH_SIZE = 56;

	static final int STRF_SIZE = BITMAPINFOHEADER_SIZE
			+ (COLOR_MAP_SIZE);

	// 3 tags + 2 sizes + 56 + 1064 = 1140, the strl LIST size for an 8-bit stream with a full
	// palette.
	static final int STRL_SIZE = (TAG_SIZE * 3) + (SIZE_SIZE * 2) + STRH_SIZE
			+ STRF_SIZE;

	// 4 ("hdrl") + 8 + 56 (avih) + 8 + STRL_SIZE (1140) = 1216. It must change if any header size
	// changes.
	final int HDRL_SIZE = 1216;

	static IResourceManagement mResourceManager = LivePresenterApplication.getInstance().getResourceManager();

	private FileOutputStream outputFileHandle;

	private BufferedOutputStream stream;

	private void showWarningMessage( final String strKey )
    {
        SwingUtilities.invokeLater(new Runnable()
        {

            @Override
			public void run()
            {
                JOptionPane.showMessageDialog( LivePresenterApplication.getParentFrame(), 
                        mResourceManager.lookupMessage( strKey + ".text" ), 
                        mResourceManager.lookupMessage( strKey + ".title" ), 
                        JOptionPane.WARNING_MESSAGE );                
            }
        });     
    }

	// If file is null or cannot be opened, stream stays null, and the write methods need
	// startAviCreation to set it first.
	public SaveAsAVI(File file) {
        try
        {
            // check if the file is null
            if(file == null)
            {
                return;
            }

            // This opens the file for writing at construction, so an existing file is truncated
            // even if nothing is written to it later.
            outputFileHandle = new FileOutputStream(file);
        }
        catch(FileNotFoundException fileNotFoundException)
        {
        	showWarningMessage("warning.screencapture.presentation.avi.savefailed");
            LOG.warning("=== "+Thread.currentThread().threadId()+" Saving failed because output file not found");
        	LOG.log(Level.WARNING, fileNotFoundException.getMessage(), fileNotFoundException);
            return;
        }
        catch(Exception generalException)
        {
        	showWarningMessage("warning.screencapture.presentation.avi.savefailed");
			LOG.warning("=== " + Thread.currentThread().threadId()
					+ " Saving failed due to exception");
			LOG.log(Level.WARNING, generalException.getMessage(), generalException);
            return;
        }
        if(outputFileHandle == null)
        {
        	showWarningMessage("warning.screencapture.presentation.avi.savefailed");
        	LOG.warning("=== "+Thread.currentThread().threadId()+" Saving failed because output file handle is null");
            return;
        }

        stream = new BufferedOutputStream(outputFileHandle);
    }

	/**
	 * Empty constructor.
	 */
	public SaveAsAVI() {
		// Empty constructor
	}

	@Override
	public void run() {
	}

	/**
	 * Build multiple frames, each of which is a separate BMP image file, into
	 * an AVI file.
	 *
	 * @param imageBaseName
	 *            the base name for BMP image frames
	 * @param numFrames
	 *            number of frames
	 * @param fps
	 *            frames per second
	 * @param filename
	 *            the name of the output AVI file
	 * @param bitCount
	 *           bit count
	 * @return (int) 1
	 * @throws Exception
	 *             I/O Exception
	 */
	public int startAviCreation(String imageBaseName,
			final int numFrames, final int fps, final String filename,
			final int bitCount)
			throws Exception {
		String[] imageAddresses = new String[numFrames];
		for (int index = 0; index < numFrames; index++) {
			// Frame files are numbered from 1, e.g. base "img" gives imgFrame1.bmp.
			imageAddresses[index] = imageBaseName + "Frame" + (index + 1) + ".bmp";
		}

		return startAviCreation(imageAddresses, fps, filename, bitCount);
	}

	/**
	 * This function starts avi creation. It creates an avi file from a list of
	 * bitmap images. If the compression of bmp images doesnot match with the
	 * compression used for video the video creation is not done.
	 *
	 * @param bmpFilePaths
	 *            Array representing the file name of bitmap images , which are
	 *            used to create AVI.
	 * @param fps
	 *            frames per second
	 * @param videoFileName
	 *            Name of video to be created.
	 * @param videoCompression
	 *            Compression used while creating
	 *            video. possible values are 8bit, 4bit and no compression
	 *            video.
	 * @return (int) 1
	 * @throws Exception
	 *             Invalid Bit Count for video, or I/O Exception
	 */
	public int startAviCreation(String[] bmpFilePaths,
			final int fps, final String videoFileName, int videoCompression) throws Exception {
		LOG.finest("=== "+Thread.currentThread().threadId()+" SaveAsAVI.startAviCreation()");
		// This replaces any stream opened by the constructor without closing it.
		outputFileHandle = new FileOutputStream(videoFileName);
		if (outputFileHandle == null) {
			throw new IOException("avi file can not be created");
		}

		stream = new BufferedOutputStream(outputFileHandle);
		BitmapHandler bimg = new BitmapHandler();
		try {
			bimg.loadBitmapImage(bmpFilePaths[0]);
		} catch (Exception e) {
			outputFileHandle.close();
			throw e;
		}
		byte[] paletteArray = bimg.getColorPaletteByteArray();
		int width = bimg.getImageWidth();
		int height = bimg.getImageHeight();
		int bitCount = bimg.getImageBitCount();
		int compression = -1;

		// BMP compression 1 is RLE8 and 2 is RLE4. Any other value leaves -1, which never matches
		// the requested compression.
		if (bimg.getCompression() == 0) {
			compression = 0; // no compression
		} else if (bimg.getCompression() == 1) {
			compression = 8; // 8bit compression
		} else if (bimg.getCompression() == 2) {
			compression = 4; // 4bit compression
		}

		// The stream is closed before throwing so the partly created file handle is not left open.
		if (compression != videoCompression) {
			outputFileHandle.close();
			throw new InvalidBitcountException("Compression of " +
					"image and video " +
					"doesnot match," +
					"Compression of images" +
					" = " + compression + "bpp " +
					"Compression requested for video = " + videoCompression + "bpp," +
					"  video can not be created. ");
		}
		// Only outputFileHandle is closed afterwards, a failed write included; writeAviToStream has
		// already flushed the buffered stream.
		int status;
		try {
			status = writeAviToStream(bmpFilePaths, width, height, bitCount, paletteArray, fps, videoCompression);
		} finally {
			outputFileHandle.close();
		}
		return status;
	}

	/**
	 * Writes a byte to the stream.
	 *
	 * @param val byte
	 * @throws IOException
	 */
	public void writeByte(int val) throws IOException {
		stream.write(val);
	}

	/**
	 * writes short in 2 bytes in little endian.
	 *
	 * @param val short
	 * @throws IOException
	 */
	@SuppressWarnings("PMD.LawOfDemeter")
	private void writeShort(short val) throws IOException {
		// Low byte first; 0x0140 (320) becomes 40 01.
		writeByte((byte) (val & AND_OPERAND_FF));
		writeByte((byte) ((val >> SHIFT_OPERAND_8) & AND_OPERAND_FF));
	}

	@SuppressWarnings("PMD.LawOfDemeter")
	private void writeInteger(int val) throws IOException {
		writeByte((byte) (val & AND_OPERAND_FF));
		writeByte((byte) ((val >> SHIFT_OPERAND_8) & AND_OPERAND_FF));
		writeByte((byte) ((val >> SHIFT_OPERAND_16) & AND_OPERAND_FF));
		writeByte((byte) ((val >> SHIFT_OPERAND_24) & AND_OPERAND_FF));
	}

	/**
	 * Writes a four character tag.
	 *
	 * @param form
	 *            four character tag
	 * @throws IOException
	 */
	@SuppressWarnings("PMD.LawOfDemeter")
	private void writeForm(String form) throws IOException {
		// Only the low byte of each char is written, so the tag must have at least 4 characters,
		// all below 256.
		writeByte((byte) form.charAt(0));
		writeByte((byte) form.charAt(1));
		writeByte((byte) form.charAt(2));
		writeByte((byte) form.charAt(NUMBER_3));
	}

	/**
	 * Writes the byte array to a buffered stream.
	 *
	 * @param buffer
	 *            byte array
	 * @param n
	 *            number of bytes
	 */
	private void writeBuffer(byte[] buffer, int n) throws IOException {
		// A write failure is passed on, so the caller does not report a truncated file as saved.
		try {
			stream.write(buffer, 0, n);
		} catch (IOException e) {
			LOG.finest("=== "+Thread.currentThread().threadId()+" I/O error writing byte");
			throw e;
		}
	}

	/**
	 * Calculate the bit map size.
	 *
	 * @param imageWidth
	 *            image width
	 * @param imageHeight
	 *            image height
	 * @return (int) image size
	 */
	private int getImageBufferSize(int imageWidth, int imageHeight) {
		// Each row is padded up to the next multiple of 4 bytes; for 320x240 this gives 320 * 240 =
		// 76800, for a width of 5 a row of 8.
		return ((imageWidth + NUMBER_3) / NUMBER_4 * NUMBER_4) * imageHeight;
	}

	/**
	 * @param colorDepth
	 *            number of bits per pixel of the arrayImage
	 * @return (int) bitmap size
	 */
	private int getColormapSize(int colorDepth) {
		if (colorDepth == 8) {
			return COLOR_MAP_SIZE;
		}
		if (colorDepth == NUMBER_4) {
			// 1024 / 16 = 64 bytes, which is 16 palette entries of 4 bytes each.
			return (COLOR_MAP_SIZE / (NUMBER_4 * NUMBER_4));
		}
		return 0;
	}

	/**
	 * flush output.
	 */
	public void flushOutput() throws IOException {
		try {
			stream.flush();
		} catch (IOException e) {
			LOG.finest("=== "+Thread.currentThread().threadId()+" I/O error flushing output");
			throw e;
		}
	}

	/**
	 * Convert a 4-bit per pixel image to an 8-bit image.
	 *
	 * @param bitArray
	 *            byte array
	 * @return (byte array)
	 */
	@SuppressWarnings("PMD.LawOfDemeter")
	public synchronized byte[] convertTo8BitFrom4Bit(byte[] bitArray) {
		byte[] result = new byte[bitArray.length * 2];
		int k = 0;
		LOG.finest("=== "+Thread.currentThread().threadId()+" bitArray8 = " + Arrays.toString(result));
		// The loops assume a fixed 240x320 frame. j advances twice per pass, so each row takes 160
		// passes and emits 320 pixels (2 per source byte), and bitArray needs at least 38400
		// bytes.
		for (int i = 239; i >= 0; i--) {
			for (int j = 0; j < 320; j++) {
				// The high nibble is the first pixel; multiplying by 16 spreads 0..15 over 0..240,
				// so 0xF becomes 240.
				result[k] = (byte) (((((bitArray[k / 2]) & 0xf0) >> NUMBER_4)) * NUMBER_4 * NUMBER_4);
				k++;
				j++;
				result[k] = (byte) (((bitArray[k / 2]) & 0x0f) * NUMBER_4 * NUMBER_4);
				k++;

			}
		}
		return result;
	}

	/**
	 * convert bit array 565_16bit to 233_8bit.
	 *
	 * @param sourceArray
	 *            byte array
	 * @return (byte array)
	 */
	@SuppressWarnings("PMD.LawOfDemeter")
	public synchronized byte[] convertTo8Bit233From16Bit565(byte[] sourceArray) {

		// The sizes are fixed at 320x240, so 76800 output bytes are produced and sourceArray must
		// hold at least 153600 bytes (2 per pixel).
		byte[] bitArray8 = new byte[76800];
		LOG.finest("=== "+Thread.currentThread().threadId()+" bitArray8 = " + Arrays.toString(bitArray8));
		for (int i = 0; i < 240; i++) {
			for (int j = 0; j < 320; j++) {
				// Reads each 16-bit 565 pixel low byte first: bits 7-6 of the high byte become
				// bits 7-6, bits 2-0 of the high byte become bits 5-3, and bits 4-2 of the low
				// byte become bits 2-0. Because >> binds tighter than |, the low byte's 0xe0 bits
				// are shifted to 2-0 and then removed by the 0x38 mask.
				bitArray8[(i * 320) + j] = (byte) ((((sourceArray[(i * 320 * 2) + (j * 2) + 1]) & 0xf8) & 0xc0)
						| ((((((sourceArray[(i * 320 * 2) + (j * 2) + 1]) & 0x07) << NUMBER_3) | (sourceArray[(i * 320 * 2)
						+ (j * 2)] & 0xe0) >> 5)) & 0x38) | (((sourceArray[(i * 320 * 2) + (j * 2)] & 0x1f) & 0x1c) >> 2));

			}
		}
		return bitArray8;
	}

	private File createTempDirectory() {
		// The path is joined with backslashes, which assumes Windows path separators.
		String tempPath = FileUtils.getNspireTempFolder().getAbsolutePath();
		tempPath += "\\PresentationData";
		File temp = new File(tempPath);
		if (!temp.exists()) {
			temp.mkdir();
		}
		if(temp == null || !temp.exists() || !temp.canWrite())
		{
			LOG.log(Level.WARNING, "=== "+Thread.currentThread().threadId()+" error stack temperary dir not created.");
		} else {
			LOG.finer("=== "+Thread.currentThread().threadId()+" created :" + temp
					+ " to use as a temp dir for presentationdatastorage");
		}

		// A unique name keeps concurrent or repeated saves from sharing one temp file.
		File uniqueTempDir = FileUtils
				.generateUniqueFilename(new File(temp.getAbsoluteFile() + "\\SaveAVI"));
		uniqueTempDir.mkdir();
		return uniqueTempDir;
	}

	/**
	 * @param file
	 *            to save the files
	 * @param pSManager
	 *            presentationdatamanager that contains frame data
	 * @param colorDevice
	 *            whether the frame data is 16 bit 565 data
	 * @return boolean (if the file is saved)
	 */
	@SuppressWarnings("PMD.LawOfDemeter")
	public synchronized boolean createAVIFromData(File file,
            PresentationDataManager pSManager, boolean colorDevice) {
		LOG.finest("=== "+Thread.currentThread().threadId()+" SaveAsAVI.createAVIFromData()");
		// saving as an avi file.
		int numOfFrames = pSManager.getFrames();
		LOG.finest("=== "+Thread.currentThread().threadId()+" numOfFrames: "+numOfFrames);
		FileInputStream in = null;
		FileOutputStream out = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		File temp = createTempDirectory();
		// Holds each compressed frame length in frame order. The movi loop and the idx1 loop both
		// depend on this matching the order of the objects in the temp file.
		int[] frameSizes = new int[numOfFrames];
		try {
			// The frames are written to this temp file in a first pass and read back in a second,
			// because the RIFF, movi and idx1 sizes need the total compressed size before any
			// frame bytes can be written.
			out = new FileOutputStream(new File(temp, "PresentationTempAVI.bin"));
			in = new FileInputStream(new File(temp, "PresentationTempAVI.bin"));
			oos = new ObjectOutputStream(out);
			// This must be created after oos, because its constructor reads the stream header that
			// oos writes.
			ois = new ObjectInputStream(in);
		} catch (Exception e) {
			LOG.log(Level.FINE, e.getMessage(), e);
			// without the temp file no frame can be kept, so the save fails here
			showWarningMessage("warning.screencapture.presentation.avi.savefailed");
			closeStreams(oos, ois, in, out, stream);
			return false;
		}
		if (numOfFrames > 0) {

			int width = pSManager.getImageWidth(); //DO THIS SOMEWHERE ELSE
			int height = pSManager.getImageHeight();

			BitmapHandler bhead = null;
			byte[] arrayImage8 = null;
			int sizeOfImage = 0;
			int sizeOfFrame = 0;
			for (int i = 0; i < numOfFrames; i++) {

				// A new handler is made for every frame so that no state is carried over from the
				// previous frame.
				bhead = new BitmapHandler();
				if (colorDevice) {
					arrayImage8 = this.convertTo8Bit233From16Bit565(pSManager
							.getFrameDataEx());
				} else {
					arrayImage8 = this.convertTo8BitFrom4Bit(pSManager
							.getFrameDataEx());
				}
				// The bytes are reversed and then mirrored horizontally; together this flips the
				// rows so the video is not upside down.
				arrayImage8 = ByteOperationsUtil.reverseBytes(arrayImage8);
				//The data array is flipped so that the saved avi does
				//not appear up side down.
				arrayImage8 = ByteOperationsUtil.flipHorizontal(arrayImage8,
						width, height);
				bhead.create8BitImageFromData(width, height,
						arrayImage8, colorDevice);
				bhead.setImageType(8);
				// The RLE output length differs per frame, which is why lengths are kept per
				// frame.
				bhead.runRLECompression();

				sizeOfFrame += bhead.getPixelData().length;
				frameSizes[i] = bhead.getPixelData().length;
				try {
					oos.writeObject(new PresentationBitmap(bhead.getPixelData()));
				} catch (IOException ex) {
					LOG.log(Level.FINE, ex.getMessage(), ex);
				}

				if (bhead.getPixelData().length > sizeOfImage) {
					sizeOfImage = bhead.getPixelData().length;
				}

			}
			// bhead is the last frame's handler, so its palette is used for the whole file.
			byte[] paletteArray = bhead.getColorPaletteByteArray();

			try {
				// The header is written for 10 fps at 8 bits per pixel, whatever the source data
				// was. It must agree with the scale 1 / rate 10 values written in strh below.
				this.writeAviHeader(numOfFrames, pSManager.getImageWidth(), pSManager
						.getImageHeight(), 8, bhead
						.getColorPaletteByteArray(), 10, 1,
						sizeOfFrame);
			} catch (Exception e) {
				showWarningMessage("warning.screencapture.presentation.avi.savefailed");
				LOG.warning("=== "+Thread.currentThread().threadId()+" Saving failed: Exception caught" +
						" in writing avi Header," +
						" msg = " + e.getMessage());
				LOG.log(Level.FINE, e.getMessage(), e);
				closeStreams(oos, ois, in, out, stream);
				return false;
			}

			try {

				writeForm("LIST");
				writeInteger(STRL_SIZE);
				writeForm("strl");

				//Stream header
				writeForm("strh");
				writeInteger(STRH_SIZE); //chunk size
				writeForm("vids"); //type

				writeForm(COMPRESSION_FORMAT); //image compression
				writeInteger(VIDEO_FLAGS);
				writeShort((short) 0);
				writeShort((short) 0);

				writeInteger(0); //initial frame for animations
				writeInteger(1); //rate is in frames/sec
				writeInteger(10); //rate

				writeInteger(0); //start time
				writeInteger(numOfFrames); //lenght in frames

				writeInteger(sizeOfImage); //suggested buffer size,
				//can be the whole width of the image,but not add
				writeInteger(AVI_QUALITY); //quality
				writeInteger(0); //sample size

				writeShort((short) 0); //frame
				writeShort((short) 0); //frame
				// These are the right and bottom edges of the frame rectangle as 16-bit values, so
				// widths above 32767 do not fit.
				writeShort((short) width); //frame
				writeShort((short) height); //frame

				//Bitmap header

				writeForm("strf");
				writeInteger(STRF_SIZE); //chunk size

				writeInteger(BITMAPINFOHEADER_SIZE); //size of the structure
				writeInteger(width);
				writeInteger(height);
				writeShort((short) 1); //planes
				writeShort((short) 8); //bit count
				// 1 is the BMP RLE8 code, which matches the runRLECompression output.
				writeInteger(1); //videocompressions
				writeInteger(sizeOfImage); //isize
				writeInteger(0);
				writeInteger(0);
				writeInteger(NCOLORS); //colors

				writeInteger(0); //necessary colors
				writeBuffer(paletteArray, COLOR_MAP_SIZE);

				// Movie chunk
				writeForm("LIST");
				// The movi LIST size counts the 4-byte "movi" tag, all frame bytes, and an 8-byte
				// tag-plus-size header per frame; with frames of 100 and 200 bytes it is 4 + 300 +
				// 16 = 320.
				writeInteger(SIZE_SIZE + sizeOfFrame + numOfFrames * 8);

				writeForm("movi");
				byte[] frameData = null;
				byte[] temporaryByteArray = null;
				for (int i = 0; i < numOfFrames; i++) {
					frameData = new byte[frameSizes[i]];
					// Objects are read back in the order they were written, so frame i here
					// matches frameSizes[i].
					temporaryByteArray = ((PresentationBitmap) ois.readObject())
							.getByteData();
					ByteOperationsUtil.copyBytesFromPos(temporaryByteArray.length, 0,
							temporaryByteArray, frameData);
					writeForm(DATA_FORMAT_TAG); //blocktag
					writeInteger(frameSizes[i]);
					writeBuffer(frameData, frameSizes[i]);
				}

				// Index block_

				writeForm("idx1");
				writeInteger(numOfFrames * 16);

				// First entry
				int offset = SIZE_SIZE;
				writeForm(DATA_FORMAT_TAG);
				writeInteger(0);
				writeInteger(offset);
				writeInteger(frameSizes[0]);

				// This loop writes the rest of the entries in chunk as part of
				// the end of movie entry
				for (int count = 1; count < numOfFrames; count++) {
					// Each later offset skips the previous chunk's 8-byte header plus its data.
					// With sizes 100 and 200 the offsets are 4 and 112.
					offset += (SIZE_SIZE * 2) + frameSizes[count - 1];
					writeForm(DATA_FORMAT_TAG);
					writeInteger(0);
					writeInteger(offset);
					writeInteger(frameSizes[count]);
				}
				// Only stream is closed here; the temp directory and its file are left on disk.
				flushOutput();
				stream.close();
				return true;
			}

			catch (Exception e) {
				showWarningMessage("warning.screencapture.presentation.avi.savefailed");
				LOG.warning("=== "+Thread.currentThread().threadId()+" Saving failed: Exception caught" +
						" in writing avi Header, msg = " + e.getMessage());
				LOG.log(Level.WARNING, e.getMessage(), e);
				return false;

			} finally {
				// The output and temp streams are closed on both the success and the failure path.
				closeStreams(stream, oos, ois, in, out);
			}

		} else {
			showWarningMessage("warning.screencapture.presentation.avi.savefailed");
			LOG.warning("=== "+Thread.currentThread().threadId()+" Saving failed because no data frames are available");
			closeStreams(oos, ois, in, out, stream);
			return false;
		}
	}

	/** Closes each stream that is open, going on past one whose close fails. */
	private static void closeStreams(Closeable... streams) {
		for (Closeable open : streams) {
			try {
				if (open != null) {
					open.close();
				}
			} catch (IOException ex) {
				LOG.warning("Error while closing stream " + ex.getMessage());
			}
		}
	}

	/**
	 * Write AVI data as stream of bytes to a BufferedOutputStream.
	 *
	 * @param bmpFileNames The filenames of the BMP files that comprise the AVI.
	 * @param width Width (in number of pixels)
	 * @param height Height (in number of pixels)
	 * @param numBits The number of bits per pixel.
	 * @param paletteByteArray Color palette byte array
	 * @param fps frames per second
	 * @param videoCompression compression,possible values are 8bit, 4bit and no compression video.
	 * @return (int) 1
	 * @throws IOException
	 *             I/O Exception
	 */
	@SuppressWarnings({ "PMD.LawOfDemeter", "PMD.NPathComplexity" })
	int writeAviToStream(String[] bmpFileNames, int width,
			int height, int numBits, byte[] paletteByteArray, int fps, int videoCompression)
			throws IOException {
		LOG.finest("=== "+Thread.currentThread().threadId()+" SaveAsAVI.writeAviToStream()");
		int i = 0;
		// Open all the image files, and keep a record of how large the largest
		// of the images is.
		BitmapHandler[] bitmapHandlers = new BitmapHandler[bmpFileNames.length];
		int sizeOfImage = 0;
		for (int imgCount = 1; imgCount <= bmpFileNames.length; imgCount++) {
			BitmapHandler bhead = new BitmapHandler();

			bhead.loadBitmapImage(bmpFileNames[imgCount - 1]);
			bitmapHandlers[i++] = bhead;

			byte[] array = bhead.getPixelData();

			if (array.length > sizeOfImage) {
				sizeOfImage = array.length;
			}
		}

		// Write the header
		int imageSize = sizeOfImage;
		int numColors;
		if (numBits == 8) {
			numColors = NCOLORS;
		} else if (numBits == NUMBER_4) {
			numColors = 16;
		} else {
			numColors = 0;
		}
		int colormapSize = getColormapSize(numBits);
		// The frame count written to strh is the number of images, in units of the scale 100 /
		// rate 400 written below.
		writeAviHeader(bmpFileNames, width, height, numBits, paletteByteArray, fps,
				videoCompression, imageSize);

		//STRL-stream header list // in odml spec used for file propertions
		writeForm("LIST");
		int chunkSize = TAG_SIZE + TAG_SIZE + SIZE_SIZE + STRH_SIZE + TAG_SIZE
				+ SIZE_SIZE + BITMAPINFOHEADER_SIZE + colormapSize;

		writeInteger(chunkSize);
		writeForm("strl");

		//STRH-stream header
		writeForm("strh");
		writeInteger(STRH_SIZE); //chunk size
		writeForm("vids");//tag
		writeInteger(0); //handler
		writeInteger(VIDEO_FLAGS);
		writeShort((short) 0);
		writeShort((short) 0);

		writeInteger(0); //initial frame for animations
		// This is scale 100 with rate 400, i.e. 4 frames per second, independent of the fps
		// argument.
		writeInteger(100); //rate is in frames/sec
		writeInteger(400); //rate

		writeInteger(0); //start time
		writeInteger(bmpFileNames.length); //lenght in frames

		writeInteger(imageSize); //suggested buffer size,
		//can be the whole width of the image,but not add
		writeInteger(-1); //quality
		writeInteger(0); //sample size

		// the frame rectangle: left, top, right and bottom edges as 16-bit values
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) width);
		writeShort((short) height);

		//STRF-video stream format:bitmap info header
		writeForm("strf");
		chunkSize = BITMAPINFOHEADER_SIZE + colormapSize;
		writeInteger(chunkSize); //chunk size

		writeInteger(BITMAPINFOHEADER_SIZE); //size of the structure
		writeInteger(width); //width
		writeInteger(height); // heigth
		writeShort((short) 1); //planes
		writeShort((short) numBits); //bit count
		writeInteger(videoCompression == 8 ? 1 : videoCompression == 4 ? 2 : 0); //videocompressions: BMP code, 1 RLE8, 2 RLE4
		writeInteger(imageSize); //isize
		writeInteger(0);
		writeInteger(0);
		writeInteger(numColors); //colors

		writeInteger(0); //necessary colors
		writeBuffer(paletteByteArray, colormapSize);

		// Junk chunk padding out the header
		writeForm("JUNK");

		// The JUNK padding shrinks as the palette grows; for 8 bits it is 1816 - 1024 = 792 bytes,
		// written as 198 zero ints.
		chunkSize = 1816 - colormapSize;
		writeInteger(chunkSize); //chunk size
		i = 0;
		while (i < (chunkSize / NUMBER_4)) {
			writeInteger(0);
			i++;
		}

		// Movie chunk
		writeForm("LIST");
		// Every frame is written padded to imageSize, the largest image, so the size is 4 + n * (8
		// + imageSize).
		chunkSize = TAG_SIZE + bmpFileNames.length * (SIZE_SIZE * 2 + imageSize);
		writeInteger(chunkSize);
		writeForm("movi");
		byte[] frameData = null;
		byte[] temporaryByteArray = null;
		for (int imgIndex = 0; imgIndex < bmpFileNames.length; imgIndex++) {
			// A fresh zeroed buffer pads shorter frames out to imageSize.
			frameData = new byte[imageSize];
			BitmapHandler bhead = bitmapHandlers[imgIndex];
			temporaryByteArray = bhead.getPixelData();
			ByteOperationsUtil.copyBytesFromPos(temporaryByteArray.length, 0,
					temporaryByteArray, frameData);
			writeForm("00db"); //blocktag
			writeInteger(imageSize);
			writeBuffer(frameData, imageSize);
		}

		// Index block
		writeForm("idx1");
		writeInteger(bmpFileNames.length * 16);
		int offset = NUMBER_4;
		for (int imgCount = 0; imgCount < bmpFileNames.length; imgCount++) {
			writeForm("00db");
			writeInteger(16);
			writeInteger(offset);
			writeInteger(imageSize);
			// Offsets advance by the fixed padded frame size, starting at 4 after the "movi" tag.
			offset = offset + imageSize + (SIZE_SIZE * 2);
		}

		flushOutput();

		return 1;
	}

	/**
	 * Writes the required AVI header for the given AVI file. The method gets
	 * information from this AVI files' set of images.
	 *
	 * @param bmpFileNames the list of bitmap image files
	 * @param width Width (in number of pixels)
	 * @param height Height (in number of pixels)
	 * @param numBits The number of bits per pixel.
	 * @param paletteByteArray the byte array of the palette
	 * @param fps frames per second
	 * @param videoCompression compression,possible values are 8bit, 4bit and no compression video.
	 * @param frameSize the size each frame is written with
	 * @return (int) 1
	 * @throws IOException
	 */
	int writeAviHeader(String[] bmpFileNames, int width, int height,
			int numBits, byte[] paletteByteArray, int fps, int videoCompression, int frameSize)
			throws IOException {
		int chunkSize;

		// Get various calculated values for parameters that will be written.
		int colormapSize = getColormapSize(numBits);
		int totalNumberOfFrames = bmpFileNames.length;
		int imageBufferSize = getImageBufferSize(width, height);
		// rSize is the size that writeAviToStream writes: 2048 bytes of headers, JUNK and chunk
		// tags, then each frame at frameSize with its chunk header and index entry.
		int rSize = 2048 + totalNumberOfFrames * 16
				+ (totalNumberOfFrames * (SIZE_SIZE * 2 + frameSize));
		float inverseFps = 1.0f / fps;
		// For fps 10 this gives 100000 microseconds per frame.
		int usMicroSecPerFrame = (int) (inverseFps * 1000000);
		float totalTime = totalNumberOfFrames * inverseFps;
		int maxBytesPerSec = (int) (((float) rSize + SIZE_SIZE * 2) / totalTime);

		// Form chunk (RIFF)
		writeForm("RIFF");
		writeInteger(rSize);
		writeForm("AVI ");

		// Header list (LIST)
		writeForm("LIST");
		// 192 + colormapSize is the hdrl LIST size used with the JUNK padding written by
		// writeAviToStream.
		chunkSize = 192 + colormapSize;
		writeInteger(chunkSize);

		// Header list (chunking a LIST)
		writeForm("hdrl");

		// Main AVI header
		writeForm("avih"); // Write a helper header_
		writeInteger(AVIH_SIZE); // Size of the main header
		writeInteger(usMicroSecPerFrame); // Number of microseconds between frames
		writeInteger(maxBytesPerSec); // Possibly total data rate for all streams
		writeInteger(0); // Padding to multiples of this size
		// Has index block
		writeInteger(0x10);
		writeInteger(totalNumberOfFrames); // Number of frames
		writeInteger(0); // Number of initial frames
		writeInteger(1); // Number of data streams
		writeInteger(imageBufferSize); // Suggested buffer size
		writeInteger(width); // Width (in number of pixels)
		writeInteger(height); // Height (in number of pixels)
		writeInteger(0); // Scale

		writeInteger(0); // Rate
		writeInteger(0); // Start

		writeInteger(0); // Length
		return 1;
	}

	/**
	 * Writes the required AVI header for the given AVI file. The method gets
	 * information from this AVI files' set of images.
	 *
	 * @param count frame count
	 * @param width Width (in number of pixels)
	 * @param height Height (in number of pixels)
	 * @param numBits The number of bits per pixel.
	 * @param paletteByteArray the byte array of the palette
	 * @param fps frames per second
	 * @param videoCompression compression
	 * @param sizeOfFrame total size of all frame data
	 * @return (int) 1
	 * @throws IOException
	 */
	int writeAviHeader(int count, int width, int height,
			int numBits, byte[] paletteByteArray, int fps, int videoCompression, int sizeOfFrame)
			throws IOException {

		// Get various calculated values for parameters that will be written.
		int imageBufferSize = getImageBufferSize(width, height);
		// 1236 covers "AVI " (4) + the hdrl LIST header (8) + HDRL_SIZE (1216) + the movi LIST
		// header (8). The rest is the movi contents, the idx1 header and 16 bytes per index entry.
		int rSize = 1236 + (SIZE_SIZE + sizeOfFrame + count * 8)
				+ TAG_SIZE + SIZE_SIZE + count * 16;
		double inverseFps = 1.0 / fps;
		// For fps 10 this is 100000 microseconds per frame.
		long usMicroSecPerFrame = (long) (inverseFps * 1000000);
		// This writes one byte per pixel per second rather than a measured data rate.
		int maxBytesPerSec = width * height;

		// Form chunk (RIFF)
		writeForm("RIFF");
		writeInteger(rSize);
		writeForm("AVI ");

		// Header list (LIST)
		writeForm("LIST");
		writeInteger(HDRL_SIZE);

		// Header list (chunking a LIST)
		writeForm("hdrl");

		// Main AVI header
		writeForm("avih"); // Write a helper header_
		writeInteger(AVIH_SIZE); // Size of the main header
		writeInteger((int) usMicroSecPerFrame); // Number of microseconds between frames
		writeInteger(maxBytesPerSec); // Possibly total data rate for all streams
		writeInteger(0); // Padding to multiples of this size
		// Has index block
		writeInteger(0x10);
		writeInteger(count); // Number of frames
		writeInteger(0); // Number of initial frames
		writeInteger(1); // Number of data streams
		writeInteger(imageBufferSize); // Suggested buffer size
		writeInteger(width); // Width (in number of pixels)
		writeInteger(height); // Height (in number of pixels)
		writeInteger(0); // Scale

		writeInteger(0); // Rate
		writeInteger(0); // Start

		writeInteger(0); // Length
		return 1;
	}


	public BufferedOutputStream getStream() {
		return stream;
	}
	class InvalidBitcountException extends Exception {
		
		private static final long serialVersionUID = -8461438043163445819L;
		
		public InvalidBitcountException(final String m) {
            super(m);
        }
    }
}
