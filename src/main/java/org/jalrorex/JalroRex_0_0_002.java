/*
 * A JalroRex whose only additions are constant version and compilation-date strings;
 * everything else is inherited from the base class.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex_0_0_002 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // setMessage shows this version text once in every three label slots.
        return "0.0.002";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Thu Dec 12 07:17:01 GMT 2002";
    }
}
