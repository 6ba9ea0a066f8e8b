package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Custom banner asset handler
 */
public final class AdBanner
    extends PictureView
    implements Listener
{
    /** Hosting cache */
    private BannerCache host;

    /** Widget id and site id identifying the advert */
    private long adId = 0;
    private String siteId = null;

    /** Key identifying the ad */
    private String key;

    /** Current status */
    private int state = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_QUEUED = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_MISSING = 4;


    /**
     * Create banner
     */
    public AdBanner(final BannerCache host,
                    final long adId,
                    final String siteId)
    {
        super(host.context.getGameScreen().getSkinSet().getStyle("banner"), null);

        // Fields
        this.host = host;
        this.adId = adId;
        this.siteId = siteId;
        // The key joins both ids with "_", so adId 12 and siteId "x" give "12_x". The same key
        // marks this banner as missing in host.entries.
        this.key = adId + "_" + siteId;
        // Flags stay 0 until an image decodes; onSuccess then sets them to 11.
        this.flags = 0;
        this.setWidth(-100);

        // Get the latest banner
        this.loadBanner();
    }

    protected final String getTypeName()
    {
        return "Banner";
    }

    /**
     * (Re-)Activate banner
     */
    private void loadBanner()
    {
        // Only when idle and logged in
        if (this.state == AdBanner.STATE_IDLE &&
            this.host.context.getSession().isReady())
        {
            // Not yet known as missing ?
            if (!this.host.entries.containsKey(this.key))
            {
                // Prepare the request
                Value2 request = Value2.ofList
                (
                    new Value2[]
                    {
                        Value2.pairOf("wid", Value2.ofLong(this.adId)),
                        Value2.pairOf("sid", Value2.ofString(this.siteId))
                    }
                );

                // Compatibility ?
                Value2 index = this.host.getIndex();
                // Cbids are only sent when the index has entries. An empty index adds nothing to
                // the request.
                if (index.getCount() > 0)
                {
                    request.plus(Value2.pairOf("cbids", index));
                }

                // Send the request
                this.host.context.getAppManager().createEntry
                (
                    "dabo/getbanner",
                    request,
                    0L,
                    this, this
                );
                // Leaving IDLE stops later paint calls from sending a second request while this
                // one is pending.
                this.state = AdBanner.STATE_QUEUED;
            }
            else
            {
                // A key already in entries means an earlier reply had no usable image, so no
                // request is sent.
                this.state = AdBanner.STATE_MISSING;
            }
        }
    }

    /**
     * Opens the banner on key -5 or 10 for every event except release (2), so a press and its
     * release do not open it twice.
     */
    public final boolean handleKey(final int event, final int keyCode)
    {
        if (event == 2)
        {
            return false;
        }

        // Verify key
        if (keyCode == -5 || keyCode == 10)
        {
            // Pass on banner data
            this.host.context.getAppManager().openBanner((Value2)this.userData);

            // Handled
            return true;
        }
        return false;
    }

    /**
     * Update flags of the hosting widget
     */
    private void setPriority(final int level)
    {
        // Get widget up the tree
        for (Component node = this; node != null; node = node.parent)
        {
            // Only the nearest Widget ancestor, or this node itself, gets the level. Without one,
            // nothing changes and nothing is invalidated.
            if (node instanceof Widget)
            {
                node.flags = level;
                this.invalidate();
                break;
            }
        }
    }

    public final void onFailure(final Object item, final Reply result)
    {
        // Remember failure (will not retry automatically)
        this.state = AdBanner.STATE_FAILED;
        // State FAILED is not IDLE, so loadBanner never sends another request for this banner.
        CoreUtil.logError("Banner failed(" + this.adId + "_" + this.siteId + "): " + result.label);

        // Lower hosting widget
        this.setPriority(0);
    }

    public final void onSuccess(final Object item, final Reply result)
    {
        // LOADED is set even when decoding fails later. The failure branch then overwrites it with
        // MISSING.
        this.state = AdBanner.STATE_LOADED;
        boolean success = false;

        // Got an image ?
        Value2 value = result.payload;
        // A null payload falls through to the failure branch.
        if (value != null)
        {
            // Extract image
            Value2 imgBlob = value.getByKey("content");

            // Extract various additional info
            String adId = value.getByKey("adid").toString();

            // Store asset when present
            byte[] imgBytes = null;
            // A reply without content reuses the asset saved earlier under the reply's adid.
            if (imgBlob != Value2.NULL)
            {
                // Get image data
                imgBytes = imgBlob.getByKey("bytes").asBytes();

                // Keep asset
                this.host.saveBytes(adId, imgBytes);
            }
            else
            {
                // Use stored asset once, then drop it
                imgBytes = this.host.loadBytes(adId);
                if (imgBytes != null)
                {
                    // The stored asset is used once. Clearing it means the next content-less reply
                    // finds nothing and marks the banner missing.
                    this.host.saveBytes(adId, null);
                }
            }

            // Create image
            if (imgBytes != null)
            {
                Bitmap asset = Bitmap.load(imgBytes);
                if (asset != null)
                {
                    success = true;

                    // Add data for click tracking
                    value.putPair(Value2.ofString("content"), Value2.NULL);
                    this.userData = value;

                    // Make active again
                    this.flags = 11;
                    this.setPriority(3);

                    // Replace animation frames
                    this.animation = asset;

                    // Inform rendering
                    this.invalidate();
                }
            }
        }

        // Set error state
        if (!success)
        {
            // Remember failure (will not retry automatically)
            this.host.entries.put(this.key, "");
            // The empty entry makes every later loadBanner for this key go straight to MISSING.
            this.state = AdBanner.STATE_MISSING;
        }
    }

    /**
     * Calling loadBanner on every paint sends the request once the banner is IDLE and the session
     * becomes ready.
     */
    public final void paint(final Graphics g, GameScreen gameScreen,
                                   final Style style,
                                   final int visibleWidth, final int visibleHeight)
    {
        // Make sure all is good
        this.loadBanner();

        // Paint picture
        super.paint(g, gameScreen, style, visibleWidth, visibleHeight);
    }

    /**
     * Stringification
     */
    public final String toString()
    {
        return "Core";
    }
}
