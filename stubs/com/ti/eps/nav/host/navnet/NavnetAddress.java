/*
 * Stand-in for the outside navnet module's NavnetAddress: the address of one handheld. With the
 * stand-ins in stubs/ the address is a path prefix: the handheld's files are <address>.stream
 * (its presentation, see PresentationProxy) and <address>.png (its screen, see NavCompLocator).
 */
package com.ti.eps.nav.host.navnet;

import com.ti.et.education.commproxy.INodeID;

public class NavnetAddress implements INodeID
{
    private final String address;

    public NavnetAddress( String address )
    {
        this.address = address;
    }

    @Override
    public String toString()
    {
        return address;
    }
}
