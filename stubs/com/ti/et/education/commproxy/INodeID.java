/*
 * Stand-in for the outside comm proxy module's INodeID: names one handheld.
 */
package com.ti.et.education.commproxy;

public interface INodeID
{
}
