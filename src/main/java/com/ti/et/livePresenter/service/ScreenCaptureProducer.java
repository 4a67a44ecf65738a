/*
 * Fetches one screen image from a node through the comm proxy on a background thread and hands it
 * to a CapturedScreen on the Swing event thread. startProduction builds a NavstackScreenReader
 * that shares the producer's node ID, exception handler and CapturedScreen, then starts it. The
 * reader's run calls readScreenNSpire once and then reports finished. Both dispose methods flush
 * the screen's last good and current images and drop their references, so later work on either
 * object finds no screen.
 */
package com.ti.et.livePresenter.service;

import com.ti.eps.nav.integration.NavCompLocator;
import com.ti.et.education.commproxy.ICommproxyNodeScreen;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;
import com.ti.et.livePresenter.LivePresenterApplication;
import com.ti.et.livePresenter.gui.screenCapture.CapturedScreen;
import com.ti.et.livePresenter.gui.screenCapture.ScreenCaptureThread;

import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class ScreenCaptureProducer
{
  private static final Logger LOG = Logger.getLogger( ScreenCaptureProducer.class.getName() );
  private INodeID nodeID;
  private NavstackScreenReader thread;
  /**
   * Stays null when the three-argument constructor is not used; the reader passes it to
   * setUncaughtExceptionHandler.
   */
  private Thread.UncaughtExceptionHandler handler = null;
  private CapturedScreen capturedScreen;

  public ScreenCaptureProducer( INodeID aNodeID, final CapturedScreen screen )
  {
    this( aNodeID, null, screen );
  }

  public ScreenCaptureProducer( INodeID aNodeID, Thread.UncaughtExceptionHandler aHandler, final CapturedScreen screen )
  {
    LOG.fine( "=== " + Thread.currentThread().threadId() + " ScreenCaptureProducer()" );
    LOG.fine( "=== " + Thread.currentThread().threadId() + " addr: " + aNodeID );

    nodeID = aNodeID;

    handler = aHandler;

    capturedScreen = screen;

    LOG.finest( "=== " + Thread.currentThread().threadId() + " [" + aNodeID + "] new screen producer created" );
  }

  /**
   * Attempt to start the screen data production process.
   */
  public synchronized void startProduction()
  {
    LOG.fine( "=== " + Thread.currentThread().threadId() + " ScreenCaptureProducer.startProduction()" );

    // Each call builds a new reader and replaces the field, so dispose reaches only the most
    // recently started reader.
    thread = new NavstackScreenReader( this, nodeID, true, handler, capturedScreen );

    thread.setPriority( Thread.NORM_PRIORITY + 1 );

    // The name given here matches the one the reader passes to finished at the end of run.
    thread.start( "ScreenCaptureProducer.NavstackScreenReader" );
  }

  public void dispose()
  {
    LOG.fine( "=== " + Thread.currentThread().threadId() + " ScreenCaptureProducer.dispose()" );

    // dispose may run before startProduction, when no reader exists yet.
    if( thread != null )
    {
      thread.dispose();
    }

    thread = null;

    if( null != capturedScreen )
    {
      if( null != capturedScreen.getLastGoodImage() )
        capturedScreen.getLastGoodImage().flush();
      if( null != capturedScreen.getScreenImage() )
        capturedScreen.getScreenImage().flush();
      capturedScreen = null;
    }
  }

  /**
   * The screen data producer thread.
   */
  private static final class NavstackScreenReader extends ScreenCaptureThread
  {
    private ScreenCaptureProducer producer;
    private INodeID nodeID;
    private CapturedScreen capturedScreen;
    /**
     * Written on the reader thread, then read and cleared inside the runnable posted to the event
     * thread.
     */
    private ICommproxyNodeScreen image = null;
    private boolean loaded = false;
    /**
     * Keeps ImageObserver.WIDTH and loaded stays false unless a read succeeds; both are handed to
     * imageUpdate, so a failed read reports WIDTH with loaded false.
     */
    private int infoflags = ImageObserver.WIDTH;

    private NavstackScreenReader( final ScreenCaptureProducer aProducer, final INodeID aNodeID, final boolean aServePCFrames, final CapturedScreen screen )
    {
      this( aProducer, aNodeID, aServePCFrames, null, screen );
    }

    private NavstackScreenReader( final ScreenCaptureProducer aProducer, final INodeID aNodeID, final boolean aServePCFrames, final Thread.UncaughtExceptionHandler aHandler, final CapturedScreen screen )
    {
      producer = aProducer;
      nodeID = aNodeID;
      setUncaughtExceptionHandler( aHandler );
      capturedScreen = screen;
    }

    /**
     * Read nSpire screen data.
     */
    public void readScreenNSpire()
    {
      // Screens are requested as non-refreshable while the application is in its working area.
      boolean refreshable = !LivePresenterApplication.getInstance().isWorkingArea();

      try
      {
        image = NavCompLocator.getInstance().getCommProxy().getScreen( nodeID, refreshable );

        // Derives the scale from the image width, for example a width of 320 gives 16000, and
        // 320.0 / 32000 yields a multiplier of 0.01.
        int recDataSize = ( (BufferedImage) image.getScreen() ).getWidth( null ) * 50;

        double scaleMult = 320.0 / ( recDataSize * 2 );

        if( null != capturedScreen )
        {
          capturedScreen.setNodeNotResposive( false );
          capturedScreen.setScaleMultiplier( scaleMult );
          capturedScreen.setScale( capturedScreen.getScale() );
          infoflags = 0;
          loaded = true;
        }
      }
      catch( NodeNotResponsiveException e )
      {
        LOG.info( "NodeNotResponsiveException ScreenCaptureProducer: " + e.getMessage() );

        if( null != capturedScreen )
        {
          capturedScreen.setNodeNotResposive( true );
        }
      }
      catch( NodeCommException e )
      {
        LOG.info( "NodeCommException ScreenCaptureProducer: " + e.getMessage() );

        if( null != capturedScreen )
        {
          capturedScreen.setNodeNotResposive( true );
        }
      }
      finally
      {
        // Runs whether the read succeeded or failed, so the screen is always updated and
        // repainted, with a null image when getScreen never returned.
        SwingUtilities.invokeLater( new Runnable()
        {
          public void run()
          {
            // Checked when the event thread runs, so if dispose cleared the screen in the meantime
            // nothing is drawn.
            if( null != capturedScreen )
            {
              BufferedImage scaled = null;

              if( null == image )
              {
                LOG.fine( "Receiving a null image. Avoiding initialize BufferedImage." );
              }
              else
              {
                scaled = (BufferedImage) image.getScreen();
              }

              capturedScreen.imageUpdate( scaled, infoflags, loaded );
              capturedScreen.repaint();

              if( scaled != null )
              {
                scaled.flush();
              }

              // Dereference after the screen is drawn.
              image = null;
            }
          }
        } );
      }
    }

    public void run()
    {
      LOG.fine( "=== " + Thread.currentThread().threadId() + " ScreenCaptureProducer.NavstackScreenReader.run()" );

      try
      {
        readScreenNSpire();

        LOG.fine( "=== " + Thread.currentThread().threadId() + " ScreenCaptureProducer.NavstackScreenReader ended normally" );
      }
      finally
      {
        // finished is skipped once dispose has cleared producer.
        if( null != producer )
        {
          finished( "ScreenCaptureProducer.NavstackScreenReader" );
        }
      }
    }

    public void dispose()
    {
      // Clearing producer also stops run from calling finished if the read is still in progress.
      producer = null;
      nodeID = null;
      if( null != capturedScreen )
      {
        if( null != capturedScreen.getLastGoodImage() )
          capturedScreen.getLastGoodImage().flush();
        if( null != capturedScreen.getScreenImage() )
          capturedScreen.getScreenImage().flush();
        capturedScreen = null;
      }
    }
  }
}
