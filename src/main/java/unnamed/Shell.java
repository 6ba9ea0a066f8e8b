/*
 * Top-level container with exactly two children, the content at index 0 and a soft key bar, and it
 * holds keyboard focus for everything inside it. Layout gives the bar a bottom strip or a right
 * column and the rest to the content, then picks an initial focus. Keys pass through a fixed
 * chain: an open menu, the soft keys, the focused component, the handler, and then directional
 * navigation. Navigation walks the tree with findNextFocus, filters candidates by position and
 * falls back to scrolling the nearest ScrollView. setFocused keeps the old and new components and
 * the screen informed of each change.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A top-level component responsible for holding the main content
*/
public final class Shell extends Component {
    private Component content;
    protected Component focused;
    protected NodeResolver handler;
    protected MenuBar softKeyBar;
    /**
     * Set by findNextFocus when its walk passes a ScrollView and read by handleKey right after
     * each call; being static, it only describes the most recent call.
     */
    private static boolean foundPanel;
    /**
     * NamedViewGroup and ScrollView content is returned as is; anything else is placed in a new
     * ScrollView with the default skin and the given size.
     */
    private static Component wrap(Component content,int width,int height) {
        return (content instanceof NamedViewGroup || content instanceof ScrollView)
                    ?content
                    :new ScrollView(GameScreen.getInstance().getDefaultSkin(),content,width,height);
    }
    public static Shell createWindow(Component content) {
        // Window content is wrapped and then placed in a FrameLayout, which getTypeName reports as
        // "Popup".
        return new Shell(GameScreen.getInstance().getSkin("window.shell"),new FrameLayout(wrap(content,0,0)));
    }
    public static Shell createForm(Component content) {
        // Form content is wrapped with size -100 by -100, the same values the shell sets for
        // itself.
        final Shell b=new Shell(GameScreen.getInstance().getSkin("form.shell"),wrap(content,-100,-100));
        b.flags|=4; // form flag
        return b;
    }
    private Shell(Style skin) {
        super(skin);
        setSize(-100,-100);
        // The soft key bar exists from construction, so getChild(1) and layout use it without a
        // null check.
        this.softKeyBar=new MenuBar(this);
    }
    public Shell(Style skin,Component content) {
        this(skin);
        // setChild also makes the shell the content's parent.
        setChild(0,content);
    }
    protected final String getTypeName() {
        if(getChild(0) instanceof FrameLayout)
            return "Popup";
        return "Shell";
    }
    public final ScrollView findPanel() {
        // Depth-first search from the content, including the content itself, returning the first
        // ScrollView or null.
        return (ScrollView)findChild(content,true);
    }
    /**
     * With bresize true it looks for a ScrollView, otherwise for a FlowPanel. Children are
     * searched in index order, and a null start returns null.
     */
    private Component findChild(Component c,boolean bresize) {
        Component r;

        if(bresize) {
            if(c instanceof ScrollView)
                return c;
        } else {
            if(c instanceof FlowPanel)
                return c;
        }
        if(null!=c)
            for(int i=0; i<c.getChildCount(); i++)
                if(null!=(r=findChild(c.getChild(i),bresize)))
                    return r;
        return null;
    }
    /*
    *Fill the scroll state of the focused scroll view, else of the shell's own
    */
    public final boolean fillScrollState(final int[] keys) {
        ScrollView panel;

        panel=null;
        if(null!=focused)
            panel=focused.findPanel();
        if(null==panel)
            panel=findPanel();
        if(null!=panel)
            return panel.fillScrollState(keys);
        // With no panel found, the content fills the state itself.
        return getChild(0).fillScrollState(keys);
    }
    public final int getChildCount() {
        // Fixed at two: index 0 is the content, and any other index returns the soft key bar.
        return 2;
    }
    public final Component getChild(int index) {
        return (0==index)?content:softKeyBar;
    }
    public final void setChild(int index,Component c) {
        if(0==index) {
            // Any index other than 0 is ignored, so the soft key bar cannot be replaced.
            if(null!=c)
                c.parent=this;
            this.content=c;
        }
    }
    public final void setHandler(NodeResolver handler) {
        this.handler=handler;
    }
    public final NodeResolver getHandler() {
        return handler;
    }
    public final void updateSoftKeys() {
        this.softKeyBar.refreshItems();
    }
    public final boolean isForm() {
        if(0==(flags&4))
            return false;
        return true;
    }
    public final boolean isFrozen() {
        if(0==(flags&0x20))
            return false;
        return true;
    }
    public final Component getFocused() {
        return focused;
    }
    protected final void layoutPanel(int code) {
        Component focusNow;
        ScrollView panel;

        // Scrolls the focused component's bounds into its enclosing panel. Nothing happens without
        // focus, without a panel, or when the panel's scrollUnit is not positive.
        if(null!=(focusNow=focused)&&null!=(panel=focusNow.findPanel())) {
            short x,y;
            int x2,y2;

            x=focusNow.bounds.x;
            x2=x;
            x2+=focusNow.bounds.width;
            y=focusNow.bounds.y;
            y2=y;
            y2+=focusNow.getHeight();
            if(panel.scrollUnit>0) {
                boolean byRow;

                // For codes 1 and 6 the horizontal call gets true and the vertical call false; for
                // other codes it is the reverse.
                byRow=(code==1 || code==6); // up or down
                panel.scrollIntoView(true,byRow,x,x2);
                panel.scrollIntoView(false,!byRow,y,y2);
            }
        }
    }
    public final void setFocused(Component value,int actionCode) {
        Component forig;

        forig=focused;
        // The field is updated before either updateFocus call so both components see the new
        // focus.
        focused=value;
        if(null!=forig)
            forig.updateFocus();
        if(null!=value) {
            value.updateFocus();
            // Action -2 is dispatched only when focus really changes, while refocusing the same
            // component still refreshes it.
            if(value!=forig)
                GameScreen.getInstance().dispatchAction(value,-2);
            // -1 means no screen action; handleKey passes its direction code here.
            if(-1!=actionCode)
                GameScreen.getInstance().queueScreenAction(this,actionCode);
        }
    }
    public final boolean isFocusWithin(Component c) {
        // Walks up from c, c included, to the nearest focusable component and answers whether that
        // one holds focus. A non-focusable part of the focused component therefore counts, but a
        // separate focusable child inside it does not.
        while(null!=c) {
            if(c.isFocusable()) {
                if(c==focused)
                    return true;
                return false;
            }
            c=c.parent;
        }
        return false;
    }
    /**
     * Walks the tree in forward order (byRow true) or reverse order from c and returns the next
     * focusable component. It returns null when the walk reaches the root or comes back to c.
     */
    protected static Component findNextFocus(boolean byRow,Component c) {
        Component x,p,origin;
        boolean skipChildren;

        foundPanel=false;
        origin=x=c;
        // A focusable container counts as one stop, so the walk starts past its children instead
        // of entering them.
        skipChildren=(1<=x.getChildCount() && x.isFocusable());
        while(null!=x) {
            p=x.parent;
            if(skipChildren || 0>=x.getChildCount()) {
                if(null==p)
                    return null;
                // At a leaf or a container being skipped, move to the sibling. If there is none,
                // climb to the parent and mark it so its children are not revisited.
                x=(byRow?x.getNextSibling():x.getPreviousSibling());
                if(null==x) {
                    x=p;
                    skipChildren=true;
                }
                else skipChildren=false;
            } else x=(byRow?x.getFirstChild():x.getLastChild());
            // A container with no first or last child falls back to its parent.
            if(null==x)
                x=p;
            // Any ScrollView passed on the way sets foundPanel, even one that is not returned.
            if(x instanceof ScrollView)
                foundPanel=true;
            // A parent reached by climbing is also tested, so a focusable ancestor can be
            // returned.
            if(x.isFocusable())
                return x;
            if(x==origin)
                break;
        }
        return null;
    }
    /**
     * Returns false for null and true when x has no panel. Otherwise it compares x's bounds with
     * values taken from the panel's scroll positions and view size; zero or negative sizes give
     * false.
     */
    private static boolean hasRoomFor(Component x) {
        ScrollView panel;

        if(null==x)
            return false;
        if(null==(panel=x.findPanel()))
            return true;

        final Rect after=x.bounds;
        final int sbw=panel.horizontalScroll.value;
        final int sbh=panel.verticalScroll.value;
        final int vpwidth=panel.getViewWidth();
        final int vpheight=panel.getViewHeight();
        final int x0=vpwidth;
        final int y0=sbh;
        final int w0=sbw;
        final int h0=vpheight;
        final short w1=after.width;
        final short h1=after.height;

        if(x0<=0 || h0<=0 || w1<=0 || h1<=0)
            return false;
        final  short x1=after.x;
        final short y1=after.y;
        final int x2=x0+w0;
        final int y2=y0+h0;
        final int x3=x1+w1;
        final int y3=y1+h1;

        if((x2>=w0 && x2<=x1)
            || (y2>=y0 && y2<=y1)
            || (x3>=x1 && x3<=w0)
            || (y3>=y1 && y3<=y0))
            return false;
        return true;
    }
    protected final int layoutChildren(int x,int y,int w,int h) {
        // Bit 0x400 stays set for the length of the layout and is cleared in finally, even if a
        // child layout throws.
        this.flags|=0x400;
        try {
            if(handler instanceof Menu) {
                Menu mdiMenuBar;
                boolean overlay;

                overlay=false;
                mdiMenuBar=(Menu)handler;
                // The overlay case needs both feature 11 and feature 15.
                if(CoreUtil.hasFeature(11) && CoreUtil.hasFeature(15))
                    overlay=true;
                // Height changes apply only to a menu without an owner. Its items get height 0, or
                // -100 when the menu is ownerless and not overlaid.
                if(null==mdiMenuBar.owner)
                    if(overlay)
                        mdiMenuBar.parent.setHeight(-30);
                    else mdiMenuBar.setHeight(-100);
                int dy=(null==mdiMenuBar.owner && !overlay)?-100:0;
                final int count=mdiMenuBar.childCount;
                for(int i=0; i<count; i++)
                    mdiMenuBar.getChild(i).setHeight(dy);
            }
            if((softKeyBar).isVisible()) {
                if(!CoreUtil.hasFeature(15)) {
                    // Default placement puts a strip at the bottom, as tall as the bar's preferred
                    // height, with the content above it.
                    int borderHeight=(softKeyBar).getPreferredHeight(0);
                    if(null!=content)
                        content.layout(x,y,w,h-borderHeight);
                    (softKeyBar).layout(x,y+h-borderHeight,w,borderHeight);
                } else {
                    // Soft keys placed in a column on the right side
                    int borderWidth=w/5;
                    // The column width is w/5, or w/7 with feature 11. Otherwise it is widened to
                    // fit "Options  " plus 5 pixels: for example, w=240 gives 48, and a text width
                    // of 50 raises it to 55.
                    if(CoreUtil.hasFeature(11))
                        borderWidth=w/7;
                    else {
                        final Font zFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

                        int t=zFont.stringWidth("Options  ")+5;
                        if(t>borderWidth)
                            borderWidth=t;
                    }
                    if(null!=content)
                        content.layout(x,y,w-borderWidth,h);
                    softKeyBar.layout(x+w-borderWidth,y,borderWidth,h);
                }
            } else if(null!=content)
                content.layout(x,y,w,h);
            // Initial focus is the first focusable component in forward order, chosen only after
            // layout and only when nothing is focused.
            if(null!=content && null==focused)
                focused=findNextFocus(true,content);
            // Soft key items are refreshed on every layout.
            softKeyBar.refreshItems();
        }
        finally {
            this.flags&=~0x400;
        }
        // Returns the full height given, whatever the children used.
        return h;
    }
    protected final void paint(Graphics g,GameScreen eng,Style skin,int w,int h) {
        final int ox,oy;

        // The translation is saved first because painting the content may leave g translated
        // elsewhere.
        ox=g.getTranslateX();
        oy=g.getTranslateY();
        if(null!=content)
            GameScreen.paintNode(g,eng,content);
        if((softKeyBar).isVisible()) {
            final int dx=bounds.x+skin.getTotalLeft();
            final int dy=bounds.y+skin.getTotalTop();

            // The delta sets the total translation to ox + softKeyBar.bounds.x - dx, and likewise
            // for y, whatever painting the content left behind. For example, ox 0, shell x 0, skin
            // left 2 and bar x 10 end at 8.
            g.translate(softKeyBar.bounds.x-dx+ox-g.getTranslateX(),
                    softKeyBar.bounds.y-dy+oy-g.getTranslateY());
            GameScreen.paintNode(g,eng,softKeyBar);
        }
    }
    public final boolean handleKey(int type,int keyCode) {
        // With a Menu handler, every key goes to the menu and nothing else sees it.
        if(handler instanceof Menu)
            return handler.handleKey(type,keyCode);
        // A focused AdBanner gets first chance at codes -6, -5 and 10, before the soft key bar.
        if(focused instanceof AdBanner && 1==type
            && (-6==keyCode || -5==keyCode || 10==keyCode)
            && focused.handleKey(type,keyCode))
            return true;
        // Codes -6, -7 and -5 go to the soft key bar before the focused component; if the bar
        // declines, they continue down the chain.
        if(1==type && (-6==keyCode
                    || -7==keyCode || -5==keyCode)) {
            if(softKeyBar.handleKey(keyCode))
                return true;
        }
        // After the soft keys come the focused component, then the handler, then the hotkey and
        // directional moves.
        if(null!=focused && focused.handleKey(type,keyCode))
            return true;
        if(null!=handler && handler.handleKey(type,keyCode))
            return true;
        if(1==type && 35==keyCode) {
            // Hotkey - Activate application menu from any page
            if(null!=handler && handler instanceof ScriptHandler) {
                // Runs launchAppMenu on the root client item unless the ScriptHandler already
                // accepts that item. Code 35 maps to no direction, so the method then returns
                // false.
                final Widget core=((AppController)Suite.instance.getInstance(17)).root.clientItem;
                if(!handler.accepts(core))
                    core.invokeScript("launchAppMenu",Value2.NULL);
            }
        }
        // Type 2 events skip navigation and return false.
        if(2!=type) {
            int direction;

            // 1=up, 2=left, 5=right, 6=down
            switch(keyCode) {
            // Each direction has two codes: a negative one and a keypad digit ('6' right, '4'
            // left, '8' down, '2' up).
            case -4:
            case 54:
                direction=5;
                break;
            case -3:
            case 52:
                direction=2;
                break;
            case -2:
            case 56:
                direction=6;
                break;
            case -1:
            case 50:
                direction=1;
                break;
            default:
                direction=0;
                break;
            }
            if(0!=direction) {
                // Right and down walk the tree forward; left and up walk it backward.
                final boolean byRow=(5==direction || 6==direction);
                boolean moved=false;

                search: {
                    Component x;

                    if(null!=focused) {
                        final Rect lastFocused=focused.bounds;
                        Component first=null;
                        boolean accepted;

                        x=focused;
                        do {
                            // Running out of candidates falls back to the first one found, if any,
                            // without the geometric test.
                            if(null==(x=findNextFocus(byRow,x))) {
                                if(null!=first) {
                                    setFocused(first,direction);
                                    moved=true;
                                }
                                break search;
                            }
                            if(null==first)
                                first=x;
                            // Crossing a ScrollView accepts the candidate at once, without the
                            // side or overlap test.
                            if(foundPanel) {
                                setFocused(x,direction);
                                moved=true;
                                break search;
                            }
                            accepted=false;
                            compare: {
                                final Rect candidate=x.bounds;
                                boolean horizontal=false;

                                // Skip candidates lying on the wrong side
                                switch(direction) {
                                case 1:
                                    if(lastFocused.y<candidate.y)
                                        break compare;
                                    horizontal=true;
                                    break;
                                case 2:
                                    if(lastFocused.x<candidate.x)
                                        break compare;
                                    break;
                                case 5:
                                    if(lastFocused.x>candidate.x)
                                        break compare;
                                    break;
                                case 6:
                                    if(lastFocused.y>candidate.y)
                                        break compare;
                                    horizontal=true;
                                    break;
                                default:
                                    break;
                                }
                                // For up and down the overlap is measured along x and width, for
                                // left and right along y and height.
                                final int size0=horizontal?lastFocused.width:lastFocused.height;
                                final int size1=horizontal?candidate.width:candidate.height;
                                if(size0<=0 || size1<=0)
                                    break compare;
                                final int start0=horizontal?lastFocused.x:lastFocused.y;
                                final int start1=horizontal?candidate.x:candidate.y;
                                final int end0=size0+start0;
                                final int end1=size1+start1;
                                // Accepted when the two ranges overlap with positive length. For
                                // example, focus x 10 width 20 and candidate x 25 width 30 give
                                // 30>25 and 55>10, so it is accepted; a candidate at x 30 only
                                // touches and is rejected.
                                accepted=((end0<start0 || end0>start1)
                                        && (end1<start1 || end1>start0));
                            }
                        } while(!accepted);

                        // Even an accepted candidate gets focus only if hasRoomFor agrees;
                        // otherwise focus stays and scrolling is tried.
                        if(hasRoomFor(x)) {
                            setFocused(x,direction);
                            moved=true;
                        }
                    } else if(hasRoomFor(x=findNextFocus(byRow,content))) {
                        setFocused(x,(byRow?2:5));
                        moved=true;
                    }
                }
                if(moved)
                    return true;

                ScrollView panel;

                // When focus cannot move, the shell's first panel scrolls by scrollUnit percent of
                // the view. For example, view height 200 and scrollUnit 50 give a step of 100
                // pixels.
                if(null!=(panel=findPanel())) {
                    boolean scrolled;
                    int pos,view;

                    switch(direction) {
                    case 1:
                        // Up and left scroll only from a positive position; right and down scroll
                        // only while position plus view is below the content size.
                        scrolled=((pos=panel.verticalScroll.value)>0)
                                ?panel.setScrollY(pos-panel.getViewHeight()*panel.scrollUnit/100):false;
                        break;
                    case 2:
                        scrolled=((pos=panel.horizontalScroll.value)>0)
                                ?panel.setScrollX(pos-panel.getViewWidth()*panel.scrollUnit/100):false;
                        break;
                    case 5:
                        pos=panel.horizontalScroll.value;
                        view=panel.getViewWidth();
                        scrolled=(pos+view<panel.contentWidth)
                                ?panel.setScrollX(pos+view*panel.scrollUnit/100):false;
                        break;
                    case 6:
                        pos=panel.verticalScroll.value;
                        view=panel.getViewHeight();
                        scrolled=(pos+view<panel.contentHeight)
                                ?panel.setScrollY(pos+view*panel.scrollUnit/100):false;
                        break;
                    default:
                        scrolled=false;
                        break;
                    }
                    // The result of setScrollX or setScrollY decides whether the key counts as
                    // handled.
                    if(scrolled)
                        return true;
                }
            }
        }
        return false;
    }
    public final boolean handlePointer(int type,int x,int y) {
        // Pointer events the base class declines are still consumed, and a type 1 event also
        // closes an open Menu handler.
        if(super.handlePointer(type,x,y))
            return true;
        if(type==1 && handler instanceof Menu)
            ((Menu)handler).close(true);
        return true;
    }
}
