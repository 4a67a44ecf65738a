/*
 * Stand-in for the outside comm proxy module's NodeNotResponsiveException: the handheld does not answer.
 */
package com.ti.et.education.commproxy.exceptions;

public class NodeNotResponsiveException extends NodeCommException
{
    private static final long serialVersionUID = 1L;

    public NodeNotResponsiveException( String message )
    {
        super( message );
    }
}
