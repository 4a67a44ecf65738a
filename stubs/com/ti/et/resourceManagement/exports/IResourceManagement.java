/*
 * Stand-in for the outside resource management module's IResourceManagement: looks up the
 * application's messages.
 */
package com.ti.et.resourceManagement.exports;

public interface IResourceManagement
{
    String lookupMessage( String key );
}
