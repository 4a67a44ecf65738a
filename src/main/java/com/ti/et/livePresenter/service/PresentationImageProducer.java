/*
 * Pulls live screen frames from a networked device and feeds them, one row at a time, to a single
 * AWT ImageConsumer. startProduction picks a 4-bit or 16-bit colour model from the proxy's
 * isColorNode answer and starts a NavstackScreenReader thread. That thread loops while the
 * continuePresentation flag is set: it fetches data, updates the shared keyFrame from key or delta
 * frames, draws it and optionally records it. Key-press text arriving with each frame goes to a
 * separate dispatch thread that feeds the SVGKeyPressHandler. When the loop stops, the reader ends
 * the data stream, cleans up the device and calls dispose.
 */
package com.ti.et.livePresenter.service;

import com.ti.eps.nav.host.classlink.PresentationProxy;
import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.eps.navnet.IntegerBox;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;
import com.ti.et.livePresenter.LivePresenterApplication;
import com.ti.et.livePresenter.exception.LPException;
import com.ti.et.livePresenter.gui.screenCapture.ScreenCaptureFrame;
import com.ti.et.livePresenter.gui.screenCapture.ScreenCaptureThread;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.ByteOperationsUtil;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.ColorPalette;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage.PresentationDataManager;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.Key;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.RLECodec;
import com.ti.et.livePresenter.gui.screenCapture.views.presentation.SVGKeyPressHandler;
import com.ti.et.resourceManagement.exports.IResourceManagement;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Holds exactly one consumer; a later addConsumer or startProduction replaces the earlier one
 * rather than adding to it.
 */
public final class PresentationImageProducer implements ImageProducer {
	private static final Logger LOG = Logger.getLogger("PresentationImageProducer");
	
	/**
	 * Frame width in pixels; every decode call, row buffer and setPixels call below uses it
	 * together with NSPIRE_HEIGHT.
	 */
	public static final int NSPIRE_WIDTH = 320;
	/** Width of a legacy screen. */
	public static final int LEGACY_WIDTH = 96;
	
	public static final int NSPIRE_HEIGHT = 240;
	/** Height of a legacy screen. */
	public static final int LEGACY_HEIGHT = 64;
	
	/* package */ static final int AND_OPERAND_FF = 0xFF;
	/* package */ static final int BITS_PER_BYTES = 8;
	/* package */ static final int NIBBLE_SIZE = 4;
	
	/**
	 * Palette for the 4-bit NSPIRE model; paletteColor16Bit below backs the 16-bit model.
	 */
	private static ColorPalette palette = new ColorPalette(1);
	private static ColorPalette paletteColor16Bit = new ColorPalette(6);
	/**
	 * 4 bits per pixel with BITS_PER_BYTES * 2 = 16 entries, one for each value a nibble can hold.
	 */
	private static final ColorModel NSPIRE = new IndexColorModel(NIBBLE_SIZE, BITS_PER_BYTES * 2, palette.getColorR(), palette.getColorG(), palette.getColorB());
	/**
	 * A 16-bit index model for color devices; the size is 2^16 = 65536 entries, one for every
	 * RGB565 value up to white (0xFFFF), so it depends on the palette arrays holding that many.
	 */
	private static final ColorModel NSPIRE_16BIT = new IndexColorModel(16, (int)Math.pow(2,16), paletteColor16Bit.getColorR(), paletteColor16Bit.getColorG(), paletteColor16Bit.getColorB());
	
	/**
	 * Static, so it is shared by every producer: the most recent startProduction decides how every
	 * running reader decodes and draws frames.
	 */
	private static boolean isColorDevice = false;
	
	/**
	 * Only the initial capacity of the frame-data buffer; ByteArrayOutputStream grows past it when
	 * a larger frame arrives.
	 */
	private static final int iRleDataPresize = 131072;

	private final NavnetAddress addr;
	private final Dimension size;

	/**
	 * Written by addConsumer and cleared by dispose; the reader thread draws through it directly.
	 */
	private ImageConsumer ic;
	/**
	 * The current decoded frame. Delta frames are applied to this array in place, so it must
	 * survive from one iteration to the next.
	 */
	private byte[] keyFrame;
	private PresentationProxy presProxy;
	private SVGKeyPressHandler keyPressHandler;
	private RLECodec rleCodec;
	private PresentationDataManager presentDataMngr;
	private boolean recording;
	private boolean continuePresentation;
	private boolean commError;
	
	private JComponent parent = null;
	private Thread.UncaughtExceptionHandler handler = null;
	

	/**
	 * Resolved once at class load, so LivePresenterApplication must already have an instance when
	 * this class is first used.
	 */
	private static IResourceManagement mResourceManager =
        LivePresenterApplication.getInstance().getResourceManager();
	
	/**
	 * This variant has no data manager, so frames are never recorded; the handler is passed on to
	 * the reader thread.
	 */
	public PresentationImageProducer(final NavnetAddress addr,
			final PresentationProxy presProxy,
			final SVGKeyPressHandler keyPressHandler,
			final Thread.UncaughtExceptionHandler handler) {		
		LOG.fine("=== " + Thread.currentThread().threadId() + " PresentationImageProducer()");
		LOG.fine("=== " + Thread.currentThread().threadId() + " addr: "+addr);

		this.addr = addr;
		this.presProxy = presProxy;
		this.keyPressHandler = keyPressHandler;
		this.handler = handler;
		this.presentDataMngr = null;
		
		keyFrame = null;
		rleCodec = new RLECodec();
		size = new Dimension(NSPIRE_WIDTH, NSPIRE_HEIGHT);	
	}
	
	/**
	 * This variant passes no uncaught-exception handler, so the reader thread is started with a
	 * null handler.
	 */
	public PresentationImageProducer(final NavnetAddress addr,
			final PresentationProxy presProxy,
			final SVGKeyPressHandler keyPressHandler,
			final boolean scheduledPresentation,
			final PresentationDataManager presentDataMngr) {
		
		
		LOG.fine("=== " + Thread.currentThread().threadId() + " PresentationImageProducer()");
		LOG.fine("=== " + Thread.currentThread().threadId() + " addr: "+addr);

		this.addr = addr;
		this.presProxy = presProxy;
		this.keyPressHandler = keyPressHandler;
		this.recording = scheduledPresentation;
		this.presentDataMngr = presentDataMngr;

		
		keyFrame = null;
		rleCodec = new RLECodec();
		size = new Dimension(NSPIRE_WIDTH, NSPIRE_HEIGHT);	
		
		LOG.finest("=== " + Thread.currentThread().threadId() + " ["+addr+"] "+ "new presentation producer created");
	}
	
	public void addConsumer(ImageConsumer ic) {
		this.ic = ic;
	}

	/**
	 * Does nothing; the consumer is only cleared by dispose.
	 */
	@Override
	public void removeConsumer(ImageConsumer ic) {
	}

	public boolean isConsumer(ImageConsumer ic) {
		return (ic == this.ic);
	}

	/**
	 * Does nothing; rows are always delivered top-down as complete scanlines anyway.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	/**
	 * Any exception, including one from isColorNode, is only logged, and in that case no reader
	 * thread is started. Each successful call starts a new reader thread.
	 */
	public synchronized void startProduction(ImageConsumer ic) {
		try {	
			LOG.fine("=== " + Thread.currentThread().threadId() + " PresentationImageProducer.startProduction()");
			
			addConsumer(ic);
	
			// set colour model
			ColorModel cm = NSPIRE;
			
			isColorDevice = presProxy.isColorNode();

			if(isColorDevice)
				cm = NSPIRE_16BIT;

			ic.setColorModel(cm);
			
			// image size set
			ic.setDimensions(size.width, size.height);
			// Each setPixels call in the reader delivers one whole row, which matches this hint.
			ic.setHints(ImageConsumer.COMPLETESCANLINES);
			
			NavstackScreenReader nasr = new NavstackScreenReader(this,
					this.addr, handler);
			// One step above normal priority, so frame fetching is favoured over ordinary threads.
			nasr.setPriority(Thread.NORM_PRIORITY + 1);
			nasr.start("PresentationImageProducer.NavstackScreenReader");
		} catch (Exception e) {
			LOG.log(Level.WARNING, "=== " + Thread.currentThread().threadId() + "Exception in PresentationImageProducer.startProduction() ", e);
			return;
		}
		
	}

	public PresentationProxy getPresProxy() {
		return presProxy;
	}
	
	public void setPresProxy(PresentationProxy presProxy) {
		this.presProxy = presProxy;
	}
	
	public byte[] getKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(byte[] keyFrame) {
		this.keyFrame = keyFrame;
	}

	public RLECodec getRleCodec() {
		return rleCodec;
	}

	public SVGKeyPressHandler getKeyPressHandler() {
		return keyPressHandler;
	}

	public void setKeyPressHandler(SVGKeyPressHandler keyPressHandler) {
		this.keyPressHandler = keyPressHandler;
	}

	public PresentationDataManager getPresentDataMngr() {
		return presentDataMngr;
	}

	public void setPresentDataMngr(PresentationDataManager presentDataMngr) {
		this.presentDataMngr = presentDataMngr;
	}

	public synchronized boolean isRecording() {
		return recording;
	}

	public synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	public synchronized boolean isContinuePresentation() {
		return continuePresentation;
	}


	public synchronized void setContinuePresentation(boolean continuePresentation) {
		this.continuePresentation = continuePresentation;
	}
	
	public synchronized JComponent getParent() {
		return parent;
	}

	public synchronized void setParent(JComponent parent) {
		this.parent = parent;
	}
	
	public synchronized boolean isCommError() {
		return commError;
	}

	public synchronized void setCommError(boolean commError) {
		this.commError = commError;
	}

	/**
	 * After this call the producer's getters return null; the reader calls it at the end of its
	 * loop, and the key thread then stops dispatching because the key-press handler is gone.
	 */
	public void dispose() {
		LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationImageProducer.dispose()");
		this.ic = null;
		this.keyFrame = null;
		this.presProxy = null; 
		this.keyPressHandler = null;
		this.rleCodec = null;
		this.presentDataMngr = null;
		this.parent = null;
	}

	private static final class NavstackScreenReader extends ScreenCaptureThread {

		private final PresentationImageProducer producer;
		private final NavnetAddress addr;
		private final Thread.UncaughtExceptionHandler handler;

		private DispatchKeyPressThread keyDispatchThread = null;

		public NavstackScreenReader(final PresentationImageProducer producer,
				final NavnetAddress addr,
				final Thread.UncaughtExceptionHandler handler) {
			this.producer = producer;
			this.addr = addr;
			this.handler = handler;
			
			this.setUncaughtExceptionHandler(handler);
		}
		
		/**
		 * Runs until continuePresentation is false. The flag starts false, so it must be set
		 * before this point for any frame to be read. An LPException recorded in failure is
		 * rethrown only after cleanup. It must be unchecked, because only InterruptedException is
		 * declared.
		 */
		public void readScreenNSpire() throws InterruptedException {
			
			LOG.fine("=== " + Thread.currentThread().threadId() + " PresentationImageProducer.NavstackScreenReader.readScreenNSpire()");
			byte[] frame = null;

			PresentationProxy presProxy = producer.getPresProxy();
			if( null != producer.getPresentDataMngr() ) {
				producer.getPresentDataMngr().setImageWidth(NSPIRE_WIDTH);
				producer.getPresentDataMngr().setImageHeight(NSPIRE_HEIGHT);
			}

			ByteArrayOutputStream fullDataBaos = new ByteArrayOutputStream(iRleDataPresize);
			ByteArrayOutputStream keyPresBaos  = new ByteArrayOutputStream();
			// Newly allocated, so every pixel is palette index 0; it is drawn whenever the
			// connection fails.
			byte[] disconnectedFrame = new byte[NSPIRE_WIDTH * NSPIRE_HEIGHT];
			// Output parameter receiving the frame type. It is reset to -1 before each fetch so a
			// stale type is never reused.
			IntegerBox returnType = new IntegerBox(-1);
			// One row of 4-bit palette indices; image16bit holds one row of 16-bit values for
			// colour devices.
			byte[] image = new byte[NSPIRE_WIDTH];
			int[] image16bit = new int[NSPIRE_WIDTH];
			
			boolean ranMessage = false;
			boolean lostConnection = false;
			// Ensures ScreenCaptureFrame.finishDownloadThread runs exactly once, in the finally
			// block of the first iteration, whatever that iteration's outcome.
			boolean decreaseCount = true;
			LPException failure = null;
			
			// without a consumer the parent component receives the frames
			if (null == producer.ic) {
				// Falls back to the parent component as consumer. That cast throws a
				// ClassCastException if the parent is not an ImageConsumer.
				producer.addConsumer((ImageConsumer) producer.getParent());
			}
			
			// A failure here is only logged, and the loop still starts. Later problems then show
			// up as a non-positive return or an exception from getNextPresentationData.
			try {
				presProxy.startPresentationData();
			} catch (Exception e) {
				LOG.log(Level.FINE, e.getMessage(), e);
			}
			
			while (producer.isContinuePresentation()) {
				LOG.finest("\n\n");
				LOG.finest("=== " + Thread.currentThread().threadId() + " Get next device frame");
				
				try {
					
					// Both buffers are reused, so they must be emptied or this frame's bytes would
					// be appended to the last one's.
					fullDataBaos.reset();
					keyPresBaos.reset();
					returnType.setValue(-1);
					int iRet = presProxy.getNextPresentationData(fullDataBaos, keyPresBaos, returnType, 50);
					// A non-positive result means no data. The blank frame is shown, reconnection
					// is requested, and the loop waits 500 ms before trying again.
					if (iRet <= 0) {
						LOG.warning(Thread.currentThread().threadId() +
								" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: "+
								"failed to get presentation data, error code: " + iRet);
						markDisconnectedScreen(producer, disconnectedFrame);
						presProxy.attemptToReinstateConnectionForUser();
						
							if (ranMessage){
								int option = JOptionPane.showConfirmDialog(ScreenCaptureFrame.instance, 
		                        	    mResourceManager.lookupMessage("warning.screencapture.presentation.lostconnection.text"),
		                        	    mResourceManager.lookupMessage("warning.screencapture.presentation.lostconnection.title"), 
		                        	    JOptionPane.YES_NO_OPTION,
		                        	    JOptionPane.WARNING_MESSAGE);
								
								ranMessage = false;
							
								// YES stops the loop and sets lostConnection, so an LPException is
								// thrown after endPresentationData.
								if (option == JOptionPane.YES_OPTION){
									producer.setContinuePresentation(false);
									lostConnection = true;
								}
							}
						Thread.sleep(500);
					}
					else {
				
					// Key presses are handed off before the frame is decoded, so input keeps
					// flowing even if decoding fails.
					if (keyPresBaos.size() > 0) {
						dispatchKeyPress(keyPresBaos);
					}

					byte[] fullData = fullDataBaos.toByteArray();
					switch (returnType.getValue()) {
					
					case 51: {
						LOG.finest("=== " + Thread.currentThread().threadId() + " Received KEY_FRAME from device");
						// KEY_FRAME replaces the current frame completely with the RLE-decoded
						// data.
						byte[] keyFrame = producer.getRleCodec().decodeFromRLE(fullData, NSPIRE_WIDTH, NSPIRE_HEIGHT, 4);
						producer.setKeyFrame(keyFrame);
						break;
					}
	
					case 52: {
						LOG.finest("=== " + Thread.currentThread().threadId() + " Received DELTA_FRAME from device");
						byte[] currFrame = producer.getKeyFrame();
						if (null == currFrame) {
							LOG.warning(Thread.currentThread().threadId() +
									" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: missing key frame");
							// The presentation ends here, through endPresentationData and cleanup.
							producer.setContinuePresentation(false);
							// The loop condition is now false, so this skips drawing and leaves
							// the loop.
							continue;
						}
						// The delta changes currFrame in place; storing it again keeps the same
						// array as the key frame.
						ByteOperationsUtil.applyDelta(currFrame, fullData);
						producer.setKeyFrame(currFrame);
						break;
					}
					
					case 65: {
						LOG.finest("=== " + Thread.currentThread().threadId() + " Received COMPKEY_FRAME from device");
		
						// Colour devices use the decoder with 32-bit counts; other devices use
						// decodeFromRLE2.
						byte[] keyFrame = isColorDevice?producer.getRleCodec().decodeFromRLE2_32bit_count32bits(fullData, NSPIRE_WIDTH, NSPIRE_HEIGHT):producer.getRleCodec().decodeFromRLE2(fullData, NSPIRE_WIDTH, NSPIRE_HEIGHT);
						producer.setKeyFrame(keyFrame);
						break;
						
					}
	
					case 66: {
						LOG.finest("=== " + Thread.currentThread().threadId() + " Received COMDEL_FRAME from device");
						byte[] compFrame = isColorDevice?producer.getRleCodec().decodeFromRLE2_32bit_count32bits(fullData, NSPIRE_WIDTH, NSPIRE_HEIGHT):producer.getRleCodec().decodeFromRLE2(fullData, NSPIRE_WIDTH, NSPIRE_HEIGHT);
	
						// an empty delta frame decodes to null
						if (compFrame == null)
							compFrame = new byte[0];
	
						// without a key frame the delta becomes the new key frame
						byte[] keyFrame = producer.getKeyFrame();
	
						if (null == keyFrame) {	
							LOG.warning(Thread.currentThread().threadId() +
									" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: missing key frame");
							// The decoded delta is adopted as the whole frame, so later deltas
							// build on it.
							producer.setKeyFrame( compFrame );
							break;
						}
	
						ByteOperationsUtil.applyDelta2(keyFrame, compFrame);
						
						// reset the frame to keyframe
						producer.setKeyFrame(keyFrame);
						
						break;
					}
	
					// Nothing is decoded, but the existing key frame, if any, is still drawn
					// below.
					default: {
						LOG.warning(Thread.currentThread().threadId() +
								" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: "+
								"unknown frame type received: " + returnType.getValue());
					}
					
					}
					
					// a full 4-bit frame is used as is
					if (fullData.length == NSPIRE_WIDTH * NSPIRE_HEIGHT / 2){
						// Only the length decides this, whatever type was received. 320 * 240 / 2
						// = 38400 bytes is exactly one frame at two pixels per byte, so such data
						// is drawn raw.
						frame = fullData;
					}
					else{
						frame = producer.getKeyFrame();
					}
				 
					if (null == frame) {
						LOG.warning(Thread.currentThread().threadId() +
								" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: "+
								"failed to create image");
					} 
					else {
						
						// if we are recording then stream the frame to persistence
						if (producer.isRecording() && null != producer.getPresentDataMngr()) {
							// Frames are recorded in their packed form, before conversion to pixel
							// rows.
							producer.getPresentDataMngr().recieveData(frame,frame.length, -1);
						}
	
						if(isColorDevice == false) {
							byte left, right;
	
							// Row y starts at byte y * 160. Each byte gives two pixels, high
							// nibble first: byte 0xA3 is -93 as a signed byte, >> 4 gives -6, and
							// & 0xf turns that into 10, while 0xA3 & 0xf gives 3.
							for (int y = 0; y < NSPIRE_HEIGHT; y++) {
								int src = y * NSPIRE_WIDTH / 2;
								for (int x = 0; x < NSPIRE_WIDTH / 2; x++) {
									left = (byte)((frame[src] >> 4) & 0xf);
									right = (byte)(frame[src] & 0xf);
	
									// each byte holds two 4-bit pixels
									image[2 * x] = left;
									image[2 * x + 1] = right;
	
									src++;
								}
								producer.ic.setPixels(0, y, image.length, 1, NSPIRE, image, 0, image.length);
							}
						} else {
	
							//Flag to check if the index was out of bounds for the above for loops.
							boolean outOfBounds = false;
	
							for (int y = 0; y < NSPIRE_HEIGHT; y++) {
								for (int x = 0; x < NSPIRE_WIDTH; x++) {
	
									// Two bytes per pixel, low byte first. The shifts rebuild the
									// value (hi << 8) | lo: lo 0x34 and hi 0x12 give 0x1000 +
									// 0x220 + 0x14 = 0x1234.
									int rgbIndex = (y * NSPIRE_WIDTH * 2) + (x * 2);
									// Pixels past the end of a short frame are set to index 0, and
									// one warning is logged for the whole frame.
									if( rgbIndex+1 < frame.length )  {
										//Grab 2 bytes and pack them into 1 RGB value
										int rgb =  (((frame[rgbIndex + 1]) & 7) << 3 | (frame[rgbIndex]&0xe0) >> 5) << 5;
										rgb |= (frame[rgbIndex] & 0x1f) << 0;
										rgb |= (((frame[rgbIndex + 1]) & 0xf8) << 8);
									
										image16bit[x] = rgb;
									}
									else {
										 image16bit[x] = 0;
										 if( !outOfBounds )
											 outOfBounds = true;
									}
								}
								producer.ic.setPixels(0, y, image16bit.length, 1, NSPIRE_16BIT, image16bit, 0, image16bit.length);
							}
							
							if( outOfBounds ) {
								LOG.log( Level.WARNING, "Index out of bounds for rgb value when printing screen");
							}
						}
						LOG.finest("=== " + Thread.currentThread().threadId() +
								" PresentationImageProducer.getKeyFrame returned, "+
								"[" + addr + "] got full image");
						
						// Clears the flag that markDisconnectedScreen sets, once a real frame has
						// been drawn.
						producer.setCommError(false);
						producer.ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
						
						if( producer.getParent() !=  null ) {
							producer.getParent().repaint();
						}
					}
					
					
					// pause between frames
					Thread.sleep(50);
					}
				} 
				catch (InterruptedException ie){
					// The interrupt is only logged; the loop keeps running while
					// continuePresentation is true.
					LOG.log(Level.FINE, "InterruptedException", ie);
				}
				catch (NodeNotResponsiveException de) {

					// Unlike the non-positive-return case, this path neither asks the device to
					// reconnect nor sleeps before the next attempt.
					markDisconnectedScreen(producer, disconnectedFrame);
					
					if (ranMessage){
						int option = JOptionPane.showConfirmDialog(ScreenCaptureFrame.instance, 
                        	    mResourceManager.lookupMessage("warning.screencapture.presentation.lostconnection.text") + "[" + LPException.NODE_RESPONSIVE_CODE + "]",
                        	    mResourceManager.lookupMessage("warning.screencapture.presentation.lostconnection.title"), 
                        	    JOptionPane.YES_NO_OPTION,
                        	    JOptionPane.WARNING_MESSAGE);
						
						ranMessage = false;
					
						if (option == JOptionPane.YES_OPTION){
							producer.setContinuePresentation(false);
							lostConnection = true;
						}
					}
				}
				catch (Exception e) {
					// Any other error stops the loop, and its LPException wrapper is kept for
					// rethrowing after cleanup.
					LOG.severe(Thread.currentThread().threadId() +
							" PresentationImageProducer.NavstackScreenReader.readScreenNSpire: "+
							"[" + addr + "] failed to get screen image");
					LOG.log(Level.WARNING, e.getMessage(),e);
					// Any other failure ends the presentation; the exception propagates once the
					// device is cleaned up and the key dispatch thread stopped.
					producer.setContinuePresentation(false);
					failure = new LPException(e);
				}
				finally {
					if (decreaseCount){
						ScreenCaptureFrame.finishDownloadThread();
						decreaseCount = false;
					}
				}
			}
			
			// Runs after the loop on every path that reaches here, before the lostConnection
			// check.
			presProxy.endPresentationData();
			
			LOG.finest("=== " + Thread.currentThread().threadId() + " Finished presenting");
			
			// Throwing here skips the device cleanup, dispose and key-thread shutdown below.
			if (lostConnection)
				throw new LPException(LPException.NODE_RESPONSIVE_CODE);
			try{
				// A non-positive result means the device reset failed; this and any exception are
				// only logged, so disposal still happens.
				int cleanupReturn = producer.presProxy.clenup();
				if (cleanupReturn <= 0) {
					LOG.warning(Thread.currentThread().threadId() +
						" PresentationImageProducer.NavstackScreenReader.cleanup: "+
						"resetting device failed, error code: " + cleanupReturn);
				}
			}
			catch (NodeNotResponsiveException nnre) {
				LOG.warning(Thread.currentThread().threadId() +
					" DeviceNotResponsiveException during cleanup: "+ nnre.getMessage());
			} catch (Exception ex) {
				LOG.warning(Thread.currentThread().threadId() +
					" DeviceException during cleanup: "+ ex.getMessage());
			}
			
			producer.dispose();
			
			LOG.finest("=== " + Thread.currentThread().threadId() + " Stop key dispatch thread");
			// interrupt wakes the thread from wait(), whose InterruptedException breaks its loop;
			// stopRunning also ends the outer loop.
			if (null != keyDispatchThread){
				keyDispatchThread.interrupt();
				keyDispatchThread.stopRunning();
				keyDispatchThread = null;
			}
			// Rethrown after cleanup, so it leaves run() past the finally block and reaches the
			// uncaught-exception handler.
			if (null != failure)
				throw failure;
		}
	
		
		/**
		 * Draws the blank frame over the whole screen, with a scan size of one row, and always
		 * through the 4-bit model. If there is no consumer, only the repaint happens.
		 */
		private void markDisconnectedScreen(PresentationImageProducer producer, byte[] disconnectedFrame){
			if (null != producer.ic){
				producer.ic.setPixels(0, 0, NSPIRE_WIDTH,NSPIRE_HEIGHT, NSPIRE, disconnectedFrame, 0, NSPIRE_WIDTH);
				
				producer.setCommError(true);
				producer.ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			}
			
			// update the preview panel with the blank frame
			if( producer.getParent() !=  null ) {
				producer.getParent().repaint();
			}
		}
		
		
		/**
		 * Starts the dispatch thread on first use. It then splits the text on '-': "A-B-C" gives
		 * A, B and C, "A--B" gives A, an empty key and B, and a trailing '-' adds nothing.
		 */
		private void dispatchKeyPress(ByteArrayOutputStream baos) {
			LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationImageProducer.NavstackScreenReader.dispatchKeyPress()");

			if (null == keyDispatchThread) {
				keyDispatchThread = new DispatchKeyPressThread(handler);
				keyDispatchThread.start();
			}
			
			String keyStr = new String(baos.toByteArray());

			LOG.fine("Key data: " + keyStr);
			int fromIdx = 0;
			while (fromIdx < keyStr.length()) {
				int i = keyStr.indexOf('-', fromIdx);
				if (-1 == i) {
					keyStr = keyStr.substring(fromIdx);
					LOG.fine("Key     : " + keyStr);
					keyDispatchThread.addKey(new Key(keyStr));
					return;
				}
				String key = keyStr.substring(fromIdx, i);
				LOG.fine("Key     : " + key);
				keyDispatchThread.addKey(new Key(key));
				fromIdx = i + 1;
			}
		}
		
		/**
		 * finished runs in the finally block, so it is reached whether the read loop returns
		 * normally, is interrupted or throws.
		 */
		@Override
		public void run() {
			LOG.fine("=== " + Thread.currentThread().threadId() + " PresentationImageProducer.NavstackScreenReader.run()");

				try {
			
						readScreenNSpire();

						LOG.fine("=== " + Thread.currentThread().threadId() +
								" PresentationImageProducer.NavstackScreenReader ended normally");
				
				} catch (InterruptedException e1) {
					LOG.fine("=== " + Thread.currentThread().threadId() +
							" PresentationImageProducer.NavstackScreenReader interrupted");
				} finally {
					finished("PresentationImageProducer.NavstackScreenReader");
				}
		}
		
		
		/**
		 * A non-static inner class, so it reads the enclosing reader's producer to reach the
		 * current key-press handler.
		 */
		final class DispatchKeyPressThread extends Thread {
			
			private final static char DELIM = '-';
			
			private final ConcurrentLinkedQueue<Key> keyQueue = new ConcurrentLinkedQueue<Key>();
			private boolean keepRunning = true;
			
			public DispatchKeyPressThread(final Thread.UncaughtExceptionHandler handler) {
				super();
				setUncaughtExceptionHandler(handler);
				setUniqueName();
			}

			
			/**
			 * Synchronized because notify needs the monitor. addKey also waits until the run loop
			 * is inside wait(), so a key cannot slip in between draining the queue and waiting.
			 */
			public synchronized void addKey(Key key) {
				try {
					keyQueue.add(key);
					this.notify();
				} catch (Exception e) {
					LOG.severe(Thread.currentThread().threadId() +
							" DispatchKeyPressThread.addKey: failed to add key to queue");
				}
			}

			public void stopRunning() {
				keepRunning = false;
			}
			
			/**
			 * The result is the simple class name followed by '-' and the thread id.
			 */
			private void setUniqueName() {
                
				final String baseName = this.getClass().getSimpleName();
                if ( baseName == null || baseName.length() == 0 ) {
                    return;
                }
                
                final StringBuffer buffer = new StringBuffer(50);
                buffer.append( baseName );
                
                buffer.append( DELIM );
                buffer.append( this.threadId() );
                
                this.setName( buffer.toString() );
            }

			@Override
			public void run() {
				LOG.finest("=== " + Thread.currentThread().threadId() + " Started " + this.getName());
				
				while (keepRunning) {
					synchronized (this) {
						try {
							// Drains the queue only while a key-press handler exists; otherwise
							// keys stay queued until the next wake-up.
							while ((false == keyQueue.isEmpty()) && (null != producer) && (null != producer.getKeyPressHandler()))  {
								Key key = keyQueue.poll(); // retrieves and removes the head of this queue, or returns null if this queue is empty
								if (null == key) {
									break;
								}
								
								producer.getKeyPressHandler().setPressedKey(key);
							}
							
							this.wait(); // come back when notified
						} catch (Exception e) {
							break;
						}
					}
				}
				
				LOG.finest("=== " + Thread.currentThread().threadId() + " Stopped " + this.getName());
			}
			
		}
	}


	/**
	 * A SocketException subtype that carries only a message.
	 */
	public static class InvalidTransportException  extends SocketException{
		private static final long serialVersionUID = 1L;

		public InvalidTransportException(String s) {
			super(s);
		}
		
	}
	
	/**
	 * A SocketException subtype that carries only a message.
	 */
	public static class DbusException extends SocketException{

		private static final long serialVersionUID = 1L;		
		
		public DbusException(String s) {
			super(s);
		}
	}
}
