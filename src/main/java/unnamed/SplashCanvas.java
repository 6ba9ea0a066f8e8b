/*
 * Draws a full-screen startup image centred on a white area inside a black border. When animation
 * is requested and the image loaded, a white overlay is painted over the image, and its opacity
 * falls from 255 to 0 over 2000 ms from construction. run() repaints every 100 ms until those 2000
 * ms have passed. Key 5 only sets the static clearCacheRequested flag, which this class never
 * reads or resets.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen
 */
public final class SplashCanvas
    extends Canvas
    implements Runnable
{
    /** Bitmap resource */
    private Image image;

    /** Animation start time */
    private long startTime;

    /** Pixel buffer */
    private int[] pixels;

    /** Clearing of the cached data asked for ? */
    public static boolean clearCacheRequested = false;

    /**
     * Create canvas
     */
    public SplashCanvas(boolean animate)
    {
        // Full screen
        this.setFullScreenMode(true);

        // Load bitmap
        try
        {
            // A load failure is ignored and leaves image null. Painting then shows just the frame
            // and fill, and no fade buffer is made.
            this.image = Image.createImage("/widsets.png");
        }
        catch (IOException ignored)
        {
        }

        // Create translucent offscreen buffer
        if (animate && this.image != null)
        {
            // One int per image pixel, allocated only when animating. startTime is set here, so
            // the fade is timed from construction.
            this.pixels = new int[image.getWidth() * image.getHeight()];
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Key 5 asks for the cached data to be cleared
     */
    protected final void keyPressed(final int key)
    {
        if (key == Canvas.KEY_NUM5)
        {
            // The flag is static and stays true once set.
            clearCacheRequested = true;
        }
    }

    /**
     * Paint canvas
     */
    protected final void paint(Graphics gfx)
    {
        int width = this.getWidth();
        int height = this.getHeight();

        // Fill area
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, width, height);
        gfx.setColor(0xffffff);
        // The 3-pixel inset leaves a black frame around the white area.
        gfx.fillRect(3, 3, width-6, height-6);

        // Draw image
        if (this.image != null)
        {
            int x = (width - this.image.getWidth()) / 2;
            // Centred by halving the free space. An image larger than the screen gets a negative
            // offset.
            int y = (height - this.image.getHeight()) / 2;
            gfx.drawImage(this.image, x, y, Graphics.TOP|Graphics.LEFT);

            // Fade overlay ?
            if (this.pixels != null)
            {
                // Check if fading is complete
                int anim = (int)(System.currentTimeMillis() - startTime);
                if (anim <= 2000)
                {
                    // Calculate opacity
                    int alpha = (2000 - anim) * 255 / 2000;
                    // Example: at anim 500, alpha = 1500 × 255 / 2000 = 191. Combined with
                    // 0xffffff, this gives white at that opacity.
                    alpha = (alpha << 24) | 0xffffff;

                    // Frame/filter pixels
                    int[] buf = this.pixels;
                    for (int i = buf.length-1; i >= 0; --i)
                    {
                        buf[i] = alpha;
                    }
                    // The scan length is the image width, and processAlpha is true, so the white
                    // layer blends over the image just drawn.
                    gfx.drawRGB(buf, 0, this.image.getWidth(), x, y, this.image.getWidth(), this.image.getHeight(), true);
                }
                else
                {
                    // After 2000 ms the buffer is dropped, so later paints skip the overlay.
                    this.pixels = null;
                }
            }
        }
    }

    /**
     * Animation thread
     */
    public final void run()
    {
        // Fade image
        while (true)
        {
            // Repaint
            this.repaint();

            // Keep waiting
            if (System.currentTimeMillis() - this.startTime > 2000L)
            {
                // Without animation startTime stays 0, so the elapsed time is huge and the loop
                // ends after one repaint.
                break;
            }
            try
            {
                // Interruptions and any other Throwable during the 100 ms wait are ignored.
                Thread.sleep(100);
            }
            catch (Throwable ignored)
            {
            }
        }
    }
}
