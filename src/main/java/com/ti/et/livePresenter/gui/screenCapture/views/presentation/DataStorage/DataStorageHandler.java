/*
 * Buffers captured presentation frames in an in-memory queue, moves them to a serialized temp file
 * when the queue grows too full, and serves them back as byte arrays. Each add goes through
 * CircularQueue.addItem, which asks PresentationDataStoragePolicy.update whether the queue has
 * reached its threshold; if it has, writeToFile drains that many items into the file. When a
 * removal finds the queue empty while nDumpDataCount shows frames still on disk, readFromFile
 * refills the queue from the same input stream. The temp file, its open streams and the frame
 * counters are state shared by all these calls, and after dispose the queue is gone, so the
 * handler cannot be used again.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import com.ti.eps.nav.host.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DataStorageHandler
{
	private static final Logger LOG = Logger.getLogger(DataStorageHandler.class.getName());

	/**
	 * Name of the temp file inside oFileDir; writeToFile and both readers build the same File from
	 * it, so they all read and write one file.
	 */
	private final static String FILENAME = "presentationdata.txt";
	private File oFileDir = null;
	private File aviFile = null;
	private FileInputStream fileIS = null;
	private ObjectInputStream objIS = null;
	private FileOutputStream fileOS = null;
	private ObjectOutputStream objOS = null;
	/**
	 * Frame most recently handed out by the getters; getDataAsByte keeps returning it until its
	 * repeat count runs out.
	 */
	private PresentationData oLastSendedData;
	private CircularQueue oStorageQueue;
	/**
	 * Frames written to the temp file and not yet read back: writeToFile raises it, readFromFile
	 * and getDataAsByteEx lower it, and removeItem refills from the file only while it is
	 * positive.
	 */
	private int nDumpDataCount;
	/**
	 * Frames accepted by addData, lowered by every getDataAsByte call and by each frame
	 * getDataAsByteEx returns; closeAllStreams sets it back to 0.
	 */
	private int nTotalFrames;
	/**
	 * Capacity given to the queue; the policy scales it by its threshold, so 100 gives a spill at
	 * 70 items.
	 */
	private int nMaxQueueSize;

	private PresentationDataStoragePolicy oStoragePolicy;
	private static final int DEF_MAX_QUEUE_SIZE = 100;

	public DataStorageHandler()
	{
		this(DEF_MAX_QUEUE_SIZE);
	}

	public DataStorageHandler(int nQueueSize)
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler(), nQueueSize: " + nQueueSize);
        
		nMaxQueueSize = nQueueSize;
		nDumpDataCount = 0;
		nTotalFrames = 0;
		oLastSendedData = null;

		// The queue is built before createFile because createFile starts with cleanup, which
		// empties the queue's list.
		oStorageQueue = new CircularQueue(nMaxQueueSize);
		// The policy keeps this handler so it can read queue sizes and call writeToFile.
		oStoragePolicy = new PresentationDataStoragePolicy(this);
		createFile();
		
	}

	/**
	 * Runs cleanup, then makes the PresentationData folder under the temp folder; a later call
	 * returns early because oFileDir is already set, and a folder that cannot be made or written
	 * only logs a warning while oFileDir stays set.
	 */
	private void createFile()
	{
		LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.createFile()");
		
		cleanup();
		if (oFileDir != null) return;

		String strFilePath =  FileUtils.getNspireTempFolder().getAbsolutePath() + "\\PresentationData";
		oFileDir = new File(strFilePath);
		if (!oFileDir.exists())
			oFileDir.mkdir();
		if((oFileDir == null) || (!oFileDir.exists()) || (!oFileDir.canWrite()))
			LOG.warning("=== " + Thread.currentThread().threadId() + " Error stack temperary dir not created.");
		
		else
		    LOG.finest("=== " + Thread.currentThread().threadId() + " created :" + oFileDir + " to use as a temp dir for presentationdatastorage");
	}
	
    /**
     * Closes the file streams and empties the queue's list; a close error is logged, and the
     * finally block still clears both file stream fields so the next read or write opens new ones.
     */
    public void cleanup()
    {
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.cleanup()");
        
        try
        {
            if (fileIS != null)
                fileIS.close();
            if (fileOS != null)
                fileOS.close();
            
            oStorageQueue.lstQueue.removeAll(oStorageQueue.lstQueue);            
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, e.getMessage(), e);
        }
        finally {
            fileIS = null;
            fileOS = null;
        }      
    }

    /**
     * Deletes the temp file if present and forgets it, so the next writeToFile or readFromFile
     * creates a new File; a failed delete is only logged.
     */
    public void deleteTempFile()
    {
        if (aviFile != null && aviFile.exists())
        {
            LOG.finest("=== " + Thread.currentThread().threadId() + " Delete existing AVI temp file: " + aviFile.getAbsolutePath());

            boolean deleted = aviFile.delete();
            
            LOG.finest("=== " + Thread.currentThread().threadId() + " Delete " + (deleted ? "succeeded" : "failed"));
            
            aviFile = null;
        }
    }
	
	/**
	 * Refills the empty queue with up to nObjCount frames read in order from the temp file,
	 * stopping early once nDumpDataCount reaches 0; a non-empty queue or a negative count only
	 * logs a warning. The input stream is opened once and kept, so each call continues where the
	 * last read, including reads by getDataAsByteEx, stopped.
	 */
	private void readFromFile(int nObjCount)
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.readFromFile(): " + nObjCount);
        
		if (!oStorageQueue.isQueueEmpty()  || nObjCount < 0)
		    LOG.warning("=== " + Thread.currentThread().threadId() + " Queue is not empty as expected");
	
		else
		{
			try
			{
                if (aviFile == null)
                {
                    aviFile = new File(oFileDir, FILENAME);
                    
                    LOG.finest("=== " + Thread.currentThread().threadId() + " Created AVI temp file: " + aviFile.getAbsolutePath());
                }    
			    
				if (fileIS == null)
				{
					fileIS = new FileInputStream(aviFile);
					objIS = new ObjectInputStream(fileIS);
				}

				PresentationData oData = null;
				// Each frame goes through addItem, which runs the policy check; removeItem asks
				// for maxFillQueueCount, 69 with the defaults, one short of the 70 that would
				// spill again. A null read uses up a loop step without lowering nDumpDataCount.
				for (int nIndex = 0; nIndex < nObjCount && nDumpDataCount > 0; nIndex++)
				{
					oData = (PresentationData)objIS.readObject();
					if (oData != null)
					{
						oStorageQueue.addItem(oData);
						nDumpDataCount--;
						
						oData = null;
					}	
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				// A failed read or cast ends the refill; frames already read stay queued and
				// counted.
				LOG.severe("=== " + Thread.currentThread().threadId() + " Error " + cnfe.toString());
				LOG.log(Level.WARNING, cnfe.getMessage(), cnfe);
			}
			catch (IOException ioe)
			{
				LOG.severe("=== " + Thread.currentThread().threadId() + " Error " + ioe.toString());
				LOG.log(Level.WARNING, ioe.getMessage(), ioe);
			}
			catch (IndexOutOfBoundsException ioobe)
			{
				LOG.severe("=== " + Thread.currentThread().threadId() + " Error " + ioobe.toString());
				LOG.log(Level.WARNING, ioobe.getMessage(), ioobe);
			}
		}
	}

	/**
	 * Moves nObjCount frames from the front of the queue into the temp file. The output stream is
	 * opened once and kept, so successive batches follow one another in one serialization stream
	 * that the readers consume in order; after closeAllStreams clears it, the next open truncates
	 * the file.
	 */
	public void writeToFile(int nObjCount)
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.writeToFile(): " + nObjCount);

		try
		{
		    if (oFileDir == null)
		        createFile();

		    if (aviFile == null)
		    {
                aviFile = new File(oFileDir, FILENAME);
                
                LOG.finest("=== " + Thread.currentThread().threadId() + " Created AVI temp file: " + aviFile.getAbsolutePath());
		    }
		    
			if (fileOS == null)
			{
				fileOS = new FileOutputStream(aviFile);
				objOS = new ObjectOutputStream(fileOS);
			}

			PresentationData oData = null;
			// Items come from removeItem(true); an empty queue gives null, which is logged and not
			// counted.
			for (int nIndex = 0; nIndex < nObjCount; nIndex++)
			{
				oData = oStorageQueue.removeItem(true);
				if (oData == null)
				    LOG.warning("=== " + Thread.currentThread().threadId() + " PresentationData data reference is null");
				
				else
				{
				    LOG.finest("=== " + Thread.currentThread().threadId() + " Write data to AVI temp file");
				    
					objOS.writeObject(oData);
					
					nDumpDataCount++;
					oData = null;
				}
			}
			
			LOG.finest("=== " + Thread.currentThread().threadId() + " Reset to AVI temp file");
			// reset clears the stream's table of objects already written, so later batches write
			// each frame in full rather than as a back-reference, and the stream stops holding the
			// written frames.
			objOS.reset();
		}
		catch (IOException ioe)
		{
		    LOG.severe("=== " + Thread.currentThread().threadId() + " Error " + ioe.toString());
		    LOG.log(Level.WARNING, ioe.getMessage(), ioe);
		}
	}

	/**
	 * The input and output pairs are closed in separate try blocks, so a failure closing one pair
	 * still lets the other close; all four fields are then cleared so later reads and writes
	 * reopen the file.
	 */
	public void closeAllStreams()
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.closeAllStreams()");
        
		try
		{
			if (objIS != null) objIS.close();
			if (fileIS != null) fileIS.close();
		}
		catch (IOException e)
		{
		    LOG.warning("=== " + Thread.currentThread().threadId() + " error: " + e.toString());
		}

		try
		{
			if (objOS != null) objOS.close();
			if (fileOS != null) fileOS.close();
		}
		catch (IOException e)
		{
		    LOG.warning("=== " + Thread.currentThread().threadId() + " error: " + e.toString());
            LOG.log(Level.WARNING, e.getMessage(), e);
		}

		nTotalFrames = 0;
		objIS = null;
		fileIS = null;
		objOS = null;
		fileOS = null;
	}

	public synchronized void addData(PresentationData oData)
	{
		// The frame count rises only for accepted items; a full queue or a null frame is dropped.
		// Adds and takes share this handler's lock, so concurrent ones lose no count.
		if (oStorageQueue.addItem(oData))
			nTotalFrames++;
	}

	public int currentQueueSize()
	{
		return oStorageQueue.getItemCount();
	}

	public int getMaxQueueSize()
	{
		return nMaxQueueSize;
	}
	/**
	 * This is the handler's frame count, not the queue's item count, so it includes frames moved
	 * to the file.
	 */
	public int getSize()
	{
		return nTotalFrames;
	}

    /**
     * Returns a frame's bytes and repeats the current frame until its repeat count is spent. With
     * no current frame it takes the next item; otherwise it lowers the repeat count, returns the
     * same bytes, and loads the next item once the count is 0. For example, a frame with repeat
     * count 2 is returned on three calls in a row: when taken, then at counts 1 and 0.
     * nTotalFrames drops on every call, even one that finds no item and returns null.
     */
    public synchronized byte[] getDataAsByte()
    {
        byte[] arrBuf = null;
        if (oLastSendedData == null) 
        {
            oLastSendedData = (PresentationData)oStorageQueue.getFirstItem();
            nTotalFrames--;

            if (oLastSendedData != null)
                arrBuf = oLastSendedData.getData();
        }
        else 
        {
            if (oLastSendedData.getRepeatCount() > 0)
                oLastSendedData.decrementRepeatCount();

            arrBuf = oLastSendedData.getData();

             if(oLastSendedData.getRepeatCount() == 0)
                oLastSendedData = (PresentationData)oStorageQueue.getNextItem();

            nTotalFrames--;
        }
        
        return arrBuf;
    }
    
    /**
     * Returns frames without repeats. A failed file read, such as reaching the end of the file, is
     * logged at FINE and falls through to the queue; any other error returns null.
     */
    public synchronized byte[] getDataAsByteEx()
    {
        try
        {
            // Frames still in the temp file are served before the in-memory queue; a file that
            // this handler did not write, such as one left by a run that ended early, is not read.
            if (aviFile != null && aviFile.exists())
            {
                // This input stream is shared with readFromFile, so both take frames from the same
                // position in the file.
                if (fileIS == null)
                {
                    fileIS = new FileInputStream (aviFile);
                    objIS = new ObjectInputStream (fileIS);
                }
                
                PresentationData data = null;
                try
                {
                    data = (PresentationData)objIS.readObject();
                }
                catch (Exception e)
                {
                    LOG.log(Level.FINE, e.getMessage(), e);
                }
                 
                if (data != null)
                {
                    nTotalFrames--;
                    nDumpDataCount--;
                    
                    return data.getData();
                }
           }
            
            if (oStorageQueue.isQueueEmpty())
            {
                LOG.warning("=== " + Thread.currentThread().threadId() + " CircularQueue oStorageQueue is empty");
            
                return null;
            }
            
            // getFirstItem and getNextItem both run removeItem(false), so either branch takes the
            // queue's front item and repeat counts are never used here.
            if (oLastSendedData == null)
            {
                oLastSendedData = (PresentationData)oStorageQueue.getFirstItem();
                nTotalFrames--;
                
                return oLastSendedData.getData();
            }
            
            oLastSendedData = (PresentationData)oStorageQueue.getNextItem();
            nTotalFrames--;
            
            return oLastSendedData.getData();
                                   
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, e.getMessage(), e);
            
            return null;
        }
    }
	
    /**
     * Streams are closed first so the temp file is not held open when it is deleted; the queue and
     * policy are released before that deletion.
     */
    public void dispose()
    {
        LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.dispose()");
        
        closeAllStreams();
        
        if (oStorageQueue != null)
            oStorageQueue.dispose();
        if (oStoragePolicy != null)
            oStoragePolicy.dispose();
       
        deleteTempFile();
        
        oLastSendedData = null;
        oStorageQueue = null;
        oStoragePolicy = null;
        oFileDir = null;
    }
    
	/**
	 * An inner, non-static class, so it uses the handler's nDumpDataCount, oStoragePolicy and
	 * readFromFile. nCount is the item count; items sit in a synchronized list and are always
	 * taken from position 0, so list order is queue order.
	 */
	class CircularQueue
	{
		/**
		 * Advanced on each removal, modulo the threshold size on writes and modulo nLength
		 * otherwise; removeItem takes items from position 0 whatever its value.
		 */
		private int nHead;
		private int nCount;
		private final int nLength;
		private List<PresentationData> lstQueue;

	    /**
	     * A reentrant lock is needed because addItem, while holding it, calls the policy, which
	     * can call writeToFile and so removeItem on the same thread.
	     */
	    private final Lock lock = new ReentrantLock();

		
		public CircularQueue(final int nLength)
		{
		    LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue(), length: " + nLength);
		    
			this.nLength = nLength;
			nCount = 0;
			nHead = 0;
			lstQueue = Collections.synchronizedList(new ArrayList<PresentationData>(nLength));
		}

		/**
		 * Returns false for a full queue or a null frame; otherwise it inserts the frame and runs
		 * the policy check, which may move a batch to the file before this call returns.
		 */
		public boolean addItem(PresentationData oData)
		{
			boolean bStatus = false;
		
			try
			{
	            // Removals take this same lock, so nCount and nHead change under it alone.
	            lock.lock();

			    LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue.addItem()");
			    
	            if (isQueueFull())
	                LOG.severe("=== " + Thread.currentThread().threadId() + " Queue is full");
	            
	            else if (oData == null)
	                LOG.severe("=== " + Thread.currentThread().threadId() + " PresentationData obj is null");
	            
			    else
			    {
                    int nIndex = getAddedHeadIndex();
        
                    LOG.finest("=== " + Thread.currentThread().threadId() + " Add data at index: " + nIndex);
                    
			        lstQueue.add(nIndex, oData);
                    
                    // Reaching the threshold empties the queue within this same add: with capacity
                    // 100, the 70th add writes all 70 items to the file.
                    oStoragePolicy.update();
                    
                    bStatus = true;
			    }
			
			}
			finally
			{
	            lock.unlock();
			}


			return bStatus;
		}

		/**
		 * Takes the front item, first refilling an empty queue from the temp file while frames
		 * remain there; it returns null when nothing is available. bWrite only chooses the modulus
		 * used to advance nHead.
		 */
		public PresentationData removeItem(boolean bWrite)
		{
            LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue.removeItem(): " + bWrite);
            
			PresentationData oData = null;
			
			try
			{
			    lock.lock();

			    if (isQueueEmpty())
			    {
			        if (nDumpDataCount > 0)
			            readFromFile(oStoragePolicy.maxFillQueueCount());
			        
			        else
			            LOG.severe("=== " + Thread.currentThread().threadId() + " Queue is empty.");
			    }
			    
			    // A queue just refilled from the file serves its first item in this same call.
			    if (!isQueueEmpty())
			    {
			        // nCount drops here; the item itself is taken from list position 0, and an
			        // empty list gives null rather than an exception.
			        getRemovedTailIndex(bWrite);
			        
			        if (!lstQueue.isEmpty())
			            oData = lstQueue.remove(0);
			    }
			}
			finally
			{
			    lock.unlock();
			}
			
			return oData;
		}

		private int getAddedHeadIndex()
		{
            LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue.getAddedHeadIndex()");
            LOG.finest("=== " + Thread.currentThread().threadId() + " nHead:              " + nHead);
            LOG.finest("=== " + Thread.currentThread().threadId() + " nCount:             " + nCount);
            LOG.finest("=== " + Thread.currentThread().threadId() + " nLength:            " + nLength);
            LOG.finest("=== " + Thread.currentThread().threadId() + " DEFAULT_THRESHHOLD: " + PresentationDataStoragePolicy.DEFAULT_THRESHHOLD);
            
            // Items are taken from the list's start, so a new one goes after the nCount queued;
            // the spill at 70 items keeps nCount below 70, e.g. 68 with nLength 100 gives 68.
            int nIndex = nCount % (int)(nLength * PresentationDataStoragePolicy.DEFAULT_THRESHHOLD);
			nCount++;

			return nIndex;
		}

		/**
		 * Lowers nCount, advances nHead and returns its old value; for example, a write moves
		 * nHead from 69 to 0 (modulus 70 for capacity 100), and a read moves it from 99 to 0.
		 */
		private int getRemovedTailIndex(boolean bWrite)
		{
            LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue.getRemovedTailIndex(), bWrite: " + bWrite);
            LOG.finest("=== " + Thread.currentThread().threadId() + " nHead: " + nHead);
            
            int nTail = nHead;
            nCount--;
            if (bWrite)
                nHead = (nHead + 1) % ((int)(nLength * PresentationDataStoragePolicy.DEFAULT_THRESHHOLD));
                
            else
            {
                LOG.finest("=== " + Thread.currentThread().threadId() + " Before - nHead: " + nHead + ", nLength: " + nLength);

                nHead = (nHead + 1) % nLength;

                LOG.finest("=== " + Thread.currentThread().threadId() + " After - nHead: " + nHead);
            }

			return  nTail;
		}

		/**
		 * Both accessors run removeItem(false), so first and next differ only in name.
		 */
		public Object getFirstItem()
		{
			return removeItem(false);
		}

		public Object getNextItem()
		{
			return removeItem(false);
		}

        public boolean isQueueFull()
		{
			boolean bStatus = false;

			if (nCount == nLength) bStatus = true;

			return bStatus;
		}

		public boolean isQueueEmpty()
		{
			boolean bStatus = false;

			if (nCount == 0) bStatus = true;

			return bStatus;
		}

		public int getItemCount()
		{
			return nCount; 
		}

		/**
		 * After this, lstQueue is null, so any later add or remove on this queue fails.
		 */
		public void dispose()
		{
            LOG.finest("=== " + Thread.currentThread().threadId() + " DataStorageHandler.CircularQueue.dispose()");
            
			if (lstQueue != null)
			    lstQueue.clear();
			lstQueue = null;
		}
	}

}
