/*
 * Stand-in for the outside comm proxy module's NodeCommException: talking to a handheld failed.
 */
package com.ti.et.education.commproxy.exceptions;

public class NodeCommException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NodeCommException( String message )
    {
        super( message );
    }
}
