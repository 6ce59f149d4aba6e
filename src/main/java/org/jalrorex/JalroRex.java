/*
 * Polls an image address and shows each fetched frame, with a text strip underneath that rotates
 * through version, title and frame rate. init reads the page parameters, places the label and
 * fetches a first image. start launches two threads on this same Runnable, and run sends each to
 * the image loop or the message loop by thread name. Both loops end when stop clears animateFlag
 * or when getImageFailSafe sets state to TIME_UP after the viewing limit. getImageFailSafe chooses
 * between the live image, the off image after a failed load and the limit image, and keeps the
 * reload deadlines and frame count that the rate text reads.
 */
package org.jalrorex;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class JalroRex
    extends Applet
    implements Runnable, MouseListener
{
    /**
     * The number of milliseconds to wait before refreshing the web cam image
     * when the web cam is working.
     */
    protected int GOOD_DELAY;

    /**
     * The number of milliseconds to wait before refreshing the web cam image
     * when the web cam is not working.
     */
    protected int BAD_DELAY;

    /**
     * The limit in milliseconds that a user can view the web cam.
     */
    protected int VIEW_LIMIT;

    /**
     * The height of the text label in pixels.
     * <p>
     * The text label displays information below the image. If you make this
     * too small, it will not fit.
     */
    protected int LABEL_HEIGHT;

    /**
     * The width of the applet in pixels.
     * <p>
     * You may want to make this the same as the width of the broadcast
     * picture.
     */
    protected int WIDTH;

    /**
     * The height of the applet in pixels.
     * <p>
     * This should be bigger than the broadcast picture by the value to
     * LABEL_HEIGHT.
     */
    protected int HEIGHT;

    /**
     * The URL of the image to load if the web cam is on.
     */
    protected String ON_IMAGE;

    /**
     * The URL of the image to load if the web cam is off.
     */
    protected String OFF_IMAGE;

    /**
     * The URL of the image to load if the viewing limit has expired.
     */
    protected String LIMIT_IMAGE;

    /**
     * The URL of the page to load when a user clicks on the image.
     * <p>
     * Probably your home page or web cam page.
     */
    protected String CLICK_URL;

    /**
     * This is set to a point in time when the applet should stop running.
     */
    protected long DEACTIVATION_TIME;

    /**
     * The title displayed in the applet.
     * <p>
     * This can be anything you want. And has no relation to page title.
     */
    protected String TITLE;

    /**
     * The number of milliseconds to wait before updating the dynamic text.
     */
    protected int LABEL_RELOAD_TIME;

    /**
     * The time the applet was initialized at.
     */
    protected long START_TIME;

    /**
     * The current image being displayed on the applet.
     */
    protected Image currentImage;

    /**
     * Date formatter used to display times in the footer label.
     */
    protected final static DateFormat DATE_FORMAT =
            new SimpleDateFormat("h':'mm':'ss' 'a");

    /**
     * Common colour definitions across applets.
     */
    public final static Color LIGHT_GREY = new Color(220, 220, 220);

    /**
     * Common colour definitions across applets.
     */
    public final static Color DARK_GREY = new Color(100, 100, 100);

    /**
     * The lower bound for the image thread delay.
     */
    protected static final int MIN_POLL_DELAY = 50;

    /**
     * The upper bound for the image thread delay.
     */
    protected static final int MAX_POLL_DELAY = 1000;

    /**
     * A state indicating that the web cam is broadcasting.
     */
    protected final static int OK = 0;

    /**
     * A state indicating that the users time limit has expired.
     */
    protected final static int TIME_UP = 1;

    /**
     * A state indicating that the web cam is off.
     */
    protected final static int CAMERA_OFF = 2;

    /**
     * The current state the applet is in, OK, TIME_UP, or CAMERA_OFF.
     */
    protected volatile int state = OK;

    /**
     * If enabled this variable will produce logging output.
     */
    protected boolean LOGGING = false;

    /**
     * The control flag for the image thread.
     */
    protected volatile boolean animateFlag = true;

    /**
     * The time in milliseconds that the image should be reloaded at.
     */
    protected long imageReloadTime = 0;

    /**
     * The time in milliseconds that the message should be reloaded at.
     */
    protected long messageReloadTime = 0;

    /**
     * The label components that displays all the text underneath the picture.
     */
    protected Label label = new Label("");

    /**
     * When using a web cam based on http streams, it is impossible to tell
     * how many frames have occurred. Using this counter, you can calculate
     * the number of frames per second that you are viewing.
     */
    protected long frameCount = 0;

    /**
     * The byte buffer size to load images in to.
     */
    protected byte[] buffer = new byte[4096];

    /**
     * Byte array used when loading images from an http information stream.
     */
    protected ByteArrayOutputStream out = new ByteArrayOutputStream(40000);

    /**
     * When starting the applet, start the threads.
     */
    public void start()
    {
        // Each call makes two new threads, and run tells them apart only by these names, so
        // changing either string here means changing it in run too.
        log("start");
        animateFlag = true;
        (new Thread(this, "Image Thread")).start();
        (new Thread(this, "Message Thread")).start();
    }

    /**
     * When stopping the applet, stop the threads.
     */
    public void stop()
    {
        log("stop");
        // The threads are not interrupted; each sees the cleared flag at its next loop check,
        // after any load or sleep in progress, which for the message loop can last up to a second.
        animateFlag = false;
    }

    /**
     * When the mouse is clicked on the applet, launches the web page
     * associated with the applet in a new window.
     *
     * @param evt A mouse event that triggered the action.
     */
    public void mouseClicked(MouseEvent evt)
    {
        try
        {
            log("Launching " + CLICK_URL);
            // A null or malformed CLICK_URL throws here, and the catch prints the exception to
            // standard output whether or not LOGGING is on.
            URL url = new URL(CLICK_URL);
            getAppletContext().showDocument(url, "new");
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Not used.
     *
     * @param evt A mouse event that triggered the action.
     */
    public void mousePressed(MouseEvent evt)
    {
    }

    /**
     * Not used.
     *
     * @param evt A mouse event that triggered the action.
     */
    public void mouseReleased(MouseEvent evt)
    {
    }

    /**
     * Not used.
     *
     * @param evt A mouse event that triggered the action.
     */
    public void mouseEntered(MouseEvent evt)
    {
    }

    /**
     * Not used.
     *
     * @param evt A mouse event that triggered the action.
     */
    public void mouseExited(MouseEvent evt)
    {
    }

    /**
     * The main body of the display thread.
     * Used to load the image from the web cam and then send that image back to the display device.
     * A loop with a wait at the end until it is time to wake up again.
     */
    protected void imageUpdaterLoop()
    {
        // Once getImageFailSafe sets TIME_UP, the limit image it returned is still drawn and one
        // sleep taken before this check ends the loop.
        while (animateFlag && state != TIME_UP)
        {
            // Taken before the load so the load time counts against the delay, and
            // sleepForRemainder waits only for what is left.
            long startTime = System.currentTimeMillis();

            Image newImage = getImageFailSafe();
            // Null means no reload deadline has passed yet, and the image already on screen is
            // kept.
            if (newImage != null)
            {
                if (currentImage != null)
                {
                    currentImage.flush();
                }
                currentImage = newImage;
                // Leads to update, which paints the new frame over the old one without erasing
                // first.
                repaint();
            }

            // The poll interval is GOOD_DELAY clamped between MIN_POLL_DELAY and MAX_POLL_DELAY:
            // 500 stays 500, 20 becomes 50, 5000 becomes 1000. Because getImageFailSafe loads only
            // after its own deadline, a GOOD_DELAY of 5000 or a BAD_DELAY wait just makes several
            // polls return null.
            int milliDelay = MAX_POLL_DELAY;
            if (GOOD_DELAY < milliDelay)
            {
                milliDelay = GOOD_DELAY;
            }
            if (milliDelay < MIN_POLL_DELAY)
            {
                milliDelay = MIN_POLL_DELAY;
            }
            sleepForRemainder(startTime, milliDelay);
        }
    }

    /**
     * Access the build version to determine which applet version is being used.
     *
     * @return The full version string
     */
    public abstract String getVersion();

    /**
     * Access the build version compilation date to determine which version is being used.
     *
     * @return The compilation date string
     */
    public abstract String getCompilationDate();

    /**
     * Used to update the text label placed at the bottom of the applet.
     * This brings up information such as applet version, title and
     * frame rate.
     */
    protected void setMessage()
    {
        long currentTime = System.currentTimeMillis();
        // Limits changes to one per LABEL_RELOAD_TIME although the message loop calls this every
        // second; with the default 3000 ms most calls return here.
        if (currentTime < messageReloadTime)
        {
            return;
        }
        messageReloadTime = currentTime + LABEL_RELOAD_TIME;

        String text = "";

        // Picks a text by time slot: with LABEL_RELOAD_TIME 3000, any time from 9000 to 11999 ms
        // gives slot 3, and 3 mod 3 is 0, the version text. LABEL_RELOAD_TIME must not be zero, or
        // this division throws ArithmeticException and ends the message thread.
        switch ((int)((System.currentTimeMillis() / LABEL_RELOAD_TIME) % 3))
        {
            case 0:
                text = "Applet Version: " + getVersion();
                break;
            case 1:
                text = TITLE;
                break;
            default:
                // Seconds since START_TIME, which getImageFailSafe resets when the camera comes
                // back on; 30 frames over 15.0 seconds gives 2.0 frames per second.
                float timePassed = (currentTime - START_TIME) / 1000.0f;
                float framesPerSecond = 0;
                if (frameCount > 0)
                {
                    framesPerSecond = frameCount / timePassed;
                }
                // One decimal place and at least one integer digit, so 3.5 shows as "3.5" and a
                // zero rate as "0.0".
                NumberFormat nf = new DecimalFormat("##0.0");
                text = "Frames Per Second: " + nf.format(framesPerSecond);
                break;
        }

        if (!label.getText().equals(text))
        {
            label.setText(text);
        }
    }

    /**
     * The main body of the message thread.
     * A loop triggered every second, at which a new message may be
     * placed at the bottom of the applet.
     */
    protected void messageUpdaterLoop()
    {
        while (animateFlag && state != TIME_UP)
        {
            long startTime = System.currentTimeMillis();

            setMessage();

            // A fixed one-second tick, independent of LABEL_RELOAD_TIME, so a change lands on the
            // first tick at or after messageReloadTime; a 3500 ms setting updates at 0, 4000, 8000
            // ms and so on.
            sleepForRemainder(startTime, 1000L);
        }
        // Reached once either loop condition fails; DATE_FORMAT gives hour, minutes, seconds and
        // AM or PM, such as "2:05:09 PM".
        label.setText(
            "Stopped at: " + DATE_FORMAT.format(new Date()));
    }

    /**
     * Wait for the remainder of a timeslot appropriate for the thread delay
     * requested. If this time slot has already expired, no action is taken.
     *
     * @param startTime    The time the thread started
     * @param milliDelay   The amount of time in milliseconds to wait for
     */
    protected void sleepForRemainder(long startTime, long milliDelay)
    {
        String threadName = Thread.currentThread().getName();

        long timeTaken = System.currentTimeMillis() - startTime;
        // A 500 ms slot where the work took 120 ms leaves 380 ms to sleep; work taking 600 ms
        // gives a negative remainder and the next iteration starts at once.
        long timeRemaining = milliDelay - timeTaken;

        if (timeRemaining > 0)
        {
            log(threadName + " WAITING " + timeRemaining + " TOOK " + timeTaken);
            try
            {
                // An interrupt is swallowed, so it only cuts the wait short and the caller's loop
                // checks its condition again.
                Thread.sleep(timeRemaining);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Used to seamlessly switch between the imageUpdaterLoop and the
     * messageUpdaterLoop.
     */
    public void run()
    {
        String threadName = Thread.currentThread().getName();
        // The thread name set in start is the only way to choose a loop; a thread with any other
        // name returns at once.
        if (threadName.equals("Image Thread"))
        {
            imageUpdaterLoop();
        }
        else if (threadName.equals("Message Thread"))
        {
            messageUpdaterLoop();
        }
    }

    /**
     * Load an image from an http address.
     * <p>
     * Addresses not starting with http: or file: are resolved against the
     * code base.
     *
     * @param url The URL of the image to load.
     *
     * @return The image that was loaded.
     *
     * @exception IOException This exception is thrown if there was a problem
     *                                     loading the image from the specified URL.
     */
    protected Image forcedImageLoad(String url) throws IOException
    {
        log("forcedImageLoad URL = " + url);

        // Only these two prefixes count as absolute, so any other scheme, including "https:", is
        // treated as a relative name and appended to the code base, with a slash added if the code
        // base lacks one.
        if (!(url.startsWith("http:") || url.startsWith("file:")))
        {
            String codeBase = getCodeBase().toString();
            if (!codeBase.endsWith("/"))
            {
                codeBase = codeBase + "/";
            }
            url = codeBase + url;

            log("reconstructed URL: " + url);
        }

        // A malformed address or a failed connection throws an IOException, which getImageFailSafe
        // catches to switch to the off image.
        URL urlObj = new URL(url);

        // Open an input stream
        InputStream in = new BufferedInputStream(urlObj.openStream());

        try
        {
            // The whole response is buffered into a byte array first, so the connection is read to
            // its end before the image is built from the bytes.
            byte[] buf = loadInputStream(in);
            Image newImage
                    = Toolkit.getDefaultToolkit().createImage(buf);
            log("forcedImageLoad - loaded (" + buf.length + ")");

            // Loaded another frame
            frameCount++;

            // Every successful fetch counts as one frame, even when the server sends the same
            // picture again.
            return newImage;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Load all information of a stream into a byte array.
     * <p>
     * This method is non-performant as it does not consider the size of
     * the stream before loading.
     *
     * @param in The InputStream to load.
     *
     * @return The array of bytes that was loaded from the stream.
     *
     * @exception IOException This exception is thrown if there was a problem
     *                                     loading the image from the specified URL.
     */
    protected byte[] loadInputStream(InputStream in) throws IOException
    {
        try
        {
            out.reset();
            // Reads chunks of up to 4096 bytes, the size of the buffer, appending each
            // until read returns -1 at end of stream.
            int charRead = in.read(buffer);
            while (charRead != -1)
            {
                out.write(buffer, 0, charRead);
                charRead = in.read(buffer);
            }
            // toByteArray returns a copy, so the reset in the finally block does not touch the
            // array handed back.
            return out.toByteArray();
        }
        finally
        {
            // Drops the contents but keeps the grown capacity of out for the next image, also when
            // a read throws.
            out.reset();
        }
    }

    /**
     * The Java paint method for displaying graphical content. This method
     * is not usually called directly, but under the hood the operating system
     * will trigger it when the applet is required to be displayed.
     *
     * @param gr A Graphics object that specifies where to draw the current
     * image.
     */
    public void paint(Graphics gr)
    {
        // currentImage stays null until a load returns an image; passing this as observer lets the
        // applet repaint as image data arrives, drawn unscaled from the top-left corner.
        if (currentImage != null)
        {
            gr.drawImage(currentImage, 0, 0, this);
        }
    }

    /**
     * Version of the paint method that does not erase the image to white
     * before painting.
     *
     * @param gr A Graphics object when drawing.
     */
    public void update(Graphics gr)
    {
        // Skips the background clear done by the default update, which would blank the area
        // between frames.
        paint(gr);
    }

    /**
     * A useful method for handling default start-up parameters.
     *
     * @param paramName         The name of the parameter to load
     * @param defaultReturnVal  The default value if parameter not specified
     *
     * @return The parameter value if specified, or the default if not.
     */
    public String getParameterDefault(String paramName, String defaultReturnVal)
    {
        String ret = getParameter(paramName);
        // Only an absent parameter, for which getParameter gives null, takes the default; a value
        // given on the page is returned as it is.
        if (ret == null)
        {
            ret = defaultReturnVal;
        }
        return ret;
    }

    /**
     * The method that handles all the parameters loaded in on start-up.
     */
    public void loadParams()
    {
        log("loadParams");

        /* Width */
        {
            // Every numeric parameter goes through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException and init fails; WIDTH and HEIGHT are used only to place the
            // label.
            String widthStr = getParameterDefault("width", "100");
            WIDTH = Integer.parseInt(widthStr);
        }

        /* Height */
        {
            String heightStr = getParameterDefault("height", "100");
            HEIGHT = Integer.parseInt(heightStr);
        }

        /* LABEL_HEIGHT */
        {
            String heightStr = getParameterDefault("labelHeight", "20");
            LABEL_HEIGHT = Integer.parseInt(heightStr);
        }

        /* GOOD_DELAY */
        {
            String delayStr = getParameterDefault("delayMillis", "500");
            GOOD_DELAY = Integer.parseInt(delayStr);
        }

        /* BAD_DELAY */
        {
            String camRetryStr = getParameterDefault("camRetrySecs", "5");
            // Seconds to milliseconds: the default 5 gives 5000.
            BAD_DELAY = Integer.parseInt(camRetryStr) * 1000;
        }

        /* LABEL_RELOAD_TIME */
        {
            String labelReloadStr = getParameterDefault("labelReloadSecs", "3");
            // The default 3 gives 3000; a 0 here makes the slot division in setMessage throw.
            LABEL_RELOAD_TIME = Integer.parseInt(labelReloadStr) * 1000;
        }

        /* VIEW_LIMIT */
        {
            String viewStr = getParameterDefault("camViewLimitMins", "10");
            // Minutes to milliseconds: the default 10 gives 600000; the product is an int, so
            // values above 35791 minutes overflow.
            VIEW_LIMIT = Integer.parseInt(viewStr) * 60000;
        }

        /* CLICK_URL */
        {
            CLICK_URL = getParameterDefault("click", "http://www.webcamhome.example");
        }

        /* TITLE */
        {
            TITLE = getParameterDefault("title", "Hello There!");
        }

        /* ON_IMAGE */
        {
            ON_IMAGE = getParameterDefault("onImage", "webcam.jpg");
        }

        /* OFF_IMAGE */
        {
            OFF_IMAGE = getParameterDefault("offImage", "off.jpg");
        }

        /* LIMIT_IMAGE */
        {
            LIMIT_IMAGE = getParameterDefault("limitImage", "limit.jpg");
        }

        /* LOGGING */
        {
            String logging = getParameterDefault("logging", "false");
            // Only the exact lowercase text "true" turns logging on; log calls made before this
            // line print nothing because LOGGING still holds false.
            LOGGING = logging.equals("true");
        }

        // The viewing deadline counts from init reading the parameters, not from start, so time
        // before the threads run uses up part of the limit.
        DEACTIVATION_TIME = System.currentTimeMillis() + VIEW_LIMIT;
        START_TIME = System.currentTimeMillis();
    }

    /**
     * This does the bulk of image fetching from the internet. It determines
     * what image should be displayed, either the web cam in its on state,
     * its off state, or time limit reached state. The web cam image is
     * loaded with forcedImageLoad, the others from the code base.
     *
     * @return The image that should be displayed, or null if no new image
     *         is due yet.
     */
    protected Image getImageFailSafe()
    {
        Image image = null;

        long currentTime = System.currentTimeMillis();

        try
        {
            // Checked before the reload deadline, so once the limit passes the limit image wins
            // even when a live frame is due.
            if (currentTime > DEACTIVATION_TIME)
            {
                log("DEACTIVATION_TIME reached");
                // Applet.getImage returns without waiting for the data, so a missing limit image
                // raises no exception here.
                image = getImage(getCodeBase(), LIMIT_IMAGE);
                // Ends both the image and message loops at their next check.
                state = TIME_UP;
            }
            else if (currentTime > imageReloadTime)
            {
                log("imageReloadTime reached");
                // Set before the load, from this call's start time; if the load fails, the catch
                // block replaces it with the longer BAD_DELAY.
                imageReloadTime = currentTime + GOOD_DELAY;
                image = forcedImageLoad(ON_IMAGE);
                // Here state can only be OK or CAMERA_OFF, so this runs on the first good load
                // after a failure and restarts the frame-rate clock and count.
                if (state != OK)
                {
                    START_TIME = currentTime;
                    frameCount = 0;
                }
                state = OK;
            }
        }
        catch (Exception e)
        {
            log("Load failure: " + e);
            image = getImage(getCodeBase(), OFF_IMAGE);
            state = CAMERA_OFF;
            // The next attempt waits BAD_DELAY, 5000 ms by default; polls in between return null
            // and the off image stays up.
            imageReloadTime = currentTime + BAD_DELAY;
        }
        return image;
    }

    /**
     * Logs info if it is enabled.
     *
     * @param message The details of what to log.
     */
    protected void log(String message)
    {
        if (LOGGING)
        {
            // Locks on the applet so log lines from the two threads print one at a time.
            synchronized (this)
            {
                System.out.println(message);
            }
        }
    }

    /**
     * The Java init method for initializing applets.
     * This method is called by the applet container when the applet is loaded.
     */
    public void init()
    {
        // Prints nothing, since LOGGING has not been read from the parameters yet.
        log("init");

        // Must run first, because the label bounds below and the deadlines in getImageFailSafe use
        // these values.
        loadParams();

        // With no layout manager, components keep only the bounds set on them, and the "South"
        // constraint passed to add has no effect.
        setLayout(null);

        add(label, "South");
        // Places the label across the bottom strip: with the defaults 100 by 100 and a label
        // height of 20 this is x 0, y 80, 100 wide, 20 high.
        label.setBounds(new Rectangle(0, HEIGHT - LABEL_HEIGHT, WIDTH, LABEL_HEIGHT));
        label.setBackground(LIGHT_GREY);
        label.setForeground(DARK_GREY);

        addMouseListener(this);

        // Loads the first image before start runs and sets imageReloadTime, so the image thread's
        // first poll within GOOD_DELAY returns null and keeps this one.
        currentImage = getImageFailSafe();
    }
}
