/*
 * Makes JalroRex usable by returning constant version and compilation-date strings; all
 * polling and display comes from the base class.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex0_1_0 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // Read by setMessage and shown in the rotating footer as the applet version.
        return "0.1.0";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Fri Dec 13 11:58:23 GMT 2002";
    }
}
