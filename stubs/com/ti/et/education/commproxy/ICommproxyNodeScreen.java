/*
 * Stand-in for the outside comm proxy module's ICommproxyNodeScreen: a captured handheld screen.
 */
package com.ti.et.education.commproxy;

import java.awt.Image;

public interface ICommproxyNodeScreen
{
    Image getScreen();
}
