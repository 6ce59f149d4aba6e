/*
 * Concrete JalroRex returning a constant version string and a constant compilation-date
 * string, with all polling and painting inherited from the base class.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex_0_0_004 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // Displayed by setMessage when the time slot selects the version text.
        return "0.0.004";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Thu Dec 12 12:08:13 GMT 2002";
    }
}
