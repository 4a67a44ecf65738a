/*
 * Receives raw frames, numbers them and hands each one to a DataStorageHandler on its own thread,
 * then lets callers read frames back, count them and drain them. It also owns a hidden window
 * whose label shows memory totals from PresentationStorageConfig on request. Frame numbering
 * restarts at 0 once reading begins, and dispose drains the remaining frames before it releases
 * the handler and the window.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import com.ti.eps.nav.host.MessageUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PresentationDataManager
{
	private PresentationStorageConfig config;
	private DataStorageHandler storageHandler;

	private JFrame display;
	private JLabel label;
	private final static int NSPIRE_WIDTH = 320;
	private final static int NSPIRE_HEIGHT = 240;
	/**
	 * The frame size defaults to the 320 by 240 constants and is only stored and returned here.
	 */
	private int imageWidth = NSPIRE_WIDTH;
	private int imageHeight = NSPIRE_HEIGHT;
	/**
	 * Only stored and returned here; it is 0 until set.
	 */
	private int compressionType;
	
	/**
	 * Number given to the next received frame; each recieveData raises it and each read resets it
	 * to 0.
	 */
	private int index;
	
	public static final int KB = 1024;
	private static final Logger LOG = Logger.getLogger(PresentationDataManager.class.getName());

	public PresentationDataManager()
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationDataManager()");
		config = new PresentationStorageConfig();
		storageHandler = new DataStorageHandler();
		// The window starts hidden; showStatus makes it visible, and closing it only hides it.
		display = new JFrame(this.toString());
		
		label = new JLabel("", SwingConstants.CENTER);

		display.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		display.add(label);
		
		index = 0;
	}


	/**
	 * Each call starts a new thread to store the frame; the frame is copied and numbered in this
	 * synchronized call, before the caller changes it or another call takes the same index.
	 */
	public synchronized void recieveData(final byte[] data, final int iLength, int reserved)
	{
		final PresentationData oData = new PresentationData(data,iLength, index++);
		// Frames are stored on separate threads, so their order in the queue follows thread
		// scheduling and may differ from their index order.
		new Thread(new Runnable()
		{
			public void run()
			{
				if (storageHandler == null) 
				    LOG.log(Level.SEVERE, "storage handler is null while receiving data");
				
				else
				{
					storageHandler.addData(oData);
				}
			}

		}).start();
	}

	/**
	 * Returns -1 when the handler is gone; otherwise it returns the handler's count of frames not
	 * yet read.
	 */
	public int getFrames()
	{
		int value = -1;
		if (storageHandler == null) 
		    LOG.log(Level.SEVERE, "storage handler is null while sending data");
		
		else 
		    value = storageHandler.getSize();
		
		return value;
	}

	/**
	 * The first read after frames arrive restarts numbering at 0; frames come from getDataAsByte,
	 * which repeats each frame according to its repeat count.
	 */
	public byte[] getFrameData()
	{
		if (index > 0) index = 0;
		return storageHandler.getDataAsByte();
	}
	
    /**
     * The same reset, but frames come from getDataAsByteEx, which serves file frames first and
     * ignores repeat counts.
     */
    public byte[] getFrameDataEx()
    {
        if (index > 0) index = 0;
        return storageHandler.getDataAsByteEx();
    }

	public void closeStreams()
	{
		if (storageHandler != null) storageHandler.closeAllStreams();
	}
	
	public void showStatus()
	{
		// The frame is shown, then packed around the label once its text is set.
		display.setVisible(true);

		label.setText(MessageUtils.formatMessage("presentation.datamanager.status",
				(Object[]) new String[] { getKB(config.getTotalMemoryAvailable()), getKB(config.getFreeMemoryAvailable()) }));
		display.pack();
	}
	
	/**
	 * Gives whole kilobytes by integer division, so 2560 bytes gives "2 KB".
	 */
	private String getKB(long value)
	{
		return (value / KB) + " KB";
	}
	
	@Override
	public String toString()
	{
		return "PresentationDataManager";
	}

	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(int imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(int imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public int getCompressionType()
	{
		return compressionType;
	}

    /**
     * Drains by calling getFrameData once per counted frame, and each call lowers the handler's
     * count by one, so a count of 5 takes five calls; a count of 0 or -1 does nothing.
     */
    public void removeAllFrames()
    {
        LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationDataManager.removeAllFrames()");

        int framesCount = getFrames();
        
        LOG.finest("=== " + Thread.currentThread().threadId() + " framesCount: " + framesCount);
        
        if (framesCount > 0)
        {
            for (int i = 0; i < framesCount; i++)
                getFrameData();
        }
    }
	
	public void setCompressionType(int compressionType)
	{
		this.compressionType = compressionType;
	}

    /**
     * Frames are drained before the handler is cleaned up and disposed, and every reference is
     * cleared, so this manager cannot be used afterwards.
     */
    public void dispose()
    {
        LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationDataManager.dispose()");
        
        removeAllFrames();
        
        if (storageHandler != null)
        {     
            storageHandler.cleanup();
            storageHandler.dispose();
        }
        
        if (display != null)
            display.dispose();

        config = null;
        storageHandler = null;
        display = null;
        label = null;
    }
    
}
