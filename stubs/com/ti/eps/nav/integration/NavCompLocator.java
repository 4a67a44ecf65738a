/*
 * Stand-in for the outside integration module's NavCompLocator and its comm proxy: the handheld's
 * screen capture. The screen of the handheld at an address is the PNG file <address>.png; no such
 * file means the handheld does not answer, a file that can't be read is a comm error.
 */
package com.ti.eps.nav.integration;

import com.ti.et.education.commproxy.ICommproxyNodeScreen;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NavCompLocator
{
    private static final NavCompLocator INSTANCE = new NavCompLocator();

    private final CommProxy commProxy = new CommProxy();

    public static NavCompLocator getInstance()
    {
        return INSTANCE;
    }

    public CommProxy getCommProxy()
    {
        return commProxy;
    }

    public static final class CommProxy
    {
        public ICommproxyNodeScreen getScreen( INodeID node, boolean refreshable ) throws NodeCommException
        {
            File file = new File( node + ".png" );
            if( !file.exists() )
            {
                throw new NodeNotResponsiveException( "handheld " + node + " does not answer" );
            }
            final BufferedImage screen;
            try
            {
                screen = ImageIO.read( file );
            }
            catch( IOException e )
            {
                throw new NodeCommException( e.getMessage() );
            }
            if( screen == null )
            {
                throw new NodeCommException( "no image in " + file );
            }
            return () -> screen;
        }
    }
}
