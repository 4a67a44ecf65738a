/*
 * Stand-in for the outside host module's FileUtils: the program's temp folder and unique file
 * names, with only the members this program calls.
 */
package com.ti.eps.nav.host;

import java.io.File;

public final class FileUtils
{
    private FileUtils()
    {
    }

    /** A folder inside java.io.tmpdir, created when missing. */
    public static File getNspireTempFolder()
    {
        File folder = new File( System.getProperty( "java.io.tmpdir" ), "livePresenter" );
        folder.mkdirs();
        return folder;
    }

    /** The file itself when nothing exists there, else the first free name with a number appended. */
    public static File generateUniqueFilename( File file )
    {
        File unique = file;
        for( int number = 1; unique.exists(); number++ )
        {
            unique = new File( file.getPath() + number );
        }
        return unique;
    }
}
