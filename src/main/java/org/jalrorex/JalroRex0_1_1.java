/*
 * Completes JalroRex with two constant strings for version and compilation date, leaving all
 * loading and drawing to the base class.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex0_1_1 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // The footer shows this after "Applet Version: " in its version slot.
        return "0.1.1";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Fri Dec 13 12:11:09 GMT 2002";
    }
}
