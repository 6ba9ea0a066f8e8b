/*
 * Shows one child inside a viewport and scrolls it with an animated Transition on each axis.
 * layoutChildren measures the child, caches its size in contentWidth and contentHeight, and snaps
 * both scroll positions back into range. setScrollX and setScrollY clamp the requested position,
 * retarget the transition, announce a scroll action and register the view as an animation.
 * animate() then steps both transitions until they settle. paint() shifts the Graphics by the
 * current scroll values, handlePointer turns drags into scrolling and relays other events in child
 * coordinates, and scrollIntoView picks a target that brings a span into view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollView
    extends Component
    implements Animatable
{
    /** Child component */
    private Component content;

    /** Cached content size */
    int contentWidth;
    /**
     * These hold the size found by the last layoutChildren and stay zero until the first layout.
     * Clamping in setScrollX/Y and getMaxScrollX/Y relies on them.
     */
    int contentHeight;

    /** Scroll unit */
    int scrollUnit = 50;

    /** Horizontal/vertical scroll transitions */
    Transition horizontalScroll = new Transition(300);
    /**
     * Both axes are built with the same setting. value is the position painted now, and endValue
     * is the target that clamping and scrollBy work from.
     */
    Transition verticalScroll = new Transition(300);

    /**
     * Pointer position and scroll targets are captured on press (event 1). Drag events (event 3)
     * then measure their offset from these.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    /** The scroll position the drag started from */
    private int dragScrollX, dragScrollY;


    /**
     * Create panel with content
     */
    public ScrollView(final Style style, final Component content)
    {
        // Passes -100 for both dimensions, the same value setChild replaces in the child's
        // explicit width.
        this(style, content, -100, -100);
    }

    /**
     * Create panel with content at position
     */
    public ScrollView(final Style style, final Component content, final int width, final int height)
    {
        // The content is attached only after the superclass constructor has run.
        super(style, width, height);

        // Add content
        setChild(0, content);
    }

    protected final String getTypeName()
    {
        return "Scrollable";
    }

    /**
     * Set current scroll unit
     */
    public final void setScrollUnit(int scrollUnit)
    {
        if (scrollUnit < 0)
        {
            // Negative units become 0. A unit of 0 makes setScrollX and setScrollY do nothing and
            // return false.
            scrollUnit = 0;
        }
        this.scrollUnit = scrollUnit;
    }

    /**
     * Fill a state array
     */
    public final boolean fillScrollState(final int[] state)
    {
        // Slots 0 to 2 hold the horizontal current value, view width and content width. Slots 3 to
        // 5 hold the same for the vertical axis. The array needs at least six entries, and the
        // method always returns true.
        state[0] = horizontalScroll.value;
        state[0+1] = getViewWidth();
        state[0+2] = this.contentWidth;
        state[3] = verticalScroll.value;
        state[3+1] = getViewHeight();
        state[3+2] = this.contentHeight;
        return true;
    }

    /**
     * Get scrolled dimensions
     */
    public final int getScrollWidth()
    {
        return this.contentWidth;
    }
    public final int getScrollHeight()
    {
        return this.contentHeight;
    }

    /**
     * Get scrolled view dimensions
     */
    public final int getViewWidth()
    {
        // The view is the widget size minus the style's total insets. For example, a width of 240
        // with a total of 10 leaves 230.
        return this.getWidth() - this.style.getTotalWidth();
    }
    public final int getViewHeight()
    {
        return this.getHeight() - this.style.getTotalHeight();
    }

    /**
     * Current scrolling value
     */
    public final int getScrollX()
    {
        return this.horizontalScroll.value;
    }
    public final int getScrollY()
    {
        return this.verticalScroll.value;
    }

    /**
     * Target scrolling value
     */
    public final int getScrollTargetX()
    {
        return this.horizontalScroll.endValue;
    }
    public final int getScrollTargetY()
    {
        return this.verticalScroll.endValue;
    }

    /**
     * Largest scrolling value: the content past the view
     */
    public final int getMaxScrollX()
    {
        // For example, content 500 wide in a 200-wide view allows 300. Content narrower than the
        // view gives 0.
        return Math.max(0, this.contentWidth - this.getViewWidth());
    }
    public final int getMaxScrollY()
    {
        return Math.max(0, this.contentHeight - this.getViewHeight());
    }

    /**
     * Scroll by a distance from the target scrolling value
     */
    public final void scrollBy(int dx, int dy)
    {
        // Offsets are added to the target, not the current value, so repeated calls during an
        // animation add up. Two scrollBy(0, 50) calls from rest aim at 100 even before the first
        // move finishes.
        this.setScrollX(this.horizontalScroll.endValue + dx);
        this.setScrollY(this.verticalScroll.endValue + dy);
    }

    /**
     * Set scrolling position
     */
    public final boolean setScrollY(int value)
    {
        // Correct value range
        if (this.scrollUnit > 0)
        {
            final int viewHeight = this.getViewHeight();
            // The bottom clamp is applied first and then the zero clamp. With content 400 high,
            // view 150 and value 300, the result is 250. When the content is shorter than the
            // view, the first clamp goes negative and the second pulls it back to 0.
            if (value + viewHeight > this.contentHeight)
            {
                value = this.contentHeight - viewHeight;
            }
            if (value < 0)
            {
                value = 0;
            }

            // Update only if needed
            if (this.verticalScroll.endValue != value)
            {
                // Retarget transition
                this.verticalScroll.retarget(value);

                // Animating
                GameScreen.getInstance().dispatchAction(this, -8/*scroll*/);
                // A scroll action (-8) is sent and the animation registered only when the target
                // really changes. That is the only case that returns true.
                GameScreen.getInstance().addAnimation(this);
                return true;
            }
        }
        return false;
    }
    public final boolean setScrollX(int value)
    {
        // Correct value range
        if (this.scrollUnit > 0)
        {
            // Same clamping as setScrollY, applied to width.
            final int viewWidth = this.getViewWidth();
            if (value + viewWidth > this.contentWidth)
            {
                value = this.contentWidth - viewWidth;
            }
            if (value < 0)
            {
                value = 0;
            }

            // Update only if needed
            if (this.horizontalScroll.endValue != value)
            {
                // Retarget transition
                this.horizontalScroll.retarget(value);

                // Animating
                GameScreen.getInstance().dispatchAction(this, -8/*scroll*/);
                GameScreen.getInstance().addAnimation(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Smartly scroll so that an area is visible
     */
    boolean scrollIntoView(final boolean horizontal, final boolean instant,
                           final int start, final int end)
    {
        // Get view size
        final int size = (horizontal?this.getViewWidth():this.getViewHeight());

        // Check distance in between
        int margin = 0;
        // The margin is a quarter of the view, added only when not instant and the span is smaller
        // than the view. instant does not skip the animation; it only drops the margin.
        if (!instant && end - start < size)
        {
            margin = size / 4;
        }

        // Get current range
        final int oldStart = (horizontal?this.horizontalScroll.value:this.verticalScroll.value);
        // The visible range comes from the current animated value, not the target. While a scroll
        // is still moving, the decision is made against where the view is now.
        final int oldEnd = oldStart + size;

        // Get target
        int targetScroll = 0;
        // The span is larger than the view after the margin. It stays put if its start or end is
        // already visible. Worked example: view 100, instant, span 0..250, oldStart 300. end 250 <
        // 300, so the target becomes 150.
        if (end - start - margin > size)
        {
            // Start visible
            if (oldStart <= start && start < oldEnd)
            {
                // Unchanged
                return false;
            }
            // End visible
            if (oldStart <= end && end < oldEnd)
            {
                // Unchanged
                return false;
            }
            // Object after
            if (end < oldStart)
            {
                // Align to end
                targetScroll = end - size;
            }
            // Object before
            else if (start < oldEnd)
            {
                // Unchanged
                return false;
            }
            // Align to start
            else
            {
                // Reached only when start ≥ oldEnd, meaning the span lies wholly after the view,
                // so its start is aligned to the top.
                targetScroll = start;
            }
        }
        else
        {
            // Start is visible, object fits properly
            if (start - margin < oldStart)
            {
                // Align to start
                targetScroll = start - margin;
            }
            // End is visible, object fits properly
            else if (end + margin < oldEnd)
            {
                // Unchanged
                return false;
            }
            // Align to end
            else
            {
                // Align so that end is properly visible
                targetScroll = end - size + margin;
            }
        }

        // Use scroll function
        if (horizontal)
        {
            // Example for the fitting case: view 200, span 300..350. The margin is 50, oldStart is
            // 0 and oldEnd is 200. The target becomes 350 − 200 + 50 = 200. The result goes
            // through setScrollX/Y, which clamp it and animate.
            return this.setScrollX(targetScroll);
        }
        else
        {
            return this.setScrollY(targetScroll);
        }
    }


    // ---------- childs ----------

    public final int getChildCount()
    {
        // There is always one child slot, even when content is null. getChild ignores its index.
        return 1;
    }

    public final Component getChild(final int i)
    {
        return this.content;
    }

    public final void setChild(final int i, final Component child)
    {
        if (child != null)
        {
            // The child gets this view as parent, and an explicit width of -100 on it is replaced
            // by 0.
            child.parent = this;
            if (child.explicitWidth == -100)
            {
                child.explicitWidth = 0;
            }
        }
        // Null is stored as no content. Measurement then returns 0, and layout and paint skip the
        // child.
        this.content = child;
    }


    // ---------- content ----------

    protected final int getContentWidth()
    {
        if (this.content != null)
        {
            return this.content.getPreferredWidth();
        }
        return 0;
    }
    protected final int getContentHeight(int width)
    {
        if (this.content != null)
        {
            return this.content.getPreferredHeight(width);
        }
        return 0;
    }


    // ---------- render ----------

    protected final int layoutChildren(final int absX, final int absY, int width, int height)
    {
        // Update size as if no scroll constraints
        if (this.content != null)
        {
            // A FlowPanel gets the full layout size, except on an axis where it reports a
            // percentage; that axis is resolved with percentOf against the layout size. Its own
            // bounds after layout then become the content size.
            if (this.content instanceof FlowPanel)
            {
                FlowPanel panel = (FlowPanel)this.content;
                int childWidth = width;
                int childHeight = height;

                // Check for "100%" and apply
                if (panel.hasPercentWidth())
                {
                    childWidth = GameScreen.percentOf(panel.getPreferredWidth(), width);
                }
                if (panel.hasPercentHeight())
                {
                    childHeight = GameScreen.percentOf(panel.getPreferredHeight(0), height);
                }

                // Layout child
                panel.layout(0, 0,
                               childWidth, childHeight);

                // Track dimensions
                this.contentWidth = panel.bounds.width;
                this.contentHeight = panel.bounds.height;
            }
            else
            {
                // Check for "100%" and apply
                this.contentWidth = GameScreen.percentOf(this.content.getPreferredWidth(), width);
                // Other children have their height measured at the width already resolved above.
                this.contentHeight = GameScreen.percentOf(this.content.getPreferredHeight(this.contentWidth), height);

                // Layout
                this.content.layout(0, 0,
                                      this.contentWidth, this.contentHeight);
            }

            // Apply scrolling limits
            int scrollX = this.horizontalScroll.endValue;
            // Scroll targets are re-clamped against the new content size and applied with
            // setImmediate, so they jump rather than animate. Example: content 300 high, height
            // 200 and old target 250 give 100.
            if (scrollX + width > this.contentWidth)
            {
                scrollX = this.contentWidth - width;
            }
            if (scrollX < 0)
            {
                scrollX = 0;
            }
            int scrollY = this.verticalScroll.endValue;
            if (scrollY + height > this.contentHeight)
            {
                scrollY = this.contentHeight - height;
            }
            if (scrollY < 0)
            {
                scrollY = 0;
            }

            this.horizontalScroll.setImmediate(scrollX);
            this.verticalScroll.setImmediate(scrollY);
        }

        // The result is the cached contentHeight. It is left unchanged when there is no content.
        return this.contentHeight;
    }

    protected final void paint(Graphics g, GameScreen screen,
                                      final Style style,
                                      final int widgetWidth, final int widgetHeight)
    {
        // Offset
        g.translate(-this.horizontalScroll.value, -this.verticalScroll.value);

        // Render
        if (this.content != null)
        {
            // The content is painted inside a translation by the negative current scroll values.
            // The translation is undone afterwards, so later painting on g is not shifted.
            GameScreen.paintNode(g, screen, this.content);
        }

        // End
        g.translate(this.horizontalScroll.value, this.verticalScroll.value);
    }


    // ---------- events ----------

    /**
     * Map animations
     */
    public final int animate(final int animClock)
    {
        // Always rerender
        this.repaint();

        // Update transitions
        boolean animH = this.horizontalScroll.step(2, animClock);
        // Both transitions step on every tick. The result is 40 while either reports it is still
        // moving, and 0 once neither does.
        boolean animV = this.verticalScroll.step(2, animClock);

        // Update only when animating
        return (animH || animV)?40:0;
    }

    /**
     * Handle mouse events
     */
    public final boolean handlePointer(int event, int x, int y)
    {
        // Dragging
        if (event == 3)
        {
            // Get delta
            int deltaX = this.dragStartX - x;
            // The delta is the press point minus the current point. Moving the pointer from y 100
            // up to 70 gives 30, so the target becomes dragScrollY + 30.
            int deltaY = this.dragStartY - y;

            // Update scroll values
            this.setScrollX(this.dragScrollX + deltaX);
            this.setScrollY(this.dragScrollY + deltaY);
            // Drag events are used up here and never reach the child.
            return true;
        }

        // Dragged from ?
        if (event == 1)
        {
            this.dragStartX = x;
            this.dragStartY = y;
            this.dragScrollX = this.horizontalScroll.endValue;
            // The drag base is the target at press time, so a drag continues from where any
            // running animation was heading. Non-drag events are shifted into child coordinates:
            // bounds and style insets are subtracted and the current scroll added.
            this.dragScrollY = this.verticalScroll.endValue;
        }

        // Relay to child
        return this.content.handlePointer(event,
                                        x - this.bounds.x - this.style.getTotalLeft() + this.horizontalScroll.value,
                                        y - this.bounds.y - this.style.getTotalTop() + this.verticalScroll.value);
    }

    /**
     * Initialize scrolling position without animations
     */
    public final void setScrollPosition(final int scrollX, final int scrollY)
    {
        // Skips clamping, the scroll action and animation. Out-of-range values stay until the next
        // layoutChildren clamps them.
        this.horizontalScroll.setImmediate(scrollX);
        this.verticalScroll.setImmediate(scrollY);
    }
}
