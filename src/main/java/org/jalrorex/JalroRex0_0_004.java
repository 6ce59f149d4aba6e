/*
 * Concrete applet on JalroRex that adds nothing but fixed strings for its version and
 * compilation date.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex0_0_004 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // Shown after "Applet Version: " whenever setMessage lands on the version slot.
        return "0.0.004";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Thu Dec 12 14:04:30 GMT 2002";
    }
}
