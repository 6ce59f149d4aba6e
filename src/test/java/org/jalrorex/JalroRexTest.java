/*
 * Each test builds a JalroRex0_1_1 through host, which leaves the applet and its AppletViewer in
 * fields, then drives it with init, start and stop or through the viewer, and reads the applet's
 * fields (state, frameCount, label, messageReloadTime) directly. After every test, stopThreads
 * stops the last hosted applet and requires the threads named Image Thread and Message Thread to
 * end. Images are compared by one sampled pixel, printed output is caught by swapping System.out,
 * and waits poll a condition with a five second deadline.
 */
package org.jalrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.swing.ImageIcon;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.AppletViewer;

/**
 * Runs JalroRex through one of its version classes, hosted by the stand-in in stubs/, with the
 * placeholder images in stubs/www as code base unless a test names another.
 */
public class JalroRexTest
{
    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    private static final File WWW = new File("stubs/www");

    /**
     * Each test gets a fresh folder, removed afterwards, for code bases that lack some of the
     * images.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private JalroRex applet;
    private AppletViewer viewer;

    /**
     * Parameters come from name=value pairs, and codebase is added only when absent, so a test's
     * own codebase= wins. The viewer sets itself as stub, so getParameter and getCodeBase answer
     * from these pairs; neither init nor start is called here.
     */
    private JalroRex host(String... pairs) throws Exception
    {
        Map<String, String> params = AppletViewer.parameters(pairs);
        params.putIfAbsent("codebase", WWW.getPath());
        applet = new JalroRex0_1_1();
        viewer = new AppletViewer(applet, params);
        return applet;
    }

    /**
     * Runs even when a test fails, so a thread left running fails the test that started it rather
     * than a later one.
     */
    @After
    public void stopThreads() throws Exception
    {
        if (applet != null)
        {
            applet.stop();
        }
        awaitThreadsEnd();
    }

    /**
     * Threads are matched by name only, and each gets up to five seconds to finish.
     */
    private static void awaitThreadsEnd() throws InterruptedException
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().equals("Image Thread") || t.getName().equals("Message Thread"))
            {
                t.join(5000);
                assertFalse(t.getName() + " still running", t.isAlive());
            }
        }
    }

    private static Color colourOf(Image image)
    {
        new ImageIcon(image); // waits until the image is loaded
        BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // Drawing at (-50, -40) puts the image's pixel at (50, 40) on the one-pixel canvas; an
        // image smaller than 51 by 41 leaves that pixel black.
        pixel.getGraphics().drawImage(image, -50, -40, null);
        return new Color(pixel.getRGB(0, 0));
    }

    /**
     * Two images pass as equal when they share that one pixel's colour, so the images in WWW need
     * distinct colours there.
     */
    private static void assertShows(String file, Image image)
    {
        Image expected = Toolkit.getDefaultToolkit().createImage(new File(WWW, file).getPath());
        assertEquals(file, colourOf(expected), colourOf(image));
    }

    /**
     * System.out is restored in finally even if the action throws, and autoflush makes every
     * println reach the buffer.
     */
    private static String capture(Runnable action)
    {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            action.run();
        }
        finally
        {
            System.setOut(original);
        }
        return bytes.toString();
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once; otherwise
     * it polls every 20 ms.
     */
    private static void waitFor(String what, BooleanSupplier condition)
            throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void initReadsParametersPlacesFooterAndLoadsFirstImage() throws Exception
    {
        host("width=320", "height=260").init();

        assertEquals(500, applet.GOOD_DELAY);
        assertEquals(5000, applet.BAD_DELAY);
        assertEquals(3000, applet.LABEL_RELOAD_TIME);
        assertEquals(600000, applet.VIEW_LIMIT);
        assertEquals("http://www.webcamhome.example", applet.CLICK_URL);
        assertEquals("Hello There!", applet.TITLE);
        assertEquals("off.jpg", applet.OFF_IMAGE);
        assertEquals("limit.jpg", applet.LIMIT_IMAGE);
        assertFalse(applet.LOGGING);

        // The footer sits along the bottom 20 pixels: 260 - 20 = 240 down, the full 320 wide.
        assertEquals(new Rectangle(0, 240, 320, 20), applet.label.getBounds());
        assertEquals(JalroRex.LIGHT_GREY, applet.label.getBackground());
        assertEquals(JalroRex.DARK_GREY, applet.label.getForeground());

        // init loads one frame before returning, so the first image is already current.
        assertEquals(JalroRex.OK, applet.state);
        assertEquals(1, applet.frameCount);
        assertShows("webcam.jpg", applet.currentImage);
    }

    @Test
    public void imageThreadPollsOnImageFromCodeBaseOrAbsoluteUrl() throws Exception
    {
        // viewer.start calls init then start, and delayMillis=50 makes frames come quickly.
        host("delayMillis=50");
        viewer.start();
        waitFor("frames", () -> applet.frameCount >= 4);
        assertEquals(JalroRex.OK, applet.state);
        // The first applet's threads must end before host replaces the applet field, as
        // stopThreads only sees the last one.
        viewer.stop();
        awaitThreadsEnd();

        String absolute = new File(WWW, "webcam.jpg").toURI().toString();
        // The code base is an empty folder, so the one frame can only come from the absolute
        // onImage URL.
        host("codebase=" + temp.getRoot(), "onImage=" + absolute).init();
        assertEquals(JalroRex.OK, applet.state);
        assertEquals(1, applet.frameCount);
    }

    @Test
    public void cameraOffShowsOffImageAndRetriesAfterCamRetrySecs() throws Exception
    {
        // The folder holds off.jpg but no webcam.jpg, so the first load fails.
        File dir = temp.newFolder();
        Files.copy(new File(WWW, "off.jpg").toPath(), new File(dir, "off.jpg").toPath());
        host("codebase=" + dir, "camRetrySecs=1").init();

        assertEquals(JalroRex.CAMERA_OFF, applet.state);
        assertEquals(0, applet.frameCount);
        assertShows("off.jpg", applet.currentImage);

        // With webcam.jpg now present but the one second retry not yet over, the load still gives
        // null.
        Files.copy(new File(WWW, "webcam.jpg").toPath(), new File(dir, "webcam.jpg").toPath());
        assertNull(applet.getImageFailSafe());
        assertEquals(JalroRex.CAMERA_OFF, applet.state);

        // 1100 ms passes the one second retry; the next load succeeds, resets START_TIME and
        // leaves frameCount at 0.
        Thread.sleep(1100);
        long before = System.currentTimeMillis();
        Image image = applet.getImageFailSafe();
        assertEquals(JalroRex.OK, applet.state);
        assertTrue(applet.START_TIME >= before);
        assertEquals(0, applet.frameCount);
        assertShows("webcam.jpg", image);
    }

    @Test
    public void viewingLimitShowsLimitImageAndEndsBothThreads() throws Exception
    {
        // A zero minute limit is reached at once, so the threads end without any stop call.
        host("camViewLimitMins=0", "delayMillis=50");
        viewer.start();
        awaitThreadsEnd();

        assertEquals(JalroRex.TIME_UP, applet.state);
        assertShows("limit.jpg", applet.currentImage);
        assertTrue(applet.label.getText().startsWith("Stopped at: "));
    }

    @Test
    public void footerRotatesVersionTitleAndFrameRate() throws Exception
    {
        host("labelReloadSecs=1", "title=Cam").init();

        applet.label.setText("x");
        // A reload time far in the future makes setMessage leave the label as it is.
        applet.messageReloadTime = Long.MAX_VALUE;
        applet.setMessage();
        assertEquals("x", applet.label.getText());

        // 3000 frames over 1000 to 1004 seconds shows as 3.0.
        applet.START_TIME = System.currentTimeMillis() - 1000000;
        applet.frameCount = 3000;
        Set<String> expected = Set.of("Applet Version: 0.1.1", "Cam", "Frames Per Second: 3.0");
        Set<String> seen = new HashSet<>();
        long deadline = System.currentTimeMillis() + 4000;
        // Resetting messageReloadTime to 0 before each call makes every call move to the next
        // text, until all three are seen or four seconds pass.
        while (!seen.equals(expected) && System.currentTimeMillis() < deadline)
        {
            applet.messageReloadTime = 0;
            applet.setMessage();
            seen.add(applet.label.getText());
            Thread.sleep(100);
        }
        assertEquals(expected, seen);
    }

    @Test
    public void clickOpensClickUrlInNewWindowAndMalformedUrlOpensNothing() throws Exception
    {
        host("click=http://example.test/home").init();
        // A single click at (5, 5) on the applet.
        MouseEvent click = new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);

        // The viewer prints each showDocument call, here with target new.
        assertEquals("showDocument http://example.test/home new",
                capture(() -> applet.dispatchEvent(click)).trim());

        // A URL that cannot be parsed prints the exception to System.out and opens nothing.
        applet.CLICK_URL = "not a url";
        String out = capture(() -> applet.dispatchEvent(click));
        assertTrue(out, out.startsWith("java.net.MalformedURLException"));
        assertFalse(out, out.contains("showDocument"));
    }

    @Test
    public void stopEndsBothThreadsAndStartRunsThemAgain() throws Exception
    {
        host("delayMillis=50");
        viewer.start();
        Thread.sleep(200);
        // Calling the applet's stop directly, unlike viewer.stop, leaves destroy uncalled.
        applet.stop();
        awaitThreadsEnd();

        assertEquals(JalroRex.OK, applet.state);
        assertTrue(applet.label.getText().startsWith("Stopped at: "));

        // A page left and revisited: the host calls start again after stop.
        long frames = applet.frameCount;
        // Frames rising past the count at stop show that start ran the image thread again.
        applet.start();
        waitFor("frames after restart", () -> applet.frameCount > frames);
        viewer.stop();
        awaitThreadsEnd();
    }

    @Test
    public void loggingPrintsTraceOnlyWhenTrue() throws Exception
    {
        host("logging=true");
        String trace = capture(applet::init);
        // init and loadParams log before LOGGING is read, so the trace starts at the first load.
        assertTrue(trace, trace.startsWith("imageReloadTime reached"));
        // The forced load names the image relative to the code base.
        assertTrue(trace, trace.contains("forcedImageLoad URL = webcam.jpg"));

        // A new applet, so nothing from the logging run carries over; with false, init prints
        // nothing.
        host("logging=false");
        assertEquals("", capture(applet::init));
    }
}
