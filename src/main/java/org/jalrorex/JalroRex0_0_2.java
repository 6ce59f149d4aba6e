/*
 * Concrete JalroRex whose only additions are two fixed strings, one naming the version and one
 * the compilation date.
 */
package org.jalrorex;

/**
 * Applet version supplying its version number and compilation date.
 */
public class JalroRex0_0_2 extends JalroRex
{
    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public String getVersion()
    {
        // Appears in the footer label when setMessage picks its version text.
        return "0.0.2";
    }

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public String getCompilationDate()
    {
        return "Thu Dec 12 14:04:16 GMT 2002";
    }
}
