/*
 * A minimal applet that shows one fixed text label, added in init.
 */
import java.applet.Applet;
import java.awt.Label;

public class MSApplet extends Applet
{
    Label name = new Label("Sam");

    public void init()
    {
        add(name);
    }
}
