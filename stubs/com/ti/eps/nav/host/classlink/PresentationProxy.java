/*
 * Stand-in for the outside classlink module's PresentationProxy: the handheld while it presents.
 * It replays the presentation stream recorded in the file <address>.stream, big-endian ints as
 * java.io.DataOutputStream writes them: an int, 1 for a colour handheld and 0 for a grey one, then
 * records of int frame type (51 key frame, 52 delta, 65 compressed key frame, 66 compressed
 * delta), int data length, the data, int key length, the key names each ended by '-'. After the
 * last record it starts again from the first, as a handheld keeps presenting. A missing or
 * unreadable file is a handheld that does not answer.
 */
package com.ti.eps.nav.host.classlink;

import com.ti.eps.nav.host.navnet.NavnetAddress;
import com.ti.eps.navnet.IntegerBox;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PresentationProxy
{
    private final File streamFile;
    private DataInputStream stream;

    public PresentationProxy( NavnetAddress address )
    {
        streamFile = new File( address + ".stream" );
    }

    public boolean isColorNode()
    {
        try( DataInputStream header = new DataInputStream( new FileInputStream( streamFile ) ) )
        {
            return header.readInt() == 1;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    public synchronized void startPresentationData() throws IOException
    {
        endPresentationData();
        DataInputStream opened = new DataInputStream( new BufferedInputStream( new FileInputStream( streamFile ) ) );
        opened.readInt();
        stream = opened;
    }

    /** Writes the next record's data and keys and sets its type: 1, or 0 when the handheld does not answer. */
    public synchronized int getNextPresentationData( ByteArrayOutputStream data, ByteArrayOutputStream keys,
                                                     IntegerBox type, int timeoutMs ) throws NodeNotResponsiveException
    {
        if( stream == null )
        {
            return 0;
        }
        try
        {
            int frameType;
            try
            {
                frameType = stream.readInt();
            }
            catch( EOFException lastRecordRead )
            {
                startPresentationData();
                frameType = stream.readInt();
            }
            data.write( stream.readNBytes( stream.readInt() ) );
            keys.write( stream.readNBytes( stream.readInt() ) );
            type.setValue( frameType );
            return 1;
        }
        catch( IOException e )
        {
            endPresentationData();
            return 0;
        }
    }

    public void attemptToReinstateConnectionForUser()
    {
        try
        {
            startPresentationData();
        }
        catch( IOException e )
        {
            // still not answering: the next read reports it
        }
    }

    public synchronized void endPresentationData()
    {
        if( stream != null )
        {
            try
            {
                stream.close();
            }
            catch( IOException e )
            {
                // closed either way
            }
            stream = null;
        }
    }

    /** 1 once the presentation stream is closed, else 0. */
    public synchronized int clenup() throws NodeNotResponsiveException
    {
        return stream == null ? 1 : 0;
    }
}
