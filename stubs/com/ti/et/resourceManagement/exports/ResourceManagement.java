/*
 * Stand-in for the outside resource management module: an IResourceManagement over the
 * application's messages bundle (src/main/resources/messages.properties).
 */
package com.ti.et.resourceManagement.exports;

import java.util.ResourceBundle;

public class ResourceManagement implements IResourceManagement
{
    private final ResourceBundle messages = ResourceBundle.getBundle( "messages" );

    @Override
    public String lookupMessage( String key )
    {
        return messages.getString( key );
    }
}
