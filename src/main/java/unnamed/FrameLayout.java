/*
 * Window frame around a single child. layout() picks the window or wide-window skin and sizes the
 * frame from the skin's preferred size or the content's, then places it. It is either anchored at
 * a set point and clamped on screen, or aligned by the skin anchor. The content gets the frame's
 * area minus the skin margins, and paint() draws the skin and the content at the stored frame
 * origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameLayout extends Component {
	private Component content;
	/**
	 * Set by setAbsoluteCenterPosition(); once true, layout() positions the frame relative to
	 * offsetX and offsetY instead of aligning it.
	 */
	boolean centered;
	int offsetX;
	int offsetY;

	private int posX;
	private int posY;

	public FrameLayout(Component child) {
		super(GameScreen.getInstance().getSkin("window"), -100, -100);
		setChild(0, child);
	}

	protected final String getTypeName() {
		return "Frame";
	}

	public final int getChildCount() {
		return 1;
	}

	public final Component getChild(int index) {
		return this.content;
	}

	/**
	 * The index is ignored; the single child is replaced and, when not null, re-parented to this
	 * frame.
	 */
	public final void setChild(int index, Component child) {
		if (child != null) {
			child.parent = this;
		}

		this.content = child;
	}

	public final void setAbsoluteCenterPosition(int x, int y) {
		this.centered = true;
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * 0 gives 0; a negative value is a percentage of available; below -100 it fills available; a
	 * positive value adds the margin, capped at available. With available 240: -50 gives 120, 200
	 * with margin 20 gives 220, and 230 gives 240.
	 */
	private static int computeSize(int available, int value, int margin) {
		if (value == 0) {
			return 0;
		} else if (value < 0) {
			return value < -100 ? available : -value * available / 100;
		} else {
			return value + margin > available ? available : value + margin;
		}
	}

	/**
	 * Pulls the frame back inside the strip, but never below 0. With strip 240: pos 200 and size
	 * 60 gives 180, and size 300 gives 0.
	 */
	private static int clampPosition(int pos, int stripSize, int size) {
		int result = pos;
		if (pos + size > stripSize) {
			result = stripSize - size;
		}

		if (result < 0) {
			result = 0;
		}

		return result;
	}

	public final void layout(int x, int y, int width, int height) {
		Style window = GameScreen.getInstance().getSkin("window");
		Style wideWindow = GameScreen.getInstance().getSkin("widewindow");
		// Only the two stock skins are swapped by feature flags; a custom style is kept.
		if (super.style == window || super.style == wideWindow) {
			super.style = CoreUtil.hasFeature(11) && CoreUtil.hasFeature(15) ? wideWindow : window;
		}

		super.layout(x, y, width, height);
		if (this.content == null) {
			return;
		} else {
			Style skin = super.style;
			int marginX = skin.getTotalWidth();
			int marginY = skin.getTotalHeight();
			int prefWidth = skin.prefWidth;
			int prefHeight = skin.prefHeight;
			if (prefWidth == 0) {
				prefWidth = this.content.getPreferredWidth();
			}

			if (prefHeight == 0) {
				// Turns a negative preferred width into pixels the same way computeSize does, so
				// that the content's height is measured at its likely inner width (never below 0).
				int available = prefWidth;
				if (prefWidth < -100) {
					available = width;
				} else if (available < 0) {
					available = -available * width / 100;
				}
				int innerWidth;
				if ((innerWidth = available - marginX) < 0) {
					innerWidth = 0;
				}
				prefHeight = this.content.getPreferredHeight(innerWidth);
			}

			int frameWidth = computeSize(width, prefWidth, marginX);
			int frameHeight = computeSize(height, prefHeight, marginY);
			int left;
			int top;

			if (this.centered) {
				int anchorX;
				// A masked value of 1 centres the frame on offsetX and 8 puts its right edge
				// there. Any other value, including both bits together (9), puts the left edge
				// there.
				switch (skin.anchor & 13) {
					case 1:
						anchorX = this.offsetX - frameWidth / 2;
						break;
					case 8:
						anchorX = this.offsetX - frameWidth;
						break;
					default:
						anchorX = this.offsetX;
						break;
				}

				int anchorY;
				switch (skin.anchor & 50) {
					case 2:
						anchorY = this.offsetY - frameHeight / 2;
						break;
					case 32:
						anchorY = this.offsetY - frameHeight;
						break;
					default:
						anchorY = this.offsetY;
						break;
				}

				left = clampPosition(anchorX, width, frameWidth);
				top = clampPosition(anchorY, height, frameHeight);
			} else {
				left = GameScreen.alignX(skin.anchor, width, frameWidth);
				top = GameScreen.alignY(skin.anchor, height, frameHeight);
			}

			this.content.layout(left + skin.getTotalLeft(), top + skin.getTotalTop(),
					frameWidth - marginX, frameHeight - marginY);
			this.posX = left;
			this.posY = top;
		}
	}

	public final void paint(Graphics g, GameScreen screen) {
		if (this.content != null) {
			g.translate(this.posX, this.posY);
			Style skin = super.style;
			// The skin is sized from the content's laid-out size plus margins, not from the size
			// computed in layout().
			skin.paint(this, g, this.content.getWidth() + skin.getTotalWidth(), this.content.getHeight() + skin.getTotalHeight(), true);
			GameScreen.paintNode(g, screen, this.content);
		}
	}
}
