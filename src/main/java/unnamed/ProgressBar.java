package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends Component implements Animatable {
  private int progress;
  private int max;
  private int startTime;

  public ProgressBar(Style style, int width, int height) {
    super(style, width, height);
  }

  protected final String getTypeName() {
    return "Progress";
  }

  /**
   * Sets the relative progress as a value between 0 and max.
   *
   * @param progress
   *          Progress value between 0 and max.
   * @param max
   *          Value that corresponds to 100% progress.
   */
  public final void setProgress(int progress, int max) {
    // Progress is clamped into 0..max, so -5 with max 100 stores 0 and 150 stores 100. A max of 0
    // forces progress to 0 and selects the indeterminate mode in animate and paint.
    this.progress = progress < 0 ? 0 : progress > max ? max : progress;
    this.max = max;
    invalidate();
  }

  protected final int getContentHeight(int width) {
    return super.style.gapLeft;
  }

  public final int animate(int time) {
    GameScreen g = GameScreen.getInstance();
    int layer = g.getLayerOrder(this);
    if (layer == 0 || max != 0) {
      return 0;  // hidden, or no longer indeterminate
    }
    if (startTime == 0) {
      startTime = time; // first tick
    }
    // The strip advances one step per 25 time units since the first tick, so 1000 units later
    // progress is 40.
    this.progress = (time - startTime) / 25;
    invalidate();
    return 200;
  }

  public final void paint(Graphics g, GameScreen s, Style pi, int w, int h) {
    int progress = this.progress;
    int max = this.max;
    if (max == 0) {
      // Registered again on every paint while indeterminate, so animate keeps receiving ticks.
      GameScreen.getInstance().addAnimation(this);
      // indeterminate progress bar
      // animate progress bar
      Bitmap icon = pi.iconNormal;
      Image img = icon.image;
      int imgw = img.getWidth();
      int imgh = img.getHeight();
      // source offset of first chunk
      int complW = imgw - progress % imgw;
      // first partial image
      for (int x = 0, dw; x < w; x += dw) {
        dw = imgw - complW;
        g.drawRegion(img, complW, 0, dw, imgh, 0, x, 0, Graphics.LEFT | Graphics.TOP);
        // After the first slice every tile starts at source column 0 and is drawn at full image
        // width.
        complW = 0; // reset
      }
      return;
    }

    // determinate progress bar
    int mw = (int)((long)progress * w / max);

    // draw left side
    g.setColor(pi.insetTop);
    g.fillRect(0, 0, mw, h);

    // draw right side
    g.setColor(pi.insetLeft);
    g.fillRect(mw, 0, w - mw, h);
  }
}
