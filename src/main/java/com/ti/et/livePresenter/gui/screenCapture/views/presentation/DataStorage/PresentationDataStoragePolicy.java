/*
 * Decides when the handler's queue should move frames to its temp file and how many frames a
 * refill may read back. update runs after each accepted add, and once the queue holds threshold ×
 * capacity items it has the handler write capacity × 0.7 of them out.
 */
package com.ti.et.livePresenter.gui.screenCapture.views.presentation.DataStorage;

import java.util.logging.Logger;

public final class PresentationDataStoragePolicy
{
	public static final float DEFAULT_THRESHHOLD = 0.7f;
	public static final float DEFAULT_DUMP_THRESHHOLD = 0.7f;
	private DataStorageHandler storageHandler;

	/**
	 * A threshold above 0.7 is lowered to 0.7.
	 */
	private float nThreshHold;
	private int nDumpObjectCount;
    /**
     * Uses the handler's logger name, so policy messages appear together with the handler's.
     */
    private static final Logger LOG = Logger.getLogger(DataStorageHandler.class.getName());

	public PresentationDataStoragePolicy(DataStorageHandler storageHandler)
	{
		this(storageHandler, DEFAULT_THRESHHOLD);
	}

	public PresentationDataStoragePolicy(DataStorageHandler storageHandler, float nThreshHold)
	{
		if (nThreshHold > DEFAULT_THRESHHOLD) 
		    this.nThreshHold = DEFAULT_THRESHHOLD;
		
		else 
		    this.nThreshHold = nThreshHold;

		nDumpObjectCount = 0;
		this.storageHandler = storageHandler;
	}

	/**
	 * With capacity 100 and threshold 0.7, this is true once 70 or more items are queued, and it
	 * sets the batch to 70; a capacity of 0 or less never triggers a write.
	 */
	public boolean canDump()
	{
		boolean bStatus = false;
		int nMaxQueueSize = storageHandler.getMaxQueueSize();
		int nSize = (int)(nMaxQueueSize * nThreshHold);
		if (nMaxQueueSize > 0)
			if (nSize <= storageHandler.currentQueueSize() )
		{
			nDumpObjectCount = (int)(nMaxQueueSize * DEFAULT_DUMP_THRESHHOLD);
			bStatus = true;
		}	
		return bStatus;
	}

	public int maxFillQueueCount()
	{
		// One below the spill size, 69 for capacity 100, so a refill through addItem stops before
		// it triggers another spill.
		return (int)(storageHandler.getMaxQueueSize() * nThreshHold) - 1;
	}

	public void update()
	{
        LOG.finest("=== " + Thread.currentThread().threadId() + " PresentationDataStoragePolicy.update()");

		if (canDump()) storageHandler.writeToFile(nDumpObjectCount);
	}

	public void dispose()
	{
		storageHandler = null;
	}
}
