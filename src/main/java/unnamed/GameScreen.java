/*
 * Runs a full-screen LCDUI canvas UI that stacks Shell screens, draws them and sends them key and
 * pointer input. Callers on any thread add listener actions, layout requests, panel actions and
 * runnables to one event queue under the instance monitor, and paint drains that queue before it
 * redraws, so the work runs on the paint callback. A background thread in run steps every
 * registered Animatable, this object included for tips, transitions and the busy bar. It sleeps
 * for the shortest delay they return and then asks the canvas to repaint. A component repaint is
 * queued in repaintList, where a null entry means the whole stack. start must be called before the
 * other instance methods, because it creates the canvas, edge bars and skins and starts the
 * thread, and destroy ends that thread. Static helpers shorten text with "..", align by anchor and
 * parse dimension strings.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores each new object in the static instance, so getInstance and setCurrent use
 * whichever GameScreen was built last.
 */
public class GameScreen implements Animatable, AppListener, Runnable {
    /**
     * When set, paintOverlay draws a memory readout, and key code 48 with action 1 switches
     * between a plain reading and one taken after a forced garbage collection.
     */
    public static boolean debugMode = false;
    /**
     * The three proportional font heights are measured once, when the class loads, and are the es,
     * em and el units of parseDimension.
     */
    private static int mediumFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
    private static GameScreen instance = null;
    private static int smallFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    private static int largeFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
    /**
     * This is the base for getElapsedTime, and start resets it, so times kept in idleStart and
     * tipTicker count from the latest start.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * setCurrent records the displayable it shows here, and pushScreen compares it with the canvas
     * to switch back to the canvas when another displayable is on screen.
     */
    private static Displayable currentDisplayable = null;
    /**
     * sizeChanged sets this for canvases 128 pixels wide or narrower.
     */
    private static boolean isSmallScreen = false;
    /**
     * Holds 50, 75 or 100, chosen in sizeChanged from the smaller side of screenRect, and is the
     * sp unit of parseDimension.
     */
    private static int uiScale = 0;
    /**
     * The canvas minus a 3-pixel border on every side, which the edge bars fill. Shells are laid
     * out at 0,0 in this rect's coordinates, and the paint code translates by its origin.
     */
    private static Rect screenRect = new Rect();
    /**
     * sizeChanged replaces this with the bounds of a probe component laid out inside a
     * default-style shell, and paintOverlay places the corner icon from it.
     */
    private static Rect rootRect = new Rect();
    /**
     * This buffer is used only when feature 21 is set. paintQueue creates it lazily at canvas
     * size, and sizeChanged drops it so the next paint makes one that matches the new size.
     */
    private Image offscreenImage = null;
    private CanvasBridge canvas = null;
    private Display display = null;
    private AppManager host = null;
    /**
     * Holds QueuedEvent cells of type 1 (listener action), 2 (layout), 3 (panel layout) and 4
     * (runnable). paintQueue removes them from the front, so they run in the order they were
     * added.
     */
    private RingBuffer eventQueue = new RingBuffer();
    /**
     * run steps these. A slot set to null marks an animation that has finished, and it is
     * compacted away at the start of the next loop.
     */
    private RingBuffer animations = new RingBuffer();
    /**
     * Set by wake and addAnimation so the next loop of run steps the animations at once instead of
     * waiting.
     */
    private boolean animationDirty = false;
    private boolean running = false;
    /**
     * While this is non-null, paintItem moves and clips the shell between the start rectangle
     * below and its full size, using transitionTicker's value as a percent.
     */
    private Shell transitionTarget = null;
    private int transitionStartX = 0;
    private int transitionStartY = 0;
    private int transitionWidth = 0;
    private int transitionHeight = 0;
    /**
     * This is true for mode 2, where the shell has already left the stack, so paintOverlay draws
     * it over everything until the transition ends.
     */
    private boolean transitionForward = false;
    /**
     * Elapsed time at which the idle busy animation began. 0 means it is not running, so
     * startAnimating sets it only when it is 0.
     */
    private int idleStart = 0;
    private ThemeManager skinSet = new ThemeManager();
    private Background desktopBackground = null;
    private Background dimLayer = null;
    /**
     * Index 0 is the bottom screen and the last index is the top screen, which receives input.
     */
    private RingBuffer screenStack = new RingBuffer();
    private Style bubble = null;
    private Component busyBar = null;
    private Component topBar = null;
    private Component rightBar = null;
    private Component leftBar = null;
    private Transition transitionTicker = new Transition(400);
    /**
     * Percent of the busy bar to fill. Any value above 0 draws a filled bar instead of the idle
     * animation.
     */
    private int progress = 0;
    private Session resources = null;
    /**
     * Its value is the percent of the tip bubble slid into view: 0 is hidden and 100 is fully
     * shown. animate sets startValue to -1 to mark that a resting state has already been handled.
     */
    private Transition tipTicker = new Transition(1000);
    private Bitmap tipIcon = null;
    private TextItem tipLabel = null;
    private int tipWidth = 0;
    /**
     * Milliseconds the tip stays fully shown, recomputed from the text length by showTip.
     */
    private int tipDuration = 2000;
    private boolean showMemory = false;
    /**
     * Components waiting to be repainted in the next paint. A null entry stands for the whole
     * stack, and queueRepaintItem keeps the entries free of duplicates.
     */
    private RingBuffer repaintList = new RingBuffer();
    /**
     * A flat array of pairs, each a device key code followed by the code to deliver. keyAction
     * uses the first pair whose first value matches.
     */
    private int[] keyMap = null;
    /**
     * Scratch space for the debug memory readout of two kilobyte counts and a separator.
     */
    private char[] charBuffer = new char[16];
    /**
     * currentItem, currentNode and depth carry one partial repaint from paintItem into paintNode.
     * Together they say which node on the path from the shell down to the dirty item should paint
     * next.
     */
    private Component currentItem = null;
    private Component currentNode = null;
    private int depth = 0;
    /**
     * Filled by fillScrollState: horizontal position, visible size and total size, then the same
     * three for the vertical direction.
     */
    private static int[] scrollState = new int[6];
    /**
     * While set, keyAction and pointerActionInner drop events instead of passing them to the top
     * screen.
     */
    private boolean inputLocked = false;

    /**
     * Returns false and changes nothing when there is no instance yet or start has not yet
     * supplied a Display.
     */
    public static boolean setCurrent(Displayable displayable) {
        Display display;
        if (instance == null || (display = instance.display) == null) {
            return false;
        }
        display.setCurrent(displayable);
        currentDisplayable = displayable;
        return true;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    public static int getUiScale() {
        return uiScale;
    }

    public static boolean isSmallScreen() {
        return isSmallScreen;
    }

    /**
     * The difference is cast to int, so it wraps to negative after about 24.8 days (2^31 ms) since
     * start.
     */
    public static int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static Rect getScreenRect() {
        return screenRect;
    }

    public static Rect getRootRect() {
        return rootRect;
    }

    public GameScreen() {
        instance = this;
    }

    @Override // unnamed.AppListener
    public final void init(Suite suite) {
    }

    @Override // unnamed.AppListener
    public final void start(Suite suite) {
        // The canvas is created first because sizeChanged below reads its size. The four bars and
        // the host must also exist before that call, because sizeChanged sets their bounds and
        // calls host.resize.
        this.canvas = new CanvasBridge(this);
        this.canvas.setFullScreenMode(true);
        this.display = suite.getDisplay();
        this.host = suite.getAppManager();
        this.resources = suite.getSession();
        startTime = System.currentTimeMillis();
        this.idleStart = 0;
        this.progress = 0;
        this.busyBar = new Component(getSkin("busy"));
        Style scrollbar = getSkin("scrollbar");
        this.leftBar = new Component(scrollbar);
        this.topBar = new Component(scrollbar);
        this.rightBar = new Component(scrollbar);
        // The canvas's current size is applied once at start, which lays out screenRect, the bars,
        // uiScale and rootRect before anything is drawn.
        sizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
        this.skinSet.load(suite.getResourceStore().open("/client.sx"));
        this.desktopBackground = this.skinSet.getStyle("desktop").background;
        this.dimLayer = this.skinSet.getStyle("dim").background;
        this.bubble = this.skinSet.getStyle("bubble");
        this.tipLabel = new TextItem(this.bubble, "");
        this.tipDuration = 2000;
        // The text wraps to the screen width minus the bubble's padding, so a laid-out tip fits
        // inside the bubble at full screen width.
        this.tipLabel.setWrapWidth(screenRect.width - this.bubble.getTotalWidth());
        rebuildRepaintList();
        // running must be true before the thread starts, because run exits at once when it is
        // false.
        this.running = true;
        new Thread(this).start();
    }

    @Override // unnamed.AppListener
    public final void update(Suite suite) {
    }

    @Override // unnamed.AppListener
    public final synchronized void destroy(Suite suite) {
        this.transitionTarget = null;
        this.busyBar = null;
        this.topBar = null;
        this.leftBar = null;
        this.rightBar = null;
        this.desktopBackground = null;
        this.dimLayer = null;
        this.bubble = null;
        this.tipLabel = null;
        this.running = false;
        // With the tip ticker at 0, paintOverlay skips the tip bubble.
        this.tipTicker.value = 0;
        this.tipTicker.endValue = 0;
        this.screenStack.clear();
        this.eventQueue.clear();
        this.animations.clear();
        this.repaintList.clear();
        this.skinSet.clear();
        notify();
        this.canvas = null;
    }

    @Override // unnamed.AppListener
    public final boolean supportsType(String type) {
        // This listener claims no types: the method returns false for every input.
        return false;
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final ThemeManager getSkinSet() {
        return this.skinSet;
    }

    public final Style getSkin(String name) {
        return this.skinSet.getStyle(name);
    }

    public final Style getDefaultSkin() {
        return this.skinSet.getDefaultStyle();
    }

    /**
     * Sets the OK, Cancel, Select and Back labels from the strings table, then builds keyMap. A
     * non-empty keys string always wins. Without one, a device with feature 9 or 23 gets the last
     * table, and otherwise the first set feature among 17 to 21 picks a table. When none of those
     * is set, keyMap keeps its previous value.
     */
    public final void configure(Hashtable strings, String keys) {
        TextInputScreen.okCommand = new Command((String) strings.get("ok"), Command.OK, 1);
        TextInputScreen.cancelCommand = new Command((String) strings.get("cancel"), Command.BACK, 2);
        Menu.selectItem = Menu.createItem(null, 1, (String) strings.get("select"), null);
        Menu.backItem = Menu.createItem(null, 2, (String) strings.get("back"), null);
        CoreUtil.logInfo(new StringBuffer().append("keys:").append(keys).toString());
        if (keys != null && keys.length() > 0) {
            // pairs of device key code and mapped key code
            RingBuffer parts = CoreUtil.splitString(keys, ",");
            // Clearing the low bit keeps whole pairs only. For example, "-6,-7,-7,-6,5" splits
            // into 5 parts and gives an array of 4 that holds the pairs (-6 to -7) and (-7 to -6),
            // while the odd trailing 5 is dropped.
            this.keyMap = new int[parts.size & ~1];
            for (int i = 0; i < this.keyMap.length; i++) {
                // safeParseInt converts each part, so this step depends on its handling of parts
                // that are not numbers.
                this.keyMap[i] = CoreUtil.safeParseInt(parts.get(i).toString());
            }
            return;
        }
        if (!CoreUtil.hasFeature(9) && !CoreUtil.hasFeature(23)) {
            if (CoreUtil.hasFeature(17)) {
                this.keyMap = new int[]{-7, -6, -6, -7, -11, -7};
                return;
            }
            if (CoreUtil.hasFeature(18)) {
                this.keyMap = new int[]{-57377, -1, -57378, -2, -57379, -3, -57380, -4, 13, -5, 57345, -6, 57346, -7};
                return;
            }
            if (CoreUtil.hasFeature(19)) {
                this.keyMap = new int[]{27, -7, -51, -6};
                return;
            }
            if (CoreUtil.hasFeature(20)) {
                this.keyMap = new int[]{-59, -1, -60, -2, -61, -3, -62, -4, -26, -5, -1, -6, -4, -7};
                return;
            }
            if (CoreUtil.hasFeature(21)) {
                this.keyMap = new int[]{1, -1, 6, -2, 2, -3, 5, -4, 113, -6, 112, -7};
            }
            return;
        }
        this.keyMap = new int[]{-1, -1, -6, -2, -2, -3, -5, -4, -20, -5, -22, -6, -21, -7};
    }

    /**
     * Only the first call records a start time, so repeated calls do not restart the three-phase
     * animation. animate ends it once 500 ms have passed while the host is not visible.
     */
    public final synchronized void startAnimating() {
        if (this.idleStart == 0) {
            this.idleStart = getElapsedTime();
        }
        addAnimation(this);
    }

    /**
     * Only the busy bar is queued, so this repaint leaves the screens alone.
     */
    public final void setProgress(int value) {
        this.progress = value;
        queueRepaintItem(this.busyBar);
        refresh();
    }

    /**
     * Returns 2 for the busy bar, the transitioning shell or anything on the top screen. It
     * returns 1 for a screen below the top that has no form above it, and 0 when no form-free path
     * to the top exists or the component has no shell. paintQueue drops 0, repaints everything for
     * 1, because screens above it overlap, and repaints only the item for 2.
     */
    public final synchronized int getLayerOrder(Component component) {
        if (component == this.busyBar) {
            return 2;
        }
        Shell shell = component.getShell();
        if (shell == null) {
            return 0;
        }
        if (shell == this.transitionTarget) {
            return 2;
        }
        int top = this.screenStack.size - 1;
        for (int i = top; i >= 0; i--) {
            Shell other = (Shell) this.screenStack.get(i);
            if (other == shell) {
                return i != top ? 1 : 2;
            }
            // A form covers everything below it, so a screen found under one is hidden.
            if (other.isForm()) {
                return 0;
            }
        }
        return 0;
    }

    public final synchronized void showTip(Bitmap icon, String text) {
        // Text longer than 120 characters keeps its first 116 plus " ...", which is 120 characters
        // in total.
        if (text != null && text.length() > 120) {
            text = new StringBuffer().append(text.substring(0, 116)).append(" ...").toString();
        }
        this.tipLabel.setText(text);
        // The bubble is as wide as the widest wrapped line, or as the icon when the icon is wider.
        this.tipWidth = this.tipLabel.getMaxLineWidth();
        this.tipIcon = icon;
        if (this.tipIcon != null && this.tipIcon.getWidth() > this.tipWidth) {
            this.tipWidth = this.tipIcon.getWidth();
        }
        // Up to 50 characters stay for 2000 ms. Longer text scales at 40 ms per character, so 120
        // characters stay for 120 * 2000 / 50 = 4800 ms.
        if (text == null || text.length() <= 50) {
            this.tipDuration = 2000;
        } else {
            this.tipDuration = (text.length() * 2000) / 50;
        }
        // The tip slides toward fully shown, and registering this object makes the animation
        // thread run animate, which later hides it again.
        this.tipTicker.animateTo(100);
        addAnimation(this);
    }

    /**
     * Returns true when the event handler of any stacked screen accepts the component, checking
     * from the top screen down.
     */
    public final synchronized boolean isCovered(Component component) {
        for (int i = this.screenStack.size - 1; i >= 0; i--) {
            EventListener handler = ((Shell) this.screenStack.get(i)).handler;
            if (handler != null && handler.accepts(component)) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void pushScreen(Shell shell, boolean relayout) {
        // When something other than the canvas is on the display, the canvas is put back so the
        // pushed screen can be seen.
        if (this.canvas != null && currentDisplayable != this.canvas) {
            setCurrent(this.canvas);
        }
        Shell topScreen = topScreen();
        // A screen that is not frozen goes below the run of frozen screens at the top. For
        // example, pushing S onto [A, F1, F2] with F1 and F2 frozen stops at A and gives [A, S,
        // F1, F2]. If every screen is frozen, index ends at -1 and S goes to the bottom.
        if (!shell.isFrozen() && topScreen != null && topScreen.isFrozen()) {
            // keep frozen screens above the new one
            int index = this.screenStack.size - 1;
            while (index >= 0 && ((Shell) this.screenStack.get(index)).isFrozen()) {
                index--;
            }
            this.screenStack.insert(index + 1, shell);
        } else {
            this.screenStack.add(shell);
        }
        // The handler receives action -6 through the queue, which means on the next paint and not
        // during this call.
        queueAction(shell.handler, shell, -6);
        shell.bounds.clear();
        // Bounds are cleared and the shell is laid out over the whole screenRect area, in
        // screen-relative coordinates.
        setBounds(shell, 0, 0, screenRect.width, screenRect.height);
        if (relayout) {
            relayout();
        }
    }

    /**
     * The shell is drawn between the rectangle (startX, startY, width, height) and its own full
     * size as transitionTicker moves. Mode 2 removes the shell and draws it over the stack from
     * paintOverlay. Mode 1 leaves the stack alone, and any other mode pushes the shell without a
     * relayout. animate clears transitionTarget when the ticker stops stepping.
     */
    public final synchronized void startTransition(int mode, int startX, int startY, int width, int height, Shell shell) {
        this.transitionTarget = shell;
        this.transitionStartX = startX;
        this.transitionStartY = startY;
        this.transitionWidth = width;
        this.transitionHeight = height;
        if (mode == 2) {
            this.transitionTicker.start(100, 0);
            this.transitionForward = true;
            removeScreen(shell, false);
        } else {
            this.transitionTicker.start(0, 100);
            this.transitionForward = false;
            if (mode != 1) {
                pushScreen(shell, false);
            }
        }
        addAnimation(this);
    }

    public final synchronized void removeScreen(Shell shell, boolean relayout) {
        // Only a shell that was actually on the stack gets the -7 action and an optional relayout,
        // so removing it twice notifies once.
        if (this.screenStack.remove(shell) != null) {
            queueAction(shell.handler, shell, -7);
            if (relayout) {
                relayout();
            }
        }
    }

    /**
     * Closes the text input screen and every stacked screen whose handler accepts the owner. Here
     * -7 goes straight to handleEvent instead of through the queue as removeScreen does. The loop
     * runs downward so removeAt does not skip the next screen.
     */
    public final synchronized void removeListenersFor(Object owner) {
        boolean removed = false;
        TextInputScreen textInputScreen = TextInputScreen.current;
        if (textInputScreen != null && textInputScreen.listener.accepts(owner)) {
            TextInputScreen.dismiss();
        }
        for (int i = this.screenStack.size - 1; i >= 0; i--) {
            Shell shell = (Shell) this.screenStack.get(i);
            EventListener handler = shell.handler;
            if (handler != null && handler.accepts(owner)) {
                this.screenStack.removeAt(i);
                handler.handleEvent(shell, -7);
                removed = true;
            }
        }
        if (removed) {
            relayout();
        }
    }

    /**
     * Returns matching screens in stack order, bottom first, as a new list the caller may change.
     */
    public final synchronized RingBuffer findScreensFor(Object owner) {
        RingBuffer result = new RingBuffer();
        for (int i = 0; i < this.screenStack.size; i++) {
            Shell shell = (Shell) this.screenStack.get(i);
            EventListener handler = shell.handler;
            if (handler != null && handler.accepts(owner)) {
                result.add(shell);
            }
        }
        return result;
    }

    /**
     * Returns true when any stacked screen's handler is a ScriptHandler with an id above 0.
     * paintOverlay uses this to decide whether to draw the corner icon.
     */
    private synchronized boolean hasWidgetScreen() {
        for (int i = 0; i < this.screenStack.size; i++) {
            NodeResolver handler = ((Shell) this.screenStack.get(i)).handler;
            if ((handler instanceof ScriptHandler) && ((ScriptHandler) handler).getId() > 0L) {
                return true;
            }
        }
        return false;
    }

    public final synchronized Shell topScreen() {
        return this.screenStack.isEmpty() ? null : (Shell) this.screenStack.get(this.screenStack.size - 1);
    }

    public final synchronized boolean isStackEmpty() {
        return this.screenStack.isEmpty();
    }

    /**
     * A null listener drops the action silently. Otherwise the handler runs later, from
     * paintQueue, on the paint callback.
     */
    public final synchronized void queueAction(EventListener listener, Component component, int action) {
        if (listener != null) {
            QueuedEvent cell = new QueuedEvent(1);
            cell.target = listener;
            cell.data = component;
            cell.action = action;
            this.eventQueue.add(cell);
        }
    }

    /**
     * Actions from a component that belongs to no shell are dropped.
     */
    public final synchronized void dispatchAction(Component component, int action) {
        Shell shell = component.getShell();
        if (shell != null) {
            queueAction(shell.handler, component, action);
        }
    }

    /**
     * This scan does not lock, so callers must already hold the monitor, as the synchronized queue
     * methods here do.
     */
    private boolean hasQueued(int type, Component component) {
        for (int i = this.eventQueue.size - 1; i >= 0; i--) {
            QueuedEvent cell = (QueuedEvent) this.eventQueue.get(i);
            if (cell.type == type && cell.data == component) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void queueLayout(Component component) {
        Shell shell;
        // Requests are deduplicated by component and skipped for components outside a shell or
        // whose shell has flag 0x400 set.
        if (!hasQueued(2, component) && (shell = component.getShell()) != null && (shell.flags & 0x400) == 0) {
            QueuedEvent cell = new QueuedEvent(2);
            cell.data = component;
            this.eventQueue.add(cell);
        }
    }

    public final synchronized void queueScreenAction(Shell shell, int action) {
        // While a panel action for this shell is still pending, new requests are dropped, so the
        // first request's action value is the one applied.
        if (!hasQueued(3, shell)) {
            QueuedEvent cell = new QueuedEvent(3);
            cell.data = shell;
            cell.action = action;
            this.eventQueue.add(cell);
        }
    }

    /**
     * The runnable runs inside paintQueue, while the paint callback holds this monitor, so it must
     * not wait on another thread that needs the monitor.
     */
    public final synchronized void post(Runnable runnable) {
        QueuedEvent cell = new QueuedEvent(4);
        cell.data = runnable;
        this.eventQueue.add(cell);
    }

    // script native 219: while locked, key and pointer events reach no screen
    public final void lockInput() {
        this.inputLocked = true;
    }

    public final void unlockInput() {
        this.inputLocked = false;
    }

    // script native 338: nothing in the client reads the mode
    public final void setMode(int mode) {
    }

    /**
     * layout takes the full rectangle, so calling it with a component's current bounds redoes that
     * component's layout in place.
     */
    private static void setBounds(Component component, int x, int y, int width, int height) {
        component.layout(x, y, width, height);
    }

    public final void refresh() {
        // With feature 21, painting goes through the animation thread. Waking it makes run call
        // repaint and serviceRepaints, so refresh itself does not call repaint. Before start, or
        // after destroy, canvas is null and nothing is repainted.
        if (CoreUtil.hasFeature(21)) {
            wake();
            return;
        }
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }

    /**
     * Marks the whole stack dirty and then asks for a paint.
     */
    public final void relayout() {
        rebuildRepaintList();
        refresh();
    }

    // a null entry requests a repaint of the whole screen stack
    private synchronized void rebuildRepaintList() {
        this.repaintList.clear();
        this.repaintList.add(null);
    }

    public final synchronized void queueRepaintItem(Component component) {
        if (!this.repaintList.contains(component)) {
            this.repaintList.add(component);
        }
    }

    /**
     * Splits the canvas into a 3-pixel frame of four bars around screenRect. For a 240x320 canvas,
     * screenRect is (3,3,234,314) and the smaller side of 234 gives uiScale 100. For 128x160 it is
     * 122x154, which gives uiScale 50 and isSmallScreen true. The canvas is measured again instead
     * of trusting the arguments. Any failure is only logged, which can leave some values
     * unchanged.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        try {
            CoreUtil.updateAutoFeature(newWidth, newHeight);
            this.offscreenImage = null;
            int width = this.canvas.getWidth();
            int height = this.canvas.getHeight();
            this.topBar.bounds.set(0, 0, width, 3);
            this.rightBar.bounds.set(width - 3, 3, 3, height - 6);
            this.busyBar.bounds.set(0, height - 3, width, 3);
            this.leftBar.bounds.set(0, 3, 3, height - 6);
            screenRect.set(3, 3, width - 6, height - 6);
            isSmallScreen = width <= 128;
            int min = Math.min(screenRect.width, screenRect.height);
            if (min <= 140) {
                uiScale = 50;
            } else if (min <= 200) {
                uiScale = 75;
            } else {
                uiScale = 100;
            }
            // A throwaway component inside a default-style shell, laid out over screenRect, gives
            // rootRect the area a default shell leaves for its content.
            Style defaultSkin = this.skinSet.getDefaultStyle();
            Component component = new Component(defaultSkin);
            component.setSize(-100, -100);
            Shell shell = new Shell(defaultSkin, component);
            shell.layout(0, 0, screenRect.width, screenRect.height);
            rootRect = component.bounds;
            this.host.resize(newWidth, newHeight);
            // Every stacked shell is laid out again at the new screen size under the monitor, so
            // event handlers never see a stack that is only half resized.
            synchronized (this) {
                int size = this.screenStack.size;
                for (int i = 0; i < size; i++) {
                    ((Shell) this.screenStack.get(i)).layout(0, 0, screenRect.width, screenRect.height);
                }
            }
            relayout();
        } catch (Throwable t) {
            CoreUtil.logException("sizeChanged", t);
        }
    }

    protected final synchronized void paint(Graphics graphics) {
        // At run level 2 or below nothing is drawn, and pending events and repaints are discarded
        // instead of piling up.
        if (Suite.instance.runLevel <= 2) {
            this.eventQueue.clear();
            this.repaintList.clear();
            return;
        }
        try {
            paintQueue(graphics);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drains the event queue first, so handler actions and layouts are applied before drawing. It
     * then repaints either the whole stack or only the dirty items, followed by the overlay. Each
     * event has its own try, so one failing handler does not stop the others. An OutOfMemoryError
     * is passed to the host as error 5.
     */
    private synchronized void paintQueue(Graphics graphics) {
        try {
            while (!this.eventQueue.isEmpty()) {
                try {
                    QueuedEvent cell = (QueuedEvent) this.eventQueue.removeAt(0);
                    int type = cell.type;
                    if (type != 1) {
                        if (type != 2) {
                            if (type != 3) {
                                // Type 4 runs a posted runnable. Type 3 lays out a panel of the
                                // shell with the stored action.
                                if (type == 4) {
                                    ((Runnable) cell.data).run();
                                }
                            } else {
                                Shell shell = (Shell) cell.data;
                                shell.layoutPanel(cell.action);
                            }
                        } else {
                            // For a layout event outside a form, the whole shell is laid out at
                            // its own bounds and a full repaint follows. Inside a form, only the
                            // component is laid out and repainted, or its ScrollView parent so
                            // that scrolling content is measured again. Zero-size bounds are
                            // skipped.
                            Component component = (Component) cell.data;
                            Shell shell = component.getShell();
                            if (shell != null) {
                                if (!shell.isForm()) {
                                    Rect rect = shell.bounds;
                                    if (rect.width > 0 && rect.height > 0) {
                                        setBounds(shell, rect.x, rect.y, rect.width, rect.height);
                                        rebuildRepaintList();
                                    }
                                } else {
                                    if (component.parent instanceof ScrollView) {
                                        component = component.parent;
                                    }
                                    Rect rect = component.bounds;
                                    if (rect.width > 0 && rect.height > 0) {
                                        setBounds(component, rect.x, rect.y, rect.width, rect.height);
                                        component.repaint();
                                    }
                                }
                            }
                        }
                    } else {
                        // Type 1 delivers the stored action to the listener, passing the component
                        // as the event source.
                        cell.target.handleEvent((Component) cell.data, cell.action);
                    }
                } catch (Throwable th) {
                    CoreUtil.logException("events", th);
                    if (th instanceof OutOfMemoryError) {
                        this.host.reportError(5, false);
                    }
                }
            }
            // With feature 21, drawing goes to an offscreen image, which is copied to the canvas
            // at anchor TOP|LEFT (20) once this pass ends.
            boolean useBuffer = CoreUtil.hasFeature(21);
            Graphics target;
            if (useBuffer) {
                if (this.offscreenImage == null) {
                    this.offscreenImage = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
                }
                target = this.offscreenImage.getGraphics();
            } else {
                target = graphics;
            }
            try {
                // The first pass decides between a full and a partial repaint. A null entry or a
                // partly covered item (layer 1) means repainting everything, and hidden items
                // (layer 0) are nulled out.
                if (this.repaintList.size > 0) {
                    boolean paintedAll = false;
                    int count = this.repaintList.size;
                    for (int i = 0; i < count; i++) {
                        Component item = (Component) this.repaintList.get(i);
                        if (item == null) {
                            paintScreens(target);
                            paintedAll = true;
                            break;
                        }
                        int layerOrder = getLayerOrder(item);
                        if (layerOrder == 0) {
                            this.repaintList.set(i, null);
                        } else if (layerOrder == 1) {
                            paintScreens(target);
                            paintedAll = true;
                            break;
                        }
                    }
                    if (!paintedAll) {
                        for (int i = this.repaintList.size - 1; i >= 0; i--) {
                            Component item = (Component) this.repaintList.get(i);
                            // Each remaining item that is not the busy bar, a shell or a MenuBar
                            // also queues child 1 of its shell. Only entries present when the loop
                            // started are visited, so appended children are not expanded again.
                            if (item != null && item != this.busyBar && !(item instanceof Shell) && !(item instanceof MenuBar)) {
                                queueRepaintItem(item.getShell().getChild(1));
                            }
                        }
                        // drop items whose ancestor is already queued
                        int size = this.repaintList.size;
                        // For example, with [panel, button] where button sits inside panel,
                        // button's chain reaches panel, so the button entry is nulled and panel
                        // paints once along with its contents.
                        for (int i = 0; i < size; i++) {
                            Component item = (Component) this.repaintList.get(i);
                            if (item != null) {
                                for (int j = 0; j < size; j++) {
                                    if (j != i) {
                                        for (Component node = (Component) this.repaintList.get(j); node != null; node = node.parent) {
                                            if (node == item) {
                                                this.repaintList.set(j, null);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        int paintCount = this.repaintList.size;
                        for (int i = 0; i < paintCount; i++) {
                            Component item = (Component) this.repaintList.get(i);
                            if (item != null && item != this.busyBar) {
                                // Passing this object makes paintNode descend from the shell only
                                // along the path to this item.
                                paintItem(target, item, this);
                            }
                        }
                        paintOverlay(target);
                    }
                }
                // The list is cleared on both success and failure, so a throwing component is not
                // repainted in a loop. The buffered image is still copied before the error is
                // logged.
                this.repaintList.clear();
                if (useBuffer) {
                    graphics.drawImage(this.offscreenImage, 0, 0, 20);
                }
            } catch (Throwable th) {
                this.repaintList.clear();
                if (useBuffer) {
                    graphics.drawImage(this.offscreenImage, 0, 0, 20);
                }
                throw th;
            }
        } catch (Throwable th) {
            CoreUtil.logException("paint", th);
            if (th instanceof OutOfMemoryError) {
                this.host.reportError(5, false);
            }
        }
    }

    /**
     * Removes any translation and clips to the whole canvas, so each overlay piece starts from
     * canvas coordinates.
     */
    private void resetGraphics(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /**
     * The graphics stay translated to the screenRect origin after this call.
     */
    private void paintBackground(Graphics graphics) {
        Rect rect = screenRect;
        graphics.translate(rect.x, rect.y);
        this.desktopBackground.paint(graphics, rect.width, rect.height);
    }

    /**
     * Screens below the topmost form are hidden, so painting starts at that form. For [F0, D1, F2,
     * D3], where F marks a form, F2 and D3 are painted. For [D0, D1] with no form, the desktop
     * background is drawn first and then D0 and D1. An empty stack shows only the background. The
     * overlay is drawn last in every case.
     */
    private void paintScreens(Graphics graphics) {
        try {
            int size = this.screenStack.size;
            if (size > 0) {
                // start painting from the topmost form
                int i = size - 1;
                while (i > 0 && !((Shell) this.screenStack.get(i)).isForm()) {
                    i--;
                }
                if (i == 0 && !((Shell) this.screenStack.get(0)).isForm()) {
                    paintBackground(graphics);
                }
                while (i < size) {
                    paintItem(graphics, (Shell) this.screenStack.get(i), null);
                    i++;
                }
            } else {
                paintBackground(graphics);
            }
            paintOverlay(graphics);
        } catch (Throwable th) {
            CoreUtil.logException("Screen.paint", th);
        }
    }

    /**
     * Paints one component in screenRect coordinates. A non-form shell with flag 0x40 first gets
     * the dim layer over its full area. The transitioning shell is moved and clipped by percent p:
     * with start (40,60), start size 20x10, a 200x300 shell and p = 50, the offset is (20,30) and
     * the clip is 110x155.
     */
    private void paintItem(Graphics graphics, Component component, GameScreen screen) {
        resetGraphics(graphics);
        graphics.translate(screenRect.x, screenRect.y);
        Shell shell = component.getShell();
        if (shell == component && !shell.isForm() && (shell.flags & 0x40) != 0) {
            this.dimLayer.paint(graphics, component.bounds.width, component.bounds.height);
        }
        if (shell == this.transitionTarget) {
            int percent = this.transitionTicker.value;
            int offsetX = (this.transitionStartX * (100 - percent)) / 100;
            int offsetY = (this.transitionStartY * (100 - percent)) / 100;
            int clipWidth = this.transitionWidth + (((shell.getWidth() - this.transitionWidth) * percent) / 100);
            int clipHeight = this.transitionHeight + (((shell.getHeight() - this.transitionHeight) * percent) / 100);
            graphics.translate(offsetX, offsetY);
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
        // In a partial repaint, depth counts the nodes from the item up through its parents. The
        // clip is narrowed to each ScrollView viewport and to the item's adjusted rectangle before
        // paintNode starts the descent at the shell.
        if (screen != null) {
            this.currentItem = component;
            this.currentNode = shell;
            this.depth = 0;
            Rect rect = component.bounds;
            int x = rect.x;
            int y = rect.y;
            short width = rect.width;
            short height = rect.height;
            Component node = component;
            while (node != null) {
                this.depth++;
                node = node.parent;
                if (node != null) {
                    x -= node.getX();
                    y -= node.getY();
                }
                if (node instanceof ScrollView) {
                    ScrollView scrollView = (ScrollView) node;
                    Border border = scrollView.style.getTotalSpacing();
                    Rect viewRect = scrollView.bounds;
                    y += viewRect.y + border.top - scrollView.verticalScroll.value;
                    x += viewRect.x + border.left - scrollView.horizontalScroll.value;
                    graphics.clipRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
                }
            }
            graphics.clipRect(x, y, width, height);
            paintNode(graphics, screen, shell);
            // Clearing the path fields keeps later full paints, which pass a null screen, free of
            // a stale partial path.
            this.currentItem = null;
            this.currentNode = null;
            return;
        }
        paintNode(graphics, screen, component);
    }

    private void paintOverlay(Graphics graphics) {
        // A closing transition shell is no longer on the stack, so it is drawn here, above every
        // screen.
        if (this.transitionTarget != null && this.transitionForward) {
            paintItem(graphics, this.transitionTarget, this);
        }
        Shell topScreen = topScreen();
        int bottomInset = 0;
        // The scroll indicators appear only when the top screen fills scrollState. The vertical
        // track then leaves room for the soft-key bar, unless feature 15 is set.
        int[] scrollValues = (topScreen == null || !topScreen.fillScrollState(scrollState)) ? null : scrollState;
        if (topScreen != null && scrollValues != null && topScreen.softKeyBar.isVisible()) {
            bottomInset = CoreUtil.hasFeature(15) ? 0 : topScreen.softKeyBar.getHeight();
        }
        Component top = this.topBar;
        resetGraphics(graphics);
        Rect topRect = top.bounds;
        short topWidth = topRect.width;
        graphics.translate(topRect.x, topRect.y);
        top.style.background.paint(graphics, topWidth, topRect.height);
        if (scrollValues != null) {
            int position = scrollValues[0];
            int visible = scrollValues[1];
            int total = scrollValues[2];
            if (total > visible && total > 0) {
                short barHeight = topRect.height;
                // The horizontal track leaves one bar height at each end, and the thumb is at
                // least 6 pixels, with the track shortened to match. For width 240, bar height 3,
                // visible 100, total 400 and position 200, the track is 234, the thumb is 58 and
                // it starts at 3 + 117 = 120.
                int track = (topWidth - barHeight) - barHeight;
                int thumb = (track * visible) / total;
                if (thumb < 6) {
                    thumb = 6;
                    track -= 6;
                }
                int thumbStart = barHeight + ((track * position) / total);
                graphics.setColor(top.style.insetLeft);
                graphics.drawLine(thumbStart, 1, thumbStart + thumb, 1);
                graphics.setColor(top.style.insetTop);
                graphics.drawLine(thumbStart + 1, 0, (thumbStart + thumb) - 1, 0);
            }
        }
        Component right = this.rightBar;
        resetGraphics(graphics);
        Rect rightRect = right.bounds;
        short rightHeight = rightRect.height;
        graphics.translate(rightRect.x, rightRect.y);
        right.style.background.paint(graphics, rightRect.width, rightHeight);
        if (scrollValues != null) {
            int position = scrollValues[3];
            int visible = scrollValues[4];
            int total = scrollValues[5];
            if (total > visible && total > 0) {
                // The vertical thumb uses the full bar height minus the soft-key inset. For height
                // 314, visible 50, total 1000 and position 500, the thumb is 15 and it starts at
                // 157.
                int track = rightHeight - bottomInset;
                int thumb = (track * visible) / total;
                if (thumb < 6) {
                    thumb = 6;
                    track -= 6;
                }
                int thumbStart = (track * position) / total;
                graphics.setColor(right.style.insetLeft);
                graphics.drawLine(1, thumbStart, 1, thumbStart + thumb);
                graphics.setColor(right.style.insetTop);
                graphics.drawLine(2, thumbStart + 1, 2, (thumbStart + thumb) - 1);
            }
        }
        Component busy = this.busyBar;
        resetGraphics(graphics);
        Rect busyRect = busy.bounds;
        graphics.translate(busyRect.x, busyRect.y);
        short busyWidth = busyRect.width;
        short busyHeight = busyRect.height;
        busy.style.background.paint(graphics, busyWidth, busyHeight);
        Style busyStyle = busy.style;
        // Progress tiles the busy icon across progress percent of the width at anchor BOTTOM|LEFT
        // (36), and drawRegion trims the last tile. For width 240, progress 25 and a 16-pixel
        // icon, filled is 60: tiles go at 0, 16 and 32, and only 12 pixels of the tile at 48 are
        // drawn.
        if (this.progress > 0) {
            int filled = (this.progress * busyWidth) / 100;
            Image image = busyStyle.iconNormal.image;
            int width = image.getWidth();
            for (int x = 0; x < filled; x += width) {
                if (filled >= x + width) {
                    graphics.drawImage(image, x, busyHeight, 36);
                } else {
                    graphics.drawRegion(image, 0, 0, filled - x, image.getHeight(), 0, x, busyHeight, 36);
                }
            }
        } else if (this.idleStart > 0) {
            // The idle pattern shifts left by a third of the icon width every 500 ms and repeats
            // every 1.5 s. For an 18-pixel icon, the start offsets cycle through 0, -6 and -12.
            int phase = Math.abs((getElapsedTime() - this.idleStart) / 500);
            Image image = busyStyle.iconNormal.image;
            int width = image.getWidth();
            for (int x = -((width / 3) * (phase % 3)); x < busyWidth; x += width) {
                graphics.drawImage(image, x, busyHeight, 36);
            }
        }
        Component left = this.leftBar;
        resetGraphics(graphics);
        Rect leftRect = left.bounds;
        graphics.translate(leftRect.x, leftRect.y);
        left.style.background.paint(graphics, leftRect.width, leftRect.height);
        resetGraphics(graphics);
        // The corner icon is skipped only for a remote session that has a widget screen. Remote
        // sessions use the pressed icon and others the focused one, anchored TOP|RIGHT (24) next
        // to rootRect's right edge.
        if (!this.resources.isRemote() || !hasWidgetScreen()) {
            graphics.drawImage(this.resources.isRemote() ? this.bubble.iconPressed.image : this.bubble.iconFocused.image, (rootRect.getRight() + 3) - this.bubble.gapRight, rootRect.y + 3 + this.bubble.gapRight, 24);
        }
        // Shows used and total memory in kilobytes inside a white box near the top right. The
        // separator is ':' when the reading follows a forced garbage collection and '/' otherwise.
        if (debugMode) {
            boolean collect = this.showMemory;
            Runtime runtime = Runtime.getRuntime();
            if (collect) {
                runtime.gc();
            }
            long totalMemory = runtime.totalMemory();
            long usedMemory = totalMemory - runtime.freeMemory();
            char[] buffer = this.charBuffer;
            int length = writeInt(buffer, 0, (int) (usedMemory / 1024L));
            buffer[length] = collect ? ':' : '/';
            length = writeInt(buffer, length + 1, (int) (totalMemory / 1024L));
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int boxWidth = font.charsWidth(this.charBuffer, 0, length) + 2;
            int boxHeight = font.getHeight() + 2;
            int boxX = screenRect.width - boxWidth;
            graphics.setColor(16777215);
            graphics.fillRect(boxX, 0, boxWidth, boxHeight);
            graphics.setColor(0);
            graphics.setFont(font);
            graphics.drawChars(this.charBuffer, 0, length, boxX + 1, 1 + CoreUtil.screenMode, 20);
        }
        // The tip slides down from above the screen: the box is moved up by the hidden part, so at
        // shown 50 a 60-pixel-tall box sits at y = -30. It is centered across, no wider than
        // screenRect, and taller by icon height plus 4 when there is an icon.
        int shown = this.tipTicker.value;
        TextItem label = this.tipLabel;
        if (shown > 0) {
            Bitmap icon = this.tipIcon;
            Style tipSkin = this.bubble;
            short screenWidth = screenRect.width;
            int paddingWidth = tipSkin.getTotalWidth();
            int paddingHeight = tipSkin.getTotalHeight();
            int tipBoxWidth = this.tipWidth + paddingWidth;
            int tipBoxHeight = paddingHeight + label.getTotalHeight();
            if (icon != null) {
                tipBoxHeight += icon.getHeight() + 4;
            }
            if (tipBoxWidth > screenWidth) {
                tipBoxWidth = screenWidth;
            }
            int visibleHeight = (shown * tipBoxHeight) / 100;
            int centerX = (tipBoxWidth - paddingWidth) / 2;
            graphics.translate((screenWidth - tipBoxWidth) / 2, visibleHeight - tipBoxHeight);
            tipSkin.paint(null, graphics, tipBoxWidth, tipBoxHeight, false);
            if (tipSkin.iconNormal != null) {
                // The skin's own icon is anchored BOTTOM|HCENTER (33) at gapTop. The tip icon
                // below it is anchored TOP|HCENTER (17), and the text starts under that icon.
                graphics.drawImage(tipSkin.iconNormal.image, centerX, tipSkin.gapTop, 33);
            }
            int iconOffset = 0;
            if (icon != null) {
                graphics.drawImage(icon.image, centerX, 0, 17);
                iconOffset = icon.getHeight() + 4;
            }
            graphics.translate(0, iconOffset);
            label.paintText(graphics, tipSkin, tipBoxWidth - paddingWidth, (tipBoxHeight - paddingHeight) - iconOffset, 1);
        }
    }

    /**
     * Writes the decimal digits of value starting at offset and returns the index just past the
     * last digit. The digits are counted first, then filled from the right. For example, 1234 at
     * offset 0 fills indices 0 to 3 with "1234" and returns 4.
     */
    private static int writeInt(char[] buffer, int offset, int value) {
        int digits = 1;
        for (int rest = value; rest >= 10; rest /= 10) {
            digits++;
        }
        int end = offset + digits;
        int position = 1;
        while (value > 0) {
            buffer[end - position] = (char) ((value % 10) + 48);
            position++;
            value /= 10;
        }
        return end;
    }

    /**
     * The raw key code is remapped through keyMap before use. The top screen gets the result
     * unless input is locked or the stack is empty. The finally block asks for a repaint after
     * every key event, even when a handler throws.
     */
    protected final void keyAction(int action, int keyCode) {
        try {
            int key = keyCode;
            int[] map = this.keyMap;
            if (map != null) {
                for (int i = 0; i < map.length; i += 2) {
                    if (map[i] == key) {
                        key = map[i + 1];
                        break;
                    }
                }
            }
            // Key 48 is the zero key in MIDP.
            if (debugMode && key == 48 && action == 1) {
                this.showMemory = !this.showMemory;
            }
            try {
                synchronized (this) {
                    Shell topScreen = topScreen();
                    if (topScreen != null && !this.inputLocked) {
                        topScreen.handleKey(action, key);
                    }
                }
            } catch (Throwable th) {
                CoreUtil.logException("Screen.keyAction", th);
                if (th instanceof OutOfMemoryError) {
                    this.host.reportError(5, false);
                }
            } finally {
                refresh();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns whether the top screen took the pointer event. It is false when input is locked, the
     * stack is empty or anything throws.
     */
    protected final boolean pointerAction(int type, int x, int y) {
        boolean handled = false;
        try {
            handled = pointerActionInner(type, x, y);
        } catch (Throwable ignored) {
        }
        return handled;
    }

    private boolean pointerActionInner(int type, int x, int y) {
        try {
            synchronized (this) {
                Shell topScreen = topScreen();
                if (topScreen != null && !this.inputLocked) {
                    return topScreen.handlePointer(type, x, y);
                }
            }
        } catch (Throwable th) {
            CoreUtil.logException("Screen.pointerAction", th);
            if (th instanceof OutOfMemoryError) {
                this.host.reportError(5, false);
            }
            return false;
        } finally {
            refresh();
        }
        return false;
    }

    /**
     * Returns milliseconds until the next call, or 0 to be dropped from the animation list. While
     * the tip or a transition is moving, the delay is 40 ms per frame. A fully shown tip waits out
     * tipDuration: when shown for 1500 of 2000 ms, it returns 500 and then starts sliding out.
     */
    public final int animate(int time) {
        int delay = 0;
        Transition tip = this.tipTicker;
        if (tip.step(2, time)) {
            delay = 40;
            rebuildRepaintList();
        } else if (tip.value == 0) {
            // The first call after the tip is fully hidden marks that state and repaints
            // everything, erasing the last frame of the bubble.
            if (tip.startValue != -1) {
                tip.startValue = -1;
                rebuildRepaintList();
            }
        } else if (tip.value == 100) {
            // tip fully shown: keep it for tipDuration, then slide it out
            if (tip.startValue != -1) {
                // The moment the tip first becomes fully shown starts its display timer.
                tip.startValue = -1;
                tip.startTime = time;
                rebuildRepaintList();
            }
            int shownFor = time - tip.startTime;
            if (shownFor >= this.tipDuration) {
                tip.animateTo(0);
                delay = 40;
            } else {
                delay = this.tipDuration - shownFor;
            }
        }
        // A transition repaints the whole stack on every frame. When the ticker stops stepping,
        // the target is cleared and the shell is drawn normally again.
        if (this.transitionTarget != null) {
            rebuildRepaintList();
            if (this.transitionTicker.step(2, time)) {
                delay = 40;
            } else {
                this.transitionTarget = null;
            }
        }
        int idle = this.idleStart;
        if (idle > 0) {
            int elapsed = getElapsedTime() - idle;
            // The idle busy animation stops after running at least 500 ms while the host is not
            // visible.
            if (elapsed >= 500 && !this.host.isVisible()) {
                this.idleStart = 0;
            }
            if (this.idleStart > 0 && delay == 0) {
                // Waits until the next 500 ms phase boundary, with a minimum of 40 ms. For
                // example, 1230 ms elapsed gives 500 - 230 = 270 ms.
                delay = Math.max(40, 500 - (elapsed % 500));
            }
            queueRepaintItem(this.busyBar);
        }
        return delay;
    }

    public final synchronized boolean hasAnimation(Animatable animatable) {
        return this.animations.contains(animatable);
    }

    /**
     * This is the same wake-up as addAnimation, without registering anything.
     */
    private synchronized void wake() {
        notify();
        this.animationDirty = true;
    }

    /**
     * Registration is deduplicated. The thread is always woken, so a newly started tip or
     * transition gets its first frame without waiting out the current timeout.
     */
    public final synchronized void addAnimation(Animatable animatable) {
        if (!this.animations.contains(animatable)) {
            this.animations.add(animatable);
        }
        notify();
        this.animationDirty = true;
    }

    /**
     * Each loop compacts finished slots and waits for the timeout unless woken or already marked
     * dirty. It then steps every animation under the monitor and keeps the smallest delay. A wait
     * that ends by timeout with no animations resets the timeout to 10 s and starts over.
     */
    @Override // java.lang.Runnable
    public void run() {
        try {
            RingBuffer animations = this.animations;
            int timeout = 10000;
            while (this.running) {
                Thread.yield();
                synchronized (this) {
                    for (int i = animations.size - 1; i >= 0; i--) {
                        if (animations.get(i) == null) {
                            animations.removeAt(i);
                        }
                    }
                    if (!this.animationDirty) {
                        try {
                            wait(timeout);
                        } catch (InterruptedException ignored) {
                        }
                        if (animations.size == 0) {
                            timeout = 10000;
                            continue;
                        }
                    }
                    this.animationDirty = false;
                }
                Thread.yield();
                int now = getElapsedTime();
                int nextDelay;
                synchronized (this) {
                    nextDelay = 10000;
                    for (int i = 0; i < animations.size; i++) {
                        Animatable animatable = (Animatable) animations.get(i);
                        try {
                            int delay = animatable.animate(now);
                            if (delay == 0) {
                                // finished animations are removed on the next pass
                                animations.set(i, null);
                            } else if (delay < nextDelay) {
                                nextDelay = delay;
                            }
                        } catch (Throwable th) {
                            CoreUtil.logException("animate", th);
                            if (th instanceof OutOfMemoryError) {
                                this.host.reportError(5, false);
                            }
                        }
                    }
                }
                // repaint and serviceRepaints run outside the monitor because the synchronized
                // paint needs it, and serviceRepaints blocks until that paint has finished.
                Canvas canvas = this.canvas;
                if (canvas != null) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // The time spent animating is subtracted from the next wait. The floor of 5 ms
                // keeps the wait positive, since wait(0) would block until notified.
                timeout = nextDelay - (getElapsedTime() - now);
                if (timeout < 5) {
                    timeout = 5;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a new Rect: the component's bounds shifted by each ScrollView ancestor's position
     * and border, minus its scroll offsets. The sums are cast to short.
     */
    public static Rect getAbsoluteBounds(Component component) {
        Rect bounds = component.bounds;
        Rect result = new Rect(bounds.x, bounds.y, bounds.width, bounds.height);
        Component node = component;
        while (node != null) {
            node = node.parent;
            if (node instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) node;
                Border border = scrollView.style.getTotalSpacing();
                result.x = (short) (result.x + ((scrollView.bounds.x + border.left) - scrollView.horizontalScroll.value));
                result.y = (short) (result.y + ((scrollView.bounds.y + border.top) - scrollView.verticalScroll.value));
            }
        }
        return result;
    }

    // returns the drawn width in the high 16 bits and the drawn character count in the low 16 bits;
    // passing that value back as cached skips measuring
    public static int drawText(Graphics graphics, String text, int cached, int maxWidth, int maxHeight, int anchor, int x, int y) {
        // A null text draws nothing and returns -1, which also means "measure again" when passed
        // back as cached.
        if (text == null) {
            return -1;
        }
        int width = 0;
        int count = 0;
        Font font = graphics.getFont();
        int length = text.length();
        if (cached == -1) {
            // The prefix grows one character at a time until it is too wide, then shrinks until it
            // plus ".." fits. With maxWidth 50 and ".." 6 wide, a 9-character prefix of width 52
            // triggers the shrink, and a 7-character prefix of width 42 fits 44, giving width 48.
            while (count < length) {
                count++;
                int substringWidth = font.substringWidth(text, 0, count);
                if (substringWidth > maxWidth) {
                    int dotsWidth = font.stringWidth("..");
                    int available = maxWidth - dotsWidth;
                    while (count > 0) {
                        int shortenedWidth = font.substringWidth(text, 0, count);
                        if (shortenedWidth <= available) {
                            width = shortenedWidth + dotsWidth;
                            break;
                        }
                        count--;
                    }
                    break;
                }
                width = substringWidth;
            }
        } else {
            // The cached form keeps the count in the low 16 bits and the width in the high 16
            // bits, and the signed shift assumes widths below 32768.
            count = cached & 0xffff;
            width = cached >> 16;
        }
        int drawX = x + alignX(anchor, maxWidth, width);
        int drawY = y + alignY(anchor, maxHeight, font.getHeight()) + CoreUtil.screenMode;
        if (count < length) {
            graphics.drawSubstring(text, 0, count, drawX, drawY, 20);
            // The dots are right-aligned at the end of the measured width, after the shortened
            // prefix.
            graphics.drawString("..", (drawX + width) - font.stringWidth(".."), drawY, 20);
        } else {
            graphics.drawString(text, drawX, drawY, 20);
        }
        return (width << 16) | count;
    }

    /**
     * The mask keeps the Graphics HCENTER (1), LEFT (4) and RIGHT (8) bits. For available 100 and
     * size 40, HCENTER gives 30, RIGHT gives 60 and any other value gives 0.
     */
    public static int alignX(int anchor, int available, int size) {
        switch (anchor & 0xd) {
            case 1:
                return (available - size) / 2;
            case 8:
                return available - size;
            default:
                return 0;
        }
    }

    /**
     * The mask keeps the Graphics VCENTER (2), TOP (16) and BOTTOM (32) bits and works like alignX
     * across the vertical space.
     */
    public static int alignY(int anchor, int available, int size) {
        switch (anchor & 0x32) {
            case 2:
                return (available - size) / 2;
            case 32:
                return available - size;
            default:
                return 0;
        }
    }

    /**
     * A negative value is read as a percentage of total, so -50 of 240 gives 120. Zero and
     * positive values are returned unchanged.
     */
    public static int percentOf(int value, int total) {
        return value < 0 ? ((-value) * total) / 100 : value;
    }

    // sums terms like "10px+50%-1.5em"; units: px, %, es, em, el (small/medium/large font height), sp (ui scale)
    public static int parseDimension(int base, String spec) {
        if (spec == null) {
            return 0;
        }
        int total = 0;
        int sign = 1;
        int position = 0;
        int length = spec.length();
        // Each '+' or '-' ends a term and sets the sign of the next one, and the first term is
        // positive. For "-5px" the first term is empty and worth 0, so the result is -5. An empty
        // or null spec gives 0.
        while (position < length) {
            int start = position;
            int end = length;
            int nextSign = 1;
            while (position < length) {
                char ch = spec.charAt(position++);
                if (ch == '-') {
                    nextSign = -1;
                    end = position - 1;
                    break;
                }
                if (ch == '+') {
                    nextSign = 1;
                    end = position - 1;
                    break;
                }
            }
            int last = end - 1;
            int value;
            term:
            {
                // A term shorter than two characters, an unknown unit or any stray character makes
                // that term 0 without affecting the others.
                if (last - start < 1) {
                    value = 0;
                    break term;
                }
                char previous = spec.charAt(last - 1);
                char current = spec.charAt(last);
                int unit;
                if (current == '%') {
                    unit = 2;
                    last--;
                } else if (previous == 'p' && current == 'x') {
                    unit = 1;
                    last -= 2;
                } else if (previous == 'e') {
                    if (current == 'm') {
                        unit = 4;
                        last -= 2;
                    } else if (current == 's') {
                        unit = 3;
                        last -= 2;
                    } else if (current == 'l') {
                        unit = 5;
                        last -= 2;
                    } else {
                        value = 0;
                        break term;
                    }
                } else if (previous == 's' && current == 'p') {
                    unit = 6;
                    last -= 2;
                } else {
                    value = 0;
                    break term;
                }
                // number in thousandths
                int number = 0;
                int digitsEnd = last;
                int multiplier = 1;
                int decimals = 0;
                // Digits are read right to left, and the position of a '.' counts the decimals. In
                // "1.5em", '5' then '1' build 15 and the '.' sets decimals to 1, so the number
                // becomes 1500 thousandths.
                while (last >= start) {
                    char ch = spec.charAt(last--);
                    if ('0' <= ch && ch <= '9') {
                        number += multiplier * (ch - 48);
                        multiplier *= 10;
                        continue;
                    }
                    if (ch != '.') {
                        value = 0;
                        break term;
                    }
                    decimals = digitsEnd - last - 1;
                }
                switch (decimals) {
                    case 0:
                        number *= 1000;
                        break;
                    case 1:
                        number *= 100;
                        break;
                    case 2:
                        number *= 10;
                        break;
                    case 3:
                        break;
                    default:
                        // Decimals beyond three are cut off: "1.2345px" gives 12345, then 1234
                        // thousandths, then 1 pixel.
                        for (; decimals > 3; decimals--) {
                            number /= 10;
                        }
                        break;
                }
                // With base 200 and a medium font height of 16, "10px+50%-1.5em" sums 10 +
                // 50000*200/100000 - 1500*16/1000 = 10 + 100 - 24 = 86. "20sp" with uiScale 75
                // gives 15.
                switch (unit) {
                    case 1:
                        value = number / 1000;
                        break;
                    case 2:
                        value = (number * base) / 100000;
                        break;
                    case 3:
                        value = (number * smallFontHeight) / 1000;
                        break;
                    case 4:
                        value = (number * mediumFontHeight) / 1000;
                        break;
                    case 5:
                        value = (number * largeFontHeight) / 1000;
                        break;
                    case 6:
                        value = (number * uiScale) / 100000;
                        break;
                    default:
                        value = 0;
                        break;
                }
            }
            total += sign * value;
            sign = nextSign;
        }
        return total;
    }

    /**
     * Saves the translation and clip, clips to the component's size, paints it and then restores
     * both. Graphics has no absolute setTranslate, so the translation is restored by the
     * difference. With a screen, only the node on the current path paints, and it moves the path
     * one level toward the item.
     */
    public static boolean paintNode(Graphics graphics, GameScreen screen, Component component) {
        boolean painted = false;
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(0, 0, component.getWidth(), component.getHeight());
        if (screen != null) {
            // For the path item, panel, shell with depth 3: the shell lowers depth to 2, points
            // currentNode at panel and paints with the screen, and panel then points it at item.
            // At depth 0 the item paints fully with a null screen, and its walk runs off the
            // chain, leaving currentNode null.
            if (screen.currentNode == component) {
                screen.depth--;
                Component node = screen.currentItem;
                int remaining = screen.depth;
                while (true) {
                    if (node == null) {
                        screen.currentNode = null;
                        break;
                    }
                    if (--remaining == 0) {
                        screen.currentNode = node;
                        break;
                    }
                    node = node.parent;
                }
                if (screen.depth == 0) {
                    component.paint(graphics, null);
                } else {
                    component.paint(graphics, screen);
                }
                painted = true;
            }
        } else {
            component.paint(graphics, null);
            painted = true;
        }
        graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (painted && Component.debugBounds) {
            // the debug display: the node's bounds over what it painted
            graphics.setColor(0xFF0000);
            graphics.drawRect(0, 0, component.getWidth() - 1, component.getHeight() - 1);
        }
        return painted;
    }

    /**
     * Prints the component and its descendants to standard output as an indented tree. Each line
     * shows the style name, preferred size, bounds, flags (V visible, F focused, W breaks before,
     * L locked) and the style anchor.
     */
    public static void dumpTree(Component component) {
        dumpNode("", true, component);
    }

    private static void dumpNode(String indent, boolean isLast, Component component) {
        String childIndent;
        if (component == null) {
            return;
        }
        PrintStream printStream = System.out;
        printStream.print(indent);
        printStream.print("\\_ ");
        printStream.print(component);
        printStream.print(" [");
        printStream.print(component.style.name);
        printStream.print("] [pw=");
        // An explicit size, when non-zero, is printed in place of the style's preferred size.
        if (component.explicitWidth != 0) {
            printStream.print(component.explicitWidth);
        } else {
            printStream.print(component.style.prefWidth);
        }
        printStream.print(", ph=");
        if (component.explicitHeight != 0) {
            printStream.print(component.explicitHeight);
        } else {
            printStream.print(component.style.prefHeight);
        }
        printStream.print("]=>");
        printStream.print(component.bounds);
        printStream.print(" [");
        if (component.isVisible()) {
            printStream.print("V");
        }
        if (component.isFocused()) {
            printStream.print("F");
        }
        if (component.breaksBefore()) {
            printStream.print("W");
        }
        if (component.isLocked()) {
            printStream.print("L");
        }
        printStream.print("] [");
        switch (component.style.anchor & 0xd) {
            case 1:
                printStream.print("HCENTER");
                break;
            case 8:
                printStream.print("RIGHT");
                break;
            default:
                printStream.print("LEFT");
                break;
        }
        switch (component.style.anchor & 0x32) {
            case 2:
                printStream.print(" VCENTER");
                break;
            case 32:
                printStream.print(" BOTTOM");
                break;
            default:
                printStream.print(" TOP");
                break;
        }
        printStream.println(']');
        // The last child is indented with spaces. Other children carry "|" so the line to their
        // later siblings continues down.
        if (isLast) {
            childIndent = new StringBuffer().append(indent).append("   ").toString();
        } else {
            childIndent = new StringBuffer().append(indent).append("|  ").toString();
        }
        int childCount = component.getChildCount();
        for (int i = 0; i < childCount; i++) {
            dumpNode(childIndent, i + 1 == childCount, component.getChild(i));
        }
    }
}
