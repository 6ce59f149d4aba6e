/*
 * Concrete subclass supplying JalroRex's two abstract methods with constant strings for the
 * version and the compilation date.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex_0_0_003 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // Used in the footer's version slot, prefixed with "Applet Version: ".
        return "0.0.003";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Thu Dec 12 11:56:25 GMT 2002";
    }
}
