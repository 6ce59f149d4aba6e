/*
 * Stand-in for the browser's applet host, which these machines lack: not part of the applets.
 * Run as: java -cp target/classes stubs/AppletViewer.java CLASS name=value ...
 * It creates the named applet, answers its AppletStub and AppletContext calls from the
 * name=value pairs (codebase= names the code base folder, default the current folder), shows it
 * in a Frame of width x height, calls init then start, and on window close stop and destroy.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
    private final Applet applet;
    private final Map<String, String> params;
    private final URL codeBase;
    private boolean active = false;

    /**
     * Hosts an applet with the given page parameters.
     *
     * @param applet  The applet to host
     * @param params  The page parameters, codebase among them
     */
    public AppletViewer(Applet applet, Map<String, String> params) throws MalformedURLException
    {
        this.applet = applet;
        this.params = params;
        this.codeBase = new File(params.getOrDefault("codebase", ".")).toURI().toURL();
        applet.setStub(this);
    }

    /**
     * Calls init then start, as a page does when the applet loads.
     */
    public void start()
    {
        applet.init();
        active = true;
        applet.start();
    }

    /**
     * Calls stop then destroy, as a page does when it is left.
     */
    public void stop()
    {
        active = false;
        applet.stop();
        applet.destroy();
    }

    public boolean isActive()
    {
        return active;
    }

    public URL getDocumentBase()
    {
        return codeBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status)
    {
        System.out.println("showStatus " + status);
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }

    /**
     * Reads page parameters from name=value pairs.
     *
     * @param pairs  The name=value pairs
     *
     * @return The parameters by name
     */
    public static Map<String, String> parameters(String... pairs)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : pairs)
        {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> params = parameters(Arrays.copyOfRange(args, 1, args.length));
        Applet applet = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        AppletViewer viewer = new AppletViewer(applet, params);

        Frame frame = new Frame(args[0]);
        applet.setPreferredSize(new Dimension(
                Integer.parseInt(params.getOrDefault("width", "100")),
                Integer.parseInt(params.getOrDefault("height", "100"))));
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                viewer.stop();
                frame.dispose();
            }
        });
        frame.pack();
        frame.setVisible(true);
        viewer.start();
    }
}
