/*
 * Checks that MSApplet's init makes a Label reading Sam its first component.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Label;
import org.junit.Test;

public class MSAppletTest
{
    @Test
    public void initShowsSamLabel()
    {
        MSApplet applet = new MSApplet();
        applet.init();
        assertEquals("Sam", ((Label)applet.getComponent(0)).getText());
    }
}
