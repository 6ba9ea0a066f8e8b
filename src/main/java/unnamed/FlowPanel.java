/*
 * Lays children out left to right in lines and paints the visible ones. A new line starts when a
 * child that breaksBefore would overflow the width, or after any child that breaksAfter.
 * measureFlow computes the preferred size with the same wrap rules as layoutChildren but without
 * gaps. layoutChildren places each child, then may shift whole rows for alignment through
 * layoutRow and shiftChildBounds. Children live in a growable array whose first childCount slots
 * are used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FlowPanel extends Component {

	int childCount;
	/**
	 * Slots from childCount onward are kept null.
	 */
	private Component[] children = new Component[8];

	public FlowPanel(final Style style, final int width, final int height) {
		super(style,width,height);
		childCount = 0;
	} // FlowPanel

	protected String getTypeName() { return "Flow"; }

	public final int getChildCount() {
		return this.childCount;
	}

	public final Component getChild(final int index) {
		if (0 > index || index >= this.childCount) return null;

		return this.children[index];
	}

	private void ensureCapacity(final int min) {
		if (min > this.children.length) {
			final int add = 8;
			// Grows to eight more than requested, so needing 9 slots in an 8-slot array gives 17.
			final Component[] newChildren = new Component[min + add];
			System.arraycopy(this.children, 0, newChildren, 0, this.childCount);
			this.children = newChildren;
		}
	}

	public final void removeAllChildren() {
		this.invalidate();

		final int n = this.childCount;
		this.childCount = 0;
		final Component[] array = this.children;

		for (int i = 0; i < n; i++) {
			this.relink(array[i], null);
			array[i] = null;
		}
	}

	public final void insertChild(final int index, final Component child) {
		// An index equal to childCount appends through addChild; a negative index or one past
		// childCount is ignored.
		if (index == this.childCount) this.addChild(child);
		else if (0 <= index && index < this.childCount) {
			this.invalidate();
			this.ensureCapacity(this.childCount + 1);

			child.parent = this;

			final int n = this.childCount;
			// Shifts from the end downward so no element is overwritten before it moves.
			for (int j = n; j-- > index;)
				this.children[j + 1] = this.children[j];

			this.children[index] = child;
			this.childCount++;
		}
	} // insertChild

	public final void setChild(final int index, final Component child) {
		if (index == this.childCount) this.addChild(child);
		else if (0 <= index && index < this.childCount) {
			this.invalidate();

			child.parent = this;

			relink(this.children[index], child);

			this.children[index] = child;
		}
	} // setChild

	public final FlowPanel addChild(final Component child) {
		this.invalidate();
		this.ensureCapacity(this.childCount + 1);

		child.parent = this;

		this.children[this.childCount++] = child;
		return this;
	} // addChild

	public final void removeChildAt(final int index) {
		if (index < 0 || index >= this.childCount) return;

		this.invalidate();

		final int n = this.childCount - 1;
		final Component[] children = this.children;

		relink(children[index], null);

		// Closes the gap by shifting later children left, then clears the freed last slot.
		if (index < n) for (int j = index; j < n; j++)
			children[j] = children[j + 1];

		children[--this.childCount] = null;
	} // removeChildAt

	public final void removeChild(final Component child) {
		final int i = this.indexOfChild(child);
		if (i >= 0) this.removeChildAt(i);
	}

	protected final int getContentWidth() {
		// With width 0 the remaining space in measureChild is never positive, so stretching and
		// limited children measure as 0.
		return measureFlow(false, 0);
	}

	private static int measureChild(final Component child, final int width, final int lineW) {

		if (child.hasPercentWidth())
			return GameScreen.percentOf(child.getPreferredWidth(), width);

		// When the line is already full, this falls back to the whole width. For width 100 and
		// lineW 70 the result is 30, and a 0x100 child hinted at 50 is cut to 30; with lineW 100
		// it becomes 100.
		final int remain = width - lineW;
		final int maxWidth = remain > 0 ? remain : width;

		// stretch to the remaining width
		if ((child.flags & 0x80) != 0) return maxWidth;

		final int hint = GameScreen.percentOf(child.getPreferredWidth(), width);
		// limit to the remaining width
		if ((child.flags & 0x100) != 0 && hint > maxWidth) return maxWidth;

		return hint;
	} // measureChild

	protected final int getContentHeight(final int width) {
		return measureFlow(true, width);
	}

	private int measureFlow(final boolean vertical, final int width) {
		int y = 0;
		int lineW = 0, lineH = 0;
		int maxW = 0;

		final int n = this.childCount;
		for (int i = 0; i < n; i++) {
			final Component child = this.getChild(i);
			if (!child.isVisible()) continue;

			final int w = measureChild(child, width, lineW);
			final int h = child.getPreferredHeight(w);

			if (h < 0)
				throw new RuntimeException("Ambiguous: Flow height=0 and child height<0");

			// Overflow alone never wraps: a child moves to a new line only if it also
			// breaksBefore.
			final boolean needsWrap = lineW + w > width;
			if (child.breaksBefore() && needsWrap) {
				y += lineH;
				lineW = lineH = 0;
			}

			lineH = Math.max(lineH, h);
			lineW += w;
			maxW = Math.max(maxW, lineW);

			if (child.breaksAfter()) {
				y += lineH;
				lineW = lineH = 0;
			}
		}

		// The height adds the unfinished last line; the width is the widest line seen.
		return vertical ? y + lineH : maxW;
	} // measureFlow

	protected int layoutChildren(final int x, final int y, final int availWidth, final int availHeight) {
		int i, n = childCount;
		int maxWidth = 0, maxHeight = 0;
		final int gapX = super.style.gapLeft;
		final int gapY = super.style.gapTop;
		int lineHeight = 0, lineWidth = 0;
		int rowY = 0;

		for (i = 0; i < n; i++) {

			// Determine width

			final Component child = this.getChild(i);
			if (!child.isVisible()) {
				child.bounds.clear();
			} else {
				boolean resizeToContent = true;
				final int extentW = measureChild(child, availWidth, lineWidth);
				int extentH = 0;

				// Percent-height children and nested flows get a height up front. Others are laid
				// out with 0, and their resulting bounds height is used.
				if (child.hasPercentHeight() || child instanceof FlowPanel) {
					extentH = GameScreen.percentOf(child.getPreferredHeight(extentW), availHeight);
					resizeToContent = false;
					
				}

				// sub-layout to check wrap condition
				final boolean needsWrap = lineWidth + extentW > availWidth;
				if (child.breaksBefore() && needsWrap) {
					rowY += lineHeight + gapY;
					lineWidth = lineHeight = 0;
				}

				// arrange children on a line
				child.layout(x + lineWidth, y + rowY, extentW, extentH);

				// confirm heights
				if (resizeToContent) extentH = child.bounds.height;

				lineHeight = Math.max(lineHeight, extentH);
				// Each child adds a trailing horizontal gap, which maxWidth subtracts again.
				lineWidth += extentW + gapX;
				maxWidth = Math.max(maxWidth, lineWidth - gapX);

				// track forceBreak state
				if (child.breaksAfter()) {
					rowY += lineHeight + gapY;
					lineWidth = lineHeight = 0;
				}
			}
			// Recomputed after every child, so it includes the current unfinished line minus one
			// vertical gap.
			maxHeight = Math.max(maxHeight, rowY + lineHeight - gapY);
		}

		// inside a scroller, shrink to the content unless sized by percentage
		final boolean fitWidth = !this.hasPercentWidth() && parent instanceof ScrollView;
		// Inside a ScrollView, a dimension not given as a percentage shrinks to the content
		// instead of the available size.
		final boolean fitHeight = !this.hasPercentHeight() && parent instanceof ScrollView;

		// if flow node has alignment property and content needs arrangement
		if (super.style.anchor != 0 || super.style.gapLeft != 0) {

			// align as group
			final int vOff = fitHeight ? 0 : GameScreen.alignY(super.style.anchor, availHeight, maxHeight);

			int lastRow = -1, lastRowIndex = 0;
			int lrW = 0, lrH = 0;

			final int actualWidth = fitWidth ? maxWidth : availWidth;

			for (i = 0; i < n; i++) {
				final Component child = this.getChild(i);

				if (!child.isVisible()) continue;

				// if on a new row
				final int newRow = child.bounds.y;
				// Children of one line share the same y from layout, so a change in bounds.y
				// starts a new row for alignment.
				if (lastRow != newRow) {
					// align last row horizontally in available width
					if (i > lastRowIndex) layoutRow(lastRowIndex, i, actualWidth, lrW - gapX, lrH, vOff);
					lastRow = newRow;
					lastRowIndex = i;
					lrW = lrH = 0;
				}

				lrW += child.bounds.width + gapX;

				lrH = Math.max(lrH, child.bounds.height);
			}

			// align the last row
			if (lastRowIndex < n)
				layoutRow(lastRowIndex, n, actualWidth, lrW - gapX, lrH, vOff);

		}

		// The bounds add the style's total padding around either the content or the available
		// size, narrowed to short.
		bounds.width = (short) ((fitWidth ? maxWidth : availWidth) + super.style.getTotalWidth());
		bounds.height = (short) ((fitHeight ? maxHeight : availHeight) + super.style.getTotalHeight());

		return maxHeight;
	} // layoutChildren

	private void layoutRow(
		final int start, final int end, final int width,
		final int lineWidth, final int maxH, final int baseVOff) {

		// Rows with no height, or a zero width, are left unaligned.
		if (width <= 0 || maxH <= 0) return;

		int hOff = 0;
		if (lineWidth < width)
			hOff = GameScreen.alignX(super.style.anchor, width, lineWidth);

		for (int i = start; i < end; i++) {
			final Component child = getChild(i);
			// Vertical placement within the row uses style.gapRight as the alignment value.
			final int cellVOff = GameScreen.alignY(super.style.gapRight, maxH, child.bounds.height);
			shiftChildBounds(child, hOff, baseVOff + cellVOff);
		}
	} // layoutRow

	private void shiftChildBounds(final Component child, final int xOff, final int yOff) {
		if (!child.isVisible()) return;

		// Shifting a child also shifts its visible descendants, except those inside a ScrollView,
		// so nested layouts move with their parent.
		Rect rect = child.getBounds();
		rect.x += xOff;
		rect.y += yOff;
		// The children of a scroller are not shifted
		if (child instanceof ScrollView) return;

		int i, n = child.getChildCount();

		for (i = 0; i < n; i++)
			shiftChildBounds(child.getChild(i), xOff, yOff);
	} // shiftChildBounds

	protected final void paint(
		final Graphics g, final GameScreen game, final Style style,
		final int width, final int height) {

		final int offsetX = this.bounds.x + style.getTotalLeft();
		final int offsetY = this.bounds.y + style.getTotalTop();
		int childX, childY;
		final int transX = g.getTranslateX(), transY = g.getTranslateY();
		final int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		final int n = this.childCount;
		for (int i = 0; i < n; ++i) {
			final Component child = this.getChild(i);
			if (!child.isVisible()) continue;

			final Rect bounds = child.bounds;
			// The offset is taken against the current translation, so each child is placed
			// relative to the panel's starting translation rather than the previous child's.
			g.translate(
				bounds.x - offsetX + transX - g.getTranslateX(),
				bounds.y - offsetY + transY - g.getTranslateY());
			childX = g.getClipX();
			childY = g.getClipY();
			// After translating, the clip is in child coordinates; children whose box lies wholly
			// outside it are skipped.
			if (childY > bounds.height
			|| childX > bounds.width
			|| childY + clipH < 0
			|| childX + clipW < 0)
				continue;	// Component not visible.
			GameScreen.paintNode(g, game, child);
		} // for each child

	} // paint

}
