/*
 * Canvas component whose painting is done by a script job: its own painter, or else the node's
 * handler 10. paint() borrows a Microthread from the host and sets slots 1–5 to this item, the
 * graphics, style, width and height before running the job. It always returns the thread in
 * finally, and containsPoint() never reports a hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CanvasItem extends Component {
	private AppManager host;
	private Widget node;
	private Job painter;

	public CanvasItem(AppManager host, Widget node, Style style, Job painter) {
		super(style);
		this.host = host;
		this.node = node;
		this.painter = painter;
	}

	protected final String getTypeName() {
		return "Canvas";
	}

	public final boolean containsPoint(int x, int y) {
		return false;
	}

	protected final void paint(Graphics g, GameScreen fm, Style style, int width, int height) {
		Job h;
		if ((h = this.painter) == null) {
			h = this.node.getHandler(10);
		}
		if (h != null) {
			Microthread ctx	= this.host.getCurrent();
			try {
				ctx.setObject(1, this);
				ctx.setObject(2, g);
				ctx.setObject(3, style);
				ctx.setInt(4, width);
				ctx.setInt(5, height);
				ctx.execute(h);
			} finally {
				this.host.setCurrent(ctx);
			}
		}
	}
}
