package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A generic list screen drawn on a shared Canvas, with its own title bar,
 * scrollbar and soft key menus.
 */
public abstract class BaseCanvas {
    /**
     * The Canvas used for showing us. This canvas may not be showing
     * us, if we are showing an Alert or Form.
     */
    private static DisplayHost host = new DisplayHost();

    /**
     * true tiles the background image from the top-left corner; false centres it.
     */
    private static boolean tileBackground = true;

    private ListListener selectionListener;

    private static ListListener globalSelectionListener;

    /**
     * Flag that suppresses repaint requests, see {@link #freeze}.
     */
    private boolean frozen = false;

    /**
     * Shared scratch slots, reset before every fillSlots call. Any getItemHeight or paintItem call
     * overwrites them, so their contents are only valid until the next such call on any instance.
     */
    private static Event2 layoutSlots = new Event2();

    /**
     * The snapshot from saveScroll that notifySelectionChange compares against.
     */
    private int savedIndex = 0;

    private int savedTopIndex = 0;

    /**
     * Focused menu entry, shared by all instances. Only the active screen's menu uses it.
     */
    private static int focusIndex;

    private static int contentBounds[] = new int[2];

    protected int selectedIndex = 0;

    private SpriteFrame[] headerIcons;

    private static Image backgroundImage;

    private boolean wrapAround = false;

    private boolean titleHidden = false;

    /**
     * Left inset of item content.
     */
    public int horizontalPadding = 0;

    private int borderWidth = 1;

    private int padding = 1;

    private int firstVisibleIndex = 0;

    private int fontSize = 0;

    private int backgroundColor = 0xffffff;

    private int selectionColor = 0x808080;

    private int borderColor = 0xff;

    private int commandColor = 0x000000;

    private int accentColor = 0xc0c0c0;

    private int textColor = 0;

    /**
     * SCROLL_OFFSCREEN highlights the selection and scrolls only when it leaves the view.
     */
    private int scrollMode = SCROLL_OFFSCREEN;

    /**
     * The title of this Screen. This string is null if there is no
     * title.
     */
    private String title;

    private int lineHeight;

    /**
     * 255 draws opaque bands; any other value is used as the alpha byte of the strip path.
     */
    private int selectionAlpha = 255;

    private int secondaryAlpha = 255;

    /**
     * The fonts used to render item text in this List.
     */
    private TextRenderer boldFont, plainFont, italicFont;

    /**
     * The bitmap font to use in the UI, used when {@link #largeFont} is set.
     */
    public static BitmapFont fontSet;

    /**
     * If true, the UI uses the bitmap font instead of system fonts.
     */
    public static boolean largeFont;

    /**
     * The font used to render the screen's title, soft key labels
     * and menus.
     */
    private static TextRenderer labelFont;

    /**
     * If true, the left and right soft key positions are swapped.
     */
    private static boolean swapSoftKeys = false;

    private static int headerPercent = 0;

    /**
     * Centred in the soft key bar while no menu is open.
     */
    private static String statusText = null;

    /**
     * The width of the scrollbar on the right side of the canvas.
     */
    public static int scrollBarWidth;

    /**
     * While set, the header shows the progress bar in place of the title.
     */
    private static boolean progressBarEnabled = false;

    /**
     * Percent of the header progress bar that is filled in.
     */
    private static int progressPercent = 0;

    /**
     * Told setActive(false) when a screen is shown and on every key press.
     */
    private static ModeListener modeListener;

    /**
     * Synthetic codes used by mapKeyCode for soft keys and unmapped keys. They lie far above the
     * game action values, so the two never collide.
     */
    private static final int KEY_SOFT1 = 1000001;

    private static final int KEY_SOFT2 = 1000002;

    private static final int KEY_SOFT3 = 1000003;

    private static final int KEY_USER = 1000004;

    private static final int SCROLL_OFFSCREEN = 2;

    /**
     * A scrolling mode where the view scrolls along with the selection
     * and no item is highlighted.
     */
    private static final int SCROLL_ONSELECT = 3;

    private static final int PAINT_EVENT = 1;

    private static final int CLICK_EVENT = 2;

    private static final int DOUBLE_CLICK_EVENT = 3;

    private static final int KEY_PRESSED_EVENT = 1;

    private static final int KEY_RELEASED_EVENT = 2;

    private static final int KEY_REPEATED_EVENT = 3;

    private static final int NAV_TOP = 10000;

    private static final int NAV_BOTTOM = 10001;

    private static final int NAV_PAGE_UP = 10002;

    private static final int NAV_PAGE_DOWN = 10003;

    private static final int NAV_UP = 10004;

    private static final int NAV_DOWN = 10005;

    private static final int NAV_SELECT = 10006;

    /**
     * The maximum height of all of the header icons, or 0 if there are
     * no header icons.
     */
    private int maxIconHeight = 0;

    private static int imageContrastColor;

    /**
     * This is the listener that catches the higher-level command
     * actions from the native Canvas that implements this List.
     */
    private CommandListener commandListener;

    private static final int HK_LEFT = 1;

    private static final int HK_RIGHT = 2;

    /**
     * The last press, used for double-click detection. lastClickY is also the anchor for a drag.
     */
    private static long lastClickTime = 0;

    private static int lastClickY = -1;

    private static int lastClickX = -1;

    /**
     * -1 while no thumb drag is in progress; otherwise the top index when the drag began.
     */
    private static int dragStartIndex = -1;

    /**
     * Thumb bounds from the last paint, or -1 before it has been painted.
     */
    private static int scrollBarTop = -1;

    private static int scrollBarBottom = -1;

    private static int[] gradientCache;

    private static int gradientCacheColorA = -1;

    private static int gradientCacheColorB = -1;

    private static int gradientCacheWidth = -1;

    private static int[] stripeBuffer = null;

    private static int stripeCacheHeight;
    private static int stripeCacheStartColor;
    private static int stripeCacheEndColor;
    private static int stripeCacheAlpha;

    /**
     * Created lazily at canvas size and shared by paint and click hit-testing.
     */
    private static Image offscreenBuffer = null;

    private int overrideWidth = -1;

    private int overrideHeight = -1;

    private int activeMenu;

    private Command leftCommand;

    private Command rightCommand;

    private Vector leftCommands = new Vector();

    private Vector rightCommands = new Vector();

    /**
     * Cleared on add so that the next open sorts by priority.
     */
    private boolean leftCommandsSorted = true;

    private boolean rightCommandsSorted = true;

    /**
     * The menu window: how many entries are shown and the index of the first one.
     */
    private static int visibleCount;

    private static int visibleOffset;

    /**
     * Selects the bitmap font or the system font for the UI and sizes
     * the scrollbar to match.
     */
    public static void setLargeFont(boolean useBitmap) {
        // Call this before constructing any canvas. The constructor's setTitle reads labelFont
        // through getHeaderHeight, and createFonts reads fontSet. Existing canvases keep the fonts
        // they already built.
        largeFont = useBitmap;
        if (largeFont) {
            fontSet = new BitmapFont("/dejavu-sans-8.fnt");
            labelFont = new TextRenderer(fontSet.withFlags(Font.STYLE_PLAIN));
        } else {
            labelFont = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        // The scrollbar is a third of the label height and at least 4 px. For example, 15 gives 5
        // and 9 gives 4.
        int w = labelFont.getHeight() / 3;
        scrollBarWidth = w > 4 ? w : 4;
    }

    public static void setSwapSoftKeys(boolean swap) {
        swapSoftKeys = swap;
    }

    public static void setHeaderPercent(int percent) {
        headerPercent = percent;
    }

    public static void setProgressBarEnabled(boolean enabled) {
        progressBarEnabled = enabled;
        System.out.println("mpbEnable = " + enabled);
    }

    public static boolean isProgressBarEnabled() {
        return progressBarEnabled;
    }

    public static void setProgressPercent(int percent) {
        progressPercent = percent;
        if (host.current != null) host.current.repaintIfShowing();
        System.out.println("mpbPercent = " + percent + "%");
    }

    public static void setDisplay(Display disp) {
        host.display = disp;
    }

    public static void setModeListener(ModeListener ml) {
        modeListener = ml;
    }

    public final void setTitleHidden(boolean hide) {
        if (titleHidden == hide) return;
        titleHidden = hide;
        if (isShowing()) host.repaint();
    }

    public static void setCurrentTitleHidden(boolean hide) {
        if (host.current != null) host.current.setTitleHidden(hide);
    }

    /**
     * Constructs a new BaseCanvas with the specified title and with
     * default styles.
     */
    public BaseCanvas(String title) {
        setTitle(title);
        fontSize = Font.SIZE_MEDIUM;
        scrollMode = SCROLL_OFFSCREEN;

        createFonts();
        lineHeight = fontForStyle(0).getHeight();
        // For example, a 14 px line gives a border of 1 and a padding of 3.
        borderWidth = (lineHeight > 16 ? 2 : 1);
        horizontalPadding = (lineHeight / 6) + 1;
    }

    /**
     * Returns the number of items in this List.
     */
    protected abstract int getItemCount();

    /**
     * Fills in the slots in <code>event</code> with data from item
     * itemIndex.
     */
    protected abstract void fillSlots(int itemIndex, Event2 event);

    /**
     * 1 is bold, 2 italic, anything else plain.
     */
    final TextRenderer fontForStyle(int ix) {
        switch (ix) {
            case 1:
                return boldFont;
            case 2:
                return italicFont;
            default:
                return plainFont;
        }
    }

    /**
     * Returns the number of vertical pixels in the body of this
     * Screen for items to draw into. This will not include the header
     * and footer heights--items should not draw there.
     */
    protected final int getViewportHeight() {
        return getHeight() - getHeaderHeight() - getSoftKeyHeight();
    }

    private void createFonts() {
        if (largeFont) {
            plainFont = new TextRenderer(fontSet);
            boldFont = new TextRenderer(fontSet.withFlags(Font.STYLE_BOLD));
            italicFont = new TextRenderer(fontSet.withFlags(Font.STYLE_ITALIC));
        } else {
            boldFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize));
            plainFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize));
            italicFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize));
        }
    }

    /**
     * Sets the base font size to use for the List.
     *
     * @param size The size of the font, one of {@link
     *             Font#SIZE_SMALL}{@link Font#SIZE_MEDIUM}{@link
     *             Font#SIZE_LARGE}.
     */
    public final void setFontSize(int size) {
        if (fontSize == size) return;
        fontSize = size;

        createFonts();

        lineHeight = plainFont.getHeight();
        // Item heights changed, so the scroll window is recomputed.
        adjustScroll();
        requestRepaint();
    }

    /**
     * Cause the List to wrap from the last item to the first and from
     * the first to the last, instead of stopping on the last item and
     * first items, respectively.
     */
    public final void setWrapAround() {
        wrapAround = true;
    }

    public static int getGameAction(int keyCode) {
        return host.getGameAction(keyCode);
    }

    public final void repaintIfShowing() {
        if (!isShowing()) return;

        host.repaint();
    }

    /**
     * Sets the icons drawn in the header of this canvas.
     */
    public final void setHeaderIcons(SpriteFrame[] icons) {
        if (headerIcons == icons) return;

        headerIcons = icons;

        if (icons == null) {
            maxIconHeight = 0;
        } else {
            maxIconHeight = 0;
            for (int i = 0; i < icons.length; ++i) {
                if (icons[i] != null && icons[i].height > maxIconHeight) {
                    maxIconHeight = icons[i].height;
                }
            }
        }
        repaintRegion(host.getWidth(), getHeaderHeight());
    }

    /**
     * Sets the background image, either tiled or centered, and picks
     * a contrast color from the brightness of its diagonal.
     */
    public static void setBackgroundImage(Image image, boolean newTiled) {
        // Passing the same image again changes nothing, including the tiling flag.
        if (backgroundImage == image) return;

        backgroundImage = image;
        tileBackground = newTiled;
        if (backgroundImage == null) return;

        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        // Brightness is sampled along the main diagonal, min(w, h) pixels.
        int n = (w < h) ? w : h;
        // A zero-sized image leaves the previous contrast colour in place.
        if (0 == n) return;
        image.getRGB(pixels, 0, w, 0, 0, w, h);

        long avg = 0;
        for (int i = 0; i < n; ++i) {
            int argb = pixels[i * w + i];
            avg += ((argb & 0xff) + (argb >> 8 & 0xff) + (argb >> 16 & 0xff));
        }

        // This uses the same threshold as contrastColor. For example, a diagonal averaging
        // 0x404040 (192) picks white.
        imageContrastColor = (avg / n) > 300 ? 0 : 0xffffff;
    }

    public static Image getBackgroundImage() {
        return backgroundImage;
    }

    public static int adjustForBackground(int color) {
        if (backgroundImage == null) return color;
        // A colour on the same brightness side as the image would blend into it, so it is replaced
        // by the contrast colour.
        if (contrastColor(color) == imageContrastColor) return imageContrastColor;
        return color;
    }

    /**
     * Sets the ListListener that should have its methods invoked when
     * the List selection changes.
     *
     * @param list The ListListener for this instance, or
     *             <code>null</code> if it has none.
     */
    public final void setSelectionListener(ListListener list) {
        selectionListener = list;
    }

    /**
     * Sets the ListListener that should have its methods invoked when
     * any BaseCanvas's selection changes.
     *
     * @param list The ListListener for this instance, or
     *             <code>null</code> if it has none.
     */
    public static void setGlobalSelectionListener(ListListener list) {
        globalSelectionListener = list;
    }

    /**
     * Returns the current active BaseCanvas, or null if the host
     * Canvas is not shown.
     */
    public static BaseCanvas getCurrent() {
        if (!host.isShown()) return null;
        return host.current;
    }

    public void setColors(int textC, int accentC, int bgC, int selC, int comC, int borC, int selAlpha, int secondaryAlpha) {
        accentColor = accentC;
        textColor = textC;
        backgroundColor = bgC;
        selectionColor = selC;
        commandColor = comC;
        borderColor = borC;

        selectionAlpha = selAlpha;
        this.secondaryAlpha = secondaryAlpha;

        if (isShowing()) host.repaint();
    }

    /**
     * Extra space that subclasses put between their rows.
     */
    public final int getPadding() {
        return padding;
    }

    public final void setPadding(int newPadding) {
        padding = newPadding;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final int getCommandColor() {
        return commandColor;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns how many items fit in the viewport starting at the first
     * visible item, or, when the rest of the list fits, how many items
     * fit counting back from the last one.
     */
    private int computeVisibleCount() {
        // Returns the number of items that fit when counting forward from firstVisibleIndex. If
        // everything up to the second-to-last item fits, it instead counts back from the last
        // item. For example, with a 100 px viewport, 20 px items and n = 10, first = 0 gives 5
        // (the sixth item would reach 120). First = 7 fits items 7 and 8, so the reverse pass runs
        // and also gives 5, a full page.
        int n = getItemCount();
        if (n == 0) return 0;

        int h = 0, ct = 0;
        final int e = getViewportHeight();

        int i = firstVisibleIndex;

        if (i < 0) i = 0;
        if (i >= n) i = n - 1;
        for (; i < n - 1; ++i) {
            if ((h += getItemHeight(i)) > e) return ct;
            ++ct;
        }

        // The reverse pass fills the viewport from the last item upward, so near the end the count
        // is a full page rather than just the few items after firstVisibleIndex.
        h = e;
        ct = 0;
        for (i = n - 1; i >= 0; --i) {
            if ((h -= getItemHeight(i)) >= 0) {
                ++ct;
            } else {
                break;
            }
        }
        return ct;
    }

    public final void setScrollMode(int mode) {
        if (scrollMode == mode) return;
        scrollMode = mode;
        requestRepaint();
    }

    public final int getScrollMode() {
        return scrollMode;
    }

    /**
     * Returns true if this Screen is the current one on the host
     * Canvas and the Canvas is shown.
     */
    public final boolean isShowing() {
        return host.current == this && host.isShown();
    }

    /**
     * Show the List with the given Alert.<p>
     * If alert is null, then show the list as in <code>show()</code>.
     *
     * @param alert The Alert to show, or null.
     */
    private void showScreen(Display disp, Alert alert) {
        // Showing an already visible screen returns here, so onShow is not called twice.
        if (isShowing()) {
            return;
        }

        // onHide is sent only if the previous screen was actually on display.
        if (host.current != null && host.isShown()) {
            host.current.onHide();
        }

        activeMenu = 0;
        // current is set before the display switches, so the host paints the new screen.
        host.current = this;
        host.refresh();

        host.setCommandListener(commandListener);

        if (alert != null) {
            disp.setCurrent(alert, host);
        } else {
            disp.setCurrent(host);
        }
        repaintIfShowing();

        onShow();
        if (modeListener != null) modeListener.setActive(false);
    }

    /**
     * Causes this List to be revealed as the current screen on the
     * phone's display.
     *
     * @param disp The Display to use for showing this List.
     */
    public final void show(Display disp) {
        showScreen(disp, null);
    }

    /**
     * Makes this List the current screen. The alert is shown and then
     * control is transferred to this List.<p/>
     *
     * @param disp  The Display to use for showing this List.
     * @param alert An Alert to show before showing this List.
     */
    public final void showWithAlert(Display disp, Alert alert) {
        showScreen(disp, alert);
    }

    /**
     * Reinstalls the command listener, clears the size overrides and
     * closes any open menu.
     */
    protected final void restoreState() {
        host.setCommandListener(commandListener);

        // -1 restores the host's own size.
        overrideWidth = overrideHeight = -1;

        activeMenu = 0;
        onShow();
    }

    /**
     * Returns the height of the item, which is the line height or the
     * height of its first icon plus one, whichever is larger.
     */
    public int getItemHeight(int index) {
        // Only the first present icon counts, checked in the order start, middle, end. It adds a 1
        // pixel gap. For example, a 16 px icon with a 14 px line gives 17.
        int iconHeight;

        layoutSlots.reset();
        fillSlots(index, layoutSlots);

        if (layoutSlots.startIcon != null) {
            iconHeight = layoutSlots.startIcon.height + 1;
        } else if (layoutSlots.middleIcon != null) {
            iconHeight = layoutSlots.middleIcon.height + 1;
        } else if (layoutSlots.endIcon != null) {
            iconHeight = layoutSlots.endIcon.height + 1;
        } else {
            iconHeight = 0;
        }

        return iconHeight > lineHeight ? iconHeight : lineHeight;
    }

    /**
     * Requests that the Canvas host repaint this List, unless the List
     * is frozen or not showing.
     */
    public final void requestRepaint() {
        if (frozen) return;
        if (!isShowing()) return;

        host.repaint();
    }

    private void repaintRegion(int w, int h) {
        if (frozen) return;
        if (!isShowing()) return;

        host.repaint(0, 0, w, h);
    }

    /**
     * Ensures that the selectedIndex refers to a valid item. If
     * wrapAround is on, it will wrap to that cell. If not, it will
     * clamp the selectedIndex.
     */
    protected final void clampSelection() {
        // Wrapping only jumps to the opposite end and is not a modulo: -3 becomes n - 1. With an
        // empty list the non-wrapping branch ends at -1 and the wrapping branch at 0.
        final int n = getItemCount();

        if (wrapAround) {
            if (selectedIndex < 0) {
                selectedIndex = n - 1;
                return;
            } else if (selectedIndex >= n) {
                selectedIndex = 0;
                return;
            }
        } else {
            if (selectedIndex < 0) {
                selectedIndex = 0;
                return;
            } else if (selectedIndex >= n) {
                selectedIndex = n - 1;
            }
        }
    }

    /**
     * Moves firstVisibleIndex so that the selected item is in view
     * and the viewport is not scrolled past the end of the list.
     */
    protected final void adjustScroll() {
        final int count = getItemCount();
        final int vis = computeVisibleCount();
        if (count == 0) {
            firstVisibleIndex = 0;
            return;
        }

        // Moves the selection onto the last visible row when it lies below the view.
        if (selectedIndex >= firstVisibleIndex + vis - 1) {
            firstVisibleIndex = selectedIndex - vis + 1;
        }
        if (selectedIndex < firstVisibleIndex) {
            firstVisibleIndex = selectedIndex;
        }

        // When the rest of the list fits, the top is pinned so the last page is full. For example,
        // count 10, vis 5 and first 7 gives first = 5.
        if (count - firstVisibleIndex <= vis) {
            firstVisibleIndex = count > vis ? count - vis : 0;
        }
        // Guards the case where vis is larger than selectedIndex + 1.
        if (firstVisibleIndex < 0) firstVisibleIndex = 0;
    }

    protected final void saveScroll() {
        savedIndex = selectedIndex;
        savedTopIndex = firstVisibleIndex;
    }

    /**
     * Repaint on any change of selection or top. Listeners are told only when the selection moved.
     */
    protected final void notifySelectionChange() {
        if (savedIndex != selectedIndex || savedTopIndex != firstVisibleIndex) {
            requestRepaint();
        }

        if (savedIndex != selectedIndex) {
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(this);
            }
            if (globalSelectionListener != null) {
                globalSelectionListener.onSelectionChanged(this);
            }
        }
    }

    public void moveSelection(int lines, boolean valueChange) {
        final int n;
        int newIndex;

        saveScroll();

        // In SCROLL_ONSELECT mode a value change also shifts the view by the same number of lines.
        // adjustScroll below still corrects it.
        if (valueChange && scrollMode == SCROLL_ONSELECT) {
            firstVisibleIndex += lines;
        }

        // With wrapping on, an overshoot first stops at the end it ran into. Only a move that
        // starts on the end wraps, through clampSelection. For example, with 10 items, 7 + 5 stops
        // at 9, and then 9 + 1 gives 10, which wraps to 0.
        if (wrapAround) {
            n = getItemCount() - 1;
            newIndex = selectedIndex + lines;
            if (selectedIndex != 0 && newIndex < 0) newIndex = 0;
            if (selectedIndex != n && newIndex > n) newIndex = n;
            selectedIndex = newIndex;
        } else {
            selectedIndex += lines;
        }
        clampSelection();
        adjustScroll();
        notifySelectionChange();
    }

    protected boolean fireOkCommand() {
        return dispatchCommand(findCommand(Command.OK));
    }

    public static boolean isTextKey(int code) {
        return (code >= '0' && code <= '9') || code == '*' || code == '#';
    }

    private void handleKey(int code, int type) {
        int prevFocus = focusIndex;
        Vector menu = null;
        Vector oldMenu = null;
        boolean menuOn = false;

        switch (activeMenu) {
            case HK_LEFT:
                menu = leftCommands;
                menuOn = true;
                break;
            case HK_RIGHT:
                menu = rightCommands;
                menuOn = true;
                break;
            default:
                break;
        }
        final int prevActiveMenu = activeMenu;

        // Digits, '*' and '#' skip navigation entirely and go straight to the listeners.
        if (!isTextKey(code)) {
            final int gc = mapKeyCode(code);

            switch (gc) {
                case Canvas.UP:
                    // Moves act on press only, as FIRE does.
                    if (type != KEY_PRESSED_EVENT) break;
                    if (menuOn) {
                        moveMenuFocus(-1, menu.size(), false);
                    } else {
                        moveSelection(-1, false);
                    }
                    break;
                case Canvas.DOWN:
                    // Moves act on press only, as FIRE does.
                    if (type != KEY_PRESSED_EVENT) break;
                    if (menuOn) {
                        moveMenuFocus(1, menu.size(), false);
                    } else {
                        moveSelection(1, false);
                    }
                    break;
                case Canvas.FIRE:
                    // FIRE acts on press only. The release still reaches the listeners below.
                    if (type == KEY_PRESSED_EVENT) {
                        if (code != KEY_SOFT1 && code != KEY_SOFT2) {
                            if (menuOn) {
                                // The menu is closed before its command runs, so the listener sees
                                // no open menu.
                                activeMenu = 0;
                                dispatchCommand((Command) menu.elementAt(focusIndex));
                                requestRepaint();
                                break;
                            }
                            fireSelect();
                            break;
                        }
                        return;
                    }
                    break;
                case KEY_SOFT1:
                    if (type == KEY_PRESSED_EVENT) {
                        oldMenu = openLeftMenu();
                    }
                    break;
                case KEY_SOFT2:
                    if (type == KEY_PRESSED_EVENT) {
                        oldMenu = openRightMenu();
                    }
                    break;
                case KEY_SOFT3:
                    if (type == KEY_PRESSED_EVENT) {
                        // The third soft key closes an open menu. With no menu open it sends BACK.
                        switch (activeMenu) {
                            case HK_LEFT:
                                /* Fall through. */
                            case HK_RIGHT:
                                activeMenu = 0;
                                requestRepaint();
                                break;
                            default:
                                Command back = findCommand(Command.BACK);
                                if (back == null) break;
                                if (dispatchCommand(back)) return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // This acts only when a menu was just opened: it puts the focus on the menu's last entry
        // and sizes the scroll window.
        computeMenuLayout(oldMenu);

        // && binds tighter than ||. Repaint when the focus moved inside an open menu, or when a
        // menu opened or closed. Keys are forwarded to the listeners only when no menu was open
        // before the key.
        if (menuOn && prevFocus != focusIndex || prevActiveMenu != activeMenu) {
            requestRepaint();
        } else if (!menuOn) {
            if (selectionListener != null) {
                selectionListener.onKeyEvent(this, code, type);
            }
            if (globalSelectionListener != null) {
                globalSelectionListener.onKeyEvent(this, code, type);
            }
        }
    }

    /**
     * Fires the OK command, or notifies the listeners of a selection
     * if there is none.
     */
    private void fireSelect() {
        if (!fireOkCommand()) {
            if (selectionListener != null) {
                selectionListener.onSelect(this);
            }
            if (globalSelectionListener != null) globalSelectionListener.onSelect(this);
        }
    }

    /**
     * Performs a navigation action: jump to top or bottom, page up or
     * down, move by one item, or select the current item.
     *
     * @param navAction The navigation action to execute.
     */
    public final void handleNavigation(int navAction) {
        // NAV_TOP sets the top directly without adjustScroll. Unknown actions throw.
        switch (navAction) {
            case NAV_TOP:
                saveScroll();
                firstVisibleIndex = 0;
                selectedIndex = 0;
                notifySelectionChange();
                break;
            case NAV_BOTTOM:
                saveScroll();
                selectedIndex = getItemCount() - 1;
                adjustScroll();
                notifySelectionChange();
                break;
            case NAV_PAGE_UP:
                moveSelection(-computeVisibleCount(), false);
                break;
            case NAV_PAGE_DOWN:
                moveSelection(computeVisibleCount(), false);
                break;
            case NAV_UP:
                moveSelection(-1, false);
                break;
            case NAV_DOWN:
                moveSelection(1, false);
                break;
            case NAV_SELECT:
                fireSelect();
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the Display set with {@link #setDisplay}.
     */
    protected static Display getDisplay() {
        return host.display;
    }

    /**
     * Returns the Canvas that displays this List.
     */
    protected static Canvas getCanvas() {
        return host;
    }

    /**
     * Repeated keys are ignored.
     */
    private void dispatchKey(int code, int type) {
        switch (type) {
            case KEY_PRESSED_EVENT:
                if (modeListener != null) modeListener.setActive(false);
                handleKey(code, type);
                break;
            case KEY_RELEASED_EVENT:
                handleKey(code, type);
                break;
            case KEY_REPEATED_EVENT:
                break;
        }
    }

    /**
     * Directions come from the game action first, so arrow keys are never taken for soft keys.
     * FIRE is not returned here, so a soft key that reports FIRE is still caught by name or code
     * below.
     */
    private static int mapKeyCode(int code) {
        int gc = -1;

        // getGameAction throws IllegalArgumentException for a code that is not a valid key.
        try {
            gc = host.getGameAction(code);
            switch (gc) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    return gc;
            }
        } catch (Exception e) {
        }

        String keyName = null;
        try {
            // Key names differ between devices, so they are compared in lower case against several
            // spellings.
            keyName = host.getKeyName(code).toLowerCase();
        } catch (IllegalArgumentException e) {
            keyName = null;
        }
        if (keyName != null) {
            if ("soft1".equals(keyName) || "soft 1".equals(keyName)
                    || "soft_1".equals(keyName) || "softkey 1".equals(keyName)
                    || "sk2(left)".equals(keyName) || keyName.startsWith("left soft")) {
                return KEY_SOFT1;
            }
            if ("soft2".equals(keyName) || "soft 2".equals(keyName)
                    || "soft_2".equals(keyName) || "softkey 4".equals(keyName)
                    || "sk1(right)".equals(keyName) || keyName.startsWith("right soft")) {
                return KEY_SOFT2;
            }
            if ("on/off".equals(keyName) || "r".equals(keyName)) return KEY_SOFT3;
        }

        /* Device-specific soft key codes. */
        switch (code) {
            // Device-specific raw codes for the right soft key.
            case -203:
            case -22:
            case -7:
            case 22:
            case 106:
            case 112:
            case 57346:
                return KEY_SOFT2;
            // Device-specific raw codes for the left soft key.
            case -202:
            case -21:
            case -6:
            case 21:
            case 105:
            case 113:
            case 57345:
                return KEY_SOFT1;
            case -11:
                return KEY_SOFT3;
            default:
                try {
                    gc = host.getGameAction(code);
                    // Any remaining key without a game action becomes KEY_USER.
                    if (gc <= 0) return KEY_USER;
                    return gc;
                } catch (Exception e) {
                    return KEY_USER;
                }
        }
    }

    protected final void keyPressed(int code) {
        dispatchKey(code, KEY_PRESSED_EVENT);
    }

    public final void setCommandListener(CommandListener listener) {
        commandListener = listener;
        if (!isShowing()) return;
        host.setCommandListener(commandListener);
    }

    /**
     * Emits the <code>command</code> to this List's CommandListener.
     *
     * @param command The command to emit.
     * @return true if the command was passed to a listener.
     */
    protected final boolean dispatchCommand(Command command) {
        // Returns true whenever a listener exists, even if it ignores the command. The displayable
        // passed is null.
        if (commandListener == null || command == null) return false;
        commandListener.commandAction(command, null);
        return true;
    }

    /**
     * @see #keyPressed
     */
    protected final void keyReleased(int code) {
        dispatchKey(code, KEY_RELEASED_EVENT);
    }

    protected final void keyRepeated(int code) {
        dispatchKey(code, KEY_REPEATED_EVENT);
    }

    /**
     * Scrolls the list while the scrollbar thumb is dragged.
     *
     * @param y The current vertical pointer position.
     */
    protected final void handleDrag(int y) {
        if (dragStartIndex == -1) return;

        final int h = getHeight() - getHeaderHeight();
        final int n = getItemCount();
        final int v = computeVisibleCount();

        // When every item fits there is nothing to drag, and this check also keeps the clamp below
        // from ever pinning the top at a negative row.
        if (n == v) return;

        saveScroll();
        // The pointer delta maps onto rows in proportion to the list length. For example, with 50
        // items and h = 200, a 40 pixel drag moves the top by 50 * 40 / 200 = 10 rows.
        firstVisibleIndex = dragStartIndex + n * (y - lastClickY) / h;

        if (firstVisibleIndex < 0) firstVisibleIndex = 0;
        // The top is clamped to [0, n - v] so that the last page stays full.
        if (firstVisibleIndex > (n - v)) firstVisibleIndex = n - v;

        notifySelectionChange();
    }

    /**
     * Called when the user clicks an item.
     *
     * @param x The horizontal offset of the click within the item.
     * @return ignored by this class.
     */
    protected boolean onItemClick(int x) {
        return false;
    }

    protected final void handlePointerPressed(int x, int y) {
        /* A press on the scrollbar thumb starts a drag. */
        if (x >= getWidth() - 3 * scrollBarWidth && scrollBarTop <= y &&
                y < scrollBarBottom) {
            // The thumb hit zone reaches three scrollbar widths in from the right edge, wider than
            // the drawn bar. It uses the thumb bounds stored by the last paint, so a press before
            // the first paint never starts a drag.
            lastClickY = y;
            dragStartIndex = firstVisibleIndex;
            return;
        }
        // Any other press ends a thumb drag, so handleDrag ignores later moves.
        dragStartIndex = -1;

        int eventType = CLICK_EVENT;
        long millis;

        millis = System.currentTimeMillis();
        // A second press within 500 ms and under 10 pixels from the previous one on both axes
        // counts as a double click.
        if (millis - lastClickTime < 500 && Math.abs(x - lastClickX) < 10 &&
                Math.abs(y - lastClickY) < 10) {
            eventType = DOUBLE_CLICK_EVENT;
        }
        // Click handling runs through processScreen with a real Graphics. It uses the same
        // offscreen buffer as paint, created here at canvas size if paint has not made it yet.
        if (offscreenBuffer == null) offscreenBuffer = Image.createImage(getWidth(), getHeight());
        processScreen(offscreenBuffer.getGraphics(), eventType, x, y);
        // The position and time are stored only after processing, so the double-click test always
        // compares against the previous press.
        lastClickX = x;
        lastClickY = y;
        lastClickTime = millis;
    }

    public static void setStatusText(String newStatus) {
        if (statusText != null && statusText.equals(newStatus)) return;
        statusText = newStatus;

        if (host != null && host.isShown()) {
            host.repaint();
        }
    }

    /**
     * Sets the title of this Screen. If the title is currently set to
     * null, there is <em>no title</em>. (For an empty title string,
     * use "".)
     *
     * @param newTitle The new title for this Screen, or null, for no
     *                 title.
     */
    public final void setTitle(String newTitle) {
        if (title != null && title.equals(newTitle)) return;
        title = newTitle;
        if (!titleHidden) repaintRegion(host.getWidth(), getHeaderHeight());
    }

    /**
     * Returns the title for this List, or null if has none.
     *
     * @return The title for this List, or null if there is none.
     */
    public final String getTitle() {
        return title;
    }

    public final void setFirstVisibleIndex(int newFirstVisibleIndex) {
        saveScroll();
        // The selection also moves to this index, and adjustScroll may then shift the top.
        firstVisibleIndex = selectedIndex = newFirstVisibleIndex;
        adjustScroll();
        notifySelectionChange();
    }

    /**
     * Sets the selectedIndex.
     */
    public final void setSelectedIndex(int newSelectedIndex) {
        saveScroll();
        selectedIndex = newSelectedIndex;
        adjustScroll();
        notifySelectionChange();
    }

    /**
     * Returns the selected index.
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Gets the height of the header to display the screen title in,
     * or the border width if the title is hidden.
     *
     * @see #paintExtra
     */
    protected final int getHeaderHeight() {
        if (titleHidden) return borderWidth;

        int h1, h2;
        h1 = 0;
        if (title != null) {
            // For example, a 12 px label gives 1 + 14 = 15, and 16 px icons raise that to 19. With
            // neither a title nor icons the header is 1 px.
            h1 = labelFont.getHeight() + 2;
        }
        h2 = 0;
        if (headerIcons != null) {
            h2 = maxIconHeight + 2;
        }
        return 1 + (h2 > h1 ? h2 : h1);
    }

    /**
     * Returns the line height to use for rendering items in this
     * List.
     */
    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Called after the header has been painted, so that subclasses can
     * draw more into it.
     *
     * @see #getHeaderHeight
     */
    protected void paintExtra(Graphics g, int headerHeight) {
    }

    /**
     * Returns true if the item is highlighted as selected. The default
     * implementation returns true for the selectedIndex, unless the
     * scroll mode is SCROLL_ONSELECT.
     *
     * @see #selectedIndex
     */
    protected boolean isSelectedItem(int index) {
        // In SCROLL_ONSELECT mode no item is highlighted.
        return selectedIndex == index && scrollMode != SCROLL_ONSELECT;
    }

    protected void getContentBounds(int[] contentBounds) {
        // For example, width 240, scrollbar 5 and border 1 give 2 and 234.
        contentBounds[0] = borderWidth + 1;
        contentBounds[1] = getWidth() - scrollBarWidth - borderWidth;
    }

    /**
     * Paints the visible items, or hit-tests them for a click.
     *
     * @param graphics       The graphics context to draw in.
     * @param top            The top of the first visible item.
     * @param eventType      Paint, click or double click.
     * @param x              The horizontal click position.
     * @param y              The vertical click position.
     * @param clipTop        The top of the area to paint, or -1.
     * @param clipBottom     The bottom of the area to paint, or -1.
     * @return true if a click hit an item.
     */
    protected final boolean processItemEvent(Graphics graphics, int top, int eventType, int x, int y, int clipTop, int clipBottom) {
        final int maxHeight = getViewportHeight();
        final int n = getItemCount();
        final int contentRight = getWidth() - scrollBarWidth;

        final int eventBottom = top + maxHeight;

        // Painting is skipped when the viewport lies outside the clip. A clip of -1 means
        // unbounded.
        if (eventType == PAINT_EVENT && !intersects(top, eventBottom, clipTop, clipBottom)) {
            return false;
        }

        // getItemHeight and paintItem refill the slots for each item, so nothing from an earlier
        // item carries over.
        layoutSlots.reset();

        int itemTop = top;
        for (int itemIndex = firstVisibleIndex; itemIndex < n; ++itemIndex) {
            int itemHeight = getItemHeight(itemIndex);
            if (graphics != null) graphics.setStrokeStyle(Graphics.SOLID);

            int itemLeft = horizontalPadding;
            int itemRight = contentRight - 2;
            int itemBottom = itemTop + itemHeight;

            if (eventType != PAINT_EVENT && eventType != 4) {
                // The bounds are strict, so a click exactly on an item edge or in the padding hits
                // nothing.
                if (itemTop < y && y < itemBottom && itemLeft < x && x < itemRight) {
                    switch (eventType) {
                        case CLICK_EVENT:
                            // Selecting by click notifies the listeners directly. It skips
                            // saveScroll and adjustScroll, which is safe because a clicked item is
                            // already on screen.
                            if (selectedIndex != itemIndex) {
                                selectedIndex = itemIndex;
                                if (selectionListener != null) selectionListener.onSelectionChanged(this);
                                if (globalSelectionListener != null) globalSelectionListener.onSelectionChanged(this);
                                requestRepaint();
                            }
                            break;
                        case DOUBLE_CLICK_EVENT:
                            // The first click of the pair has already selected the item, so the OK
                            // command acts on it.
                            fireOkCommand();
                            break;
                    }
                    // The offset is measured from the item's left edge after horizontal padding.
                    onItemClick(x - itemLeft);
                    return true;
                }
            } else if (intersects(itemTop, itemBottom, clipTop, clipBottom)) {
                paintItem(graphics, itemIndex, itemLeft, itemTop, itemRight, itemBottom, eventType);
            }

            // Stops after the item that crosses the viewport bottom. That last item may be drawn
            // only partly.
            if ((itemTop += itemHeight) >= eventBottom) break;
        }

        return false;
    }

    /**
     * Returns true if <code>b</code> is within the range [a1,a2].
     */
    private static boolean isInRange(int b, int a1, int a2) {
        return a1 <= b && b <= a2;
    }

    /**
     * Returns true if two ranges intersect, or if any of the bounds is -1.
     */
    private static boolean intersects(int b1, int b2, int a1, int a2) {
        // Ranges are inclusive, so ranges that only touch count as intersecting. -1 anywhere means
        // unbounded.
        if (a1 == -1 || a2 == -1 || b1 == -1 || b2 == -1) return true;
        return isInRange(a1, b1, b2) || isInRange(a2, b1, b2) || isInRange(b1, a1, a2) || isInRange(b2, a1, a2);
    }

    public static int adjustBrightness(int color, int byAmount) {
        int r, b, g;
        /* Extract and adjust the RGB components. */
        r = (color & 0xff) + byAmount;
        // The same amount is added to every channel, so byte order does not matter. For example,
        // 0xc0c0c0 with -64 gives 0x808080, and 0x102030 with -32 clamps to 0x000010.
        g = ((color >> 8) & 0xff) + byAmount;
        b = ((color >> 16) & 0xff) + byAmount;
        /* Clamp to 0-255. */
        if (r < 0) r = 0;
        if (r > 255) r = 255;
        if (g < 0) g = 0;
        if (g > 255) g = 255;
        if (b < 0) b = 0;
        if (b > 255) b = 255;
        /* Reassemble 24-bit color value. */
        return r | (g << 8) | (b << 16);
    }

    public static int blendColors(int colorA, int colorB, int alphaB) {
        int rc, gc, bc;
        int rB, gB, bB;
        int rA, gA, bA;

        rA = colorA & 255;
        gA = (colorA >> 8) & 255;
        bA = (colorA >> 16) & 255;
        rB = colorB & 255;
        gB = (colorB >> 8) & 255;
        bB = (colorB >> 16) & 255;

        // alphaB is a percentage (0–100) of colorB, truncated. For example, A = 0 and B = 200 at
        // 50 give 100.
        rc = rA + alphaB * (rB - rA) / 100;
        gc = gA + alphaB * (gB - gA) / 100;
        bc = bA + alphaB * (bB - bA) / 100;

        if (rc < 0) rc = 0;
        if (rc > 255) rc = 255;
        if (gc < 0) gc = 0;
        if (gc > 255) gc = 255;
        if (bc < 0) bc = 0;
        if (bc > 255) bc = 255;

        return rc | (gc << 8) | (bc << 16);
    }

    public static int contrastColor(int color) {
        // The threshold is 300 out of 765. For example, 0x808080 sums to 384 and gets black.
        int rgb = (color & 0xff) + ((color >> 8) & 0xff) + ((color >> 16) & 0xff);
        if (rgb > 300) {
            /* Bright colors get black, dark ones get white. */
            return 0;
        } else {
            return 0xffffff;
        }
    }

    public static void drawTiled(Image image, int tiledWidth, int tiledHeight, Graphics graphics, boolean tiled) {
        int i, j;
        if (tiled) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            for (i = 0; i < tiledWidth; i += imageWidth) {
                for (j = 0; j < tiledHeight; j += imageHeight) {
                    graphics.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            graphics.drawImage(image, tiledWidth / 2, tiledHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    /**
     * Paints the whole screen, or hit-tests a click against the soft
     * keys, the open menu and the items.
     */
    private void processScreen(Graphics graphics, int eventType, int x, int y) {
        final int height = getHeight();
        final int headerHeight = getHeaderHeight();
        final int visible = computeVisibleCount();
        final int softKeyHeight = getSoftKeyHeight();
        switch (eventType) {
            case PAINT_EVENT: {
                final int clipY = graphics.getClipY();
                final int clipBottom = clipY + graphics.getClipHeight();

                // A tiled image covers the whole canvas, so the solid fill is needed only without
                // an image or with a centred one. The fill covers only clipped viewport rows left
                // of the scrollbar.
                if (backgroundImage == null || !BaseCanvas.tileBackground) {
                    graphics.setColor(backgroundColor);
                    int y1 = Math.max(headerHeight, clipY);
                    int y2 = Math.min(headerHeight + getViewportHeight(), clipBottom);
                    graphics.fillRect(0, y1, getWidth() - scrollBarWidth, y2 - y1);
                }
                // The image goes under everything drawn after it, including the header and soft
                // keys.
                if (backgroundImage != null && eventType == PAINT_EVENT) {
                    drawTiled(backgroundImage, host.getWidth(), host.getHeight(), graphics, tileBackground);
                }

                /* Header. */
                if (title != null) {
                    if (eventType != PAINT_EVENT) {
                        getHeaderHeight();
                    } else {
                        int width = getWidth();

                        if (titleHidden) {
                            if (eventType == PAINT_EVENT) {
                                graphics.setColor(backgroundColor);
                                graphics.fillRect(0, 0, width, borderWidth);
                            }
                        } else {
                            int barHeight = getHeaderHeight();
                            fillGradient(graphics, accentColor, adjustBrightness(accentColor, -64), 0, 0,
                                    width, barHeight, 255);
                            graphics.setColor(adjustBrightness(accentColor, -128));
                            graphics.drawLine(0, barHeight - 1, width, barHeight - 1);

                            // Shifts the header contents right by headerPercent of the width. For
                            // example, width 240 at 10% gives 2 + (2400 - 2) / 100 = 25.
                            int progressPos = 2 + (headerPercent * width - 2) / 100;

                            if (headerIcons != null) {
                                for (int k = 0; k < headerIcons.length; ++k) {
                                    SpriteFrame icon = headerIcons[k];
                                    if (icon != null) {
                                        icon.draw(graphics, progressPos, (barHeight - icon.height) / 2);
                                        progressPos += icon.width + 1;
                                    }
                                }
                            }

                            if (progressBarEnabled) {
                                int progressWidth = width - progressPos - 4;
                                // Fill width is the inner width times the percentage. For example,
                                // width 240 with progressPos 2 gives a 234 px bar, and 50% fills
                                // 116 px. At 0% nothing is drawn, not even the frame.
                                int progressFill = (progressWidth - 2) * progressPercent / 100;
                                if (progressFill > 0) {
                                    graphics.setColor(0xffffff);
                                    graphics.fillRect(progressPos, 2, progressWidth, barHeight - 4);
                                    graphics.setColor(0x00aa00);
                                    graphics.fillRect(progressPos + 1, 3, progressFill, barHeight - 6);
                                }
                                // Once a full bar has been painted, the bar switches itself off
                                // and the title returns on the next paint.
                                if (progressPercent > 99) {
                                    progressBarEnabled = false;
                                    progressPercent = 0;
                                }
                            } else {
                                graphics.setColor(textColor);
                                labelFont.drawString(graphics, title, progressPos,
                                        (barHeight - labelFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            }

                            paintExtra(graphics, barHeight);
                        }
                    }
                }

                /* Selection highlight. */
                if (eventType == PAINT_EVENT) {
                    final int n = getItemCount();
                    final int maxHeight = headerHeight + getViewportHeight();
                    int top1 = -1, bottom1 = -1;

                    getContentBounds(contentBounds);
                    final int leftUI = contentBounds[0];
                    final int rightUI = contentBounds[1];

                    // The highlight spans from the first to the last selected item in view. This
                    // allows an isSelectedItem override that marks several rows.
                    int itemTop = headerHeight;
                    for (int i = firstVisibleIndex; i < n; ++i) {
                        int h = getItemHeight(i);
                        if (isSelectedItem(i)) {
                            if (top1 == -1) top1 = itemTop;
                            bottom1 = itemTop + h;
                        }
                        if ((itemTop += h) >= maxHeight) break;
                    }
                    // The clip test is widened by the border so that a repaint next to the box
                    // redraws its edges.
                    if (top1 != -1 && intersects(top1 - 3, bottom1 + 2, clipY, clipBottom)) {
                        --top1;
                        fillGradient(graphics, selectionColor, selectionColor, leftUI, top1,
                                rightUI, bottom1, selectionAlpha);
                        graphics.setColor(borderColor);
                        // When the item just above the view is also selected, the selection
                        // continues off screen, so the top edge and top corners are left open.
                        boolean topBar = firstVisibleIndex >= 1 ? isSelectedItem(firstVisibleIndex - 1) : false;
                        if (!topBar) {
                            graphics.fillRect(leftUI - borderWidth + 1, top1 - borderWidth + 1,
                                    rightUI - leftUI + 2 * borderWidth - 2, borderWidth);
                        }
                        graphics.fillRect(leftUI - borderWidth, top1 - borderWidth + 2, borderWidth,
                                bottom1 - top1 + 2 * borderWidth - 3);
                        graphics.fillRect(rightUI, top1 - borderWidth + 2, borderWidth,
                                bottom1 - top1 + 2 * borderWidth - 3);
                        graphics.fillRect(leftUI - borderWidth + 1, bottom1, rightUI - leftUI + 2 * borderWidth - 2,
                                borderWidth);

                        /* Soften the corners of the border. */
                        graphics.setColor(blendColors(borderColor, selectionColor, 50));
                        if (!topBar) {
                            graphics.fillRect(leftUI, top1 + 1, 1, 1);
                            graphics.fillRect(leftUI, bottom1 - 1, 1, 1);
                        }
                        graphics.fillRect(rightUI - 1, top1 + 1, 1, 1);
                        graphics.fillRect(rightUI - 1, bottom1 - 1, 1, 1);
                    }
                }
                processItemEvent(graphics, headerHeight, eventType, x, y, clipY, clipBottom);

                /* Scrollbar. */
                final int scrollBarLeft = getWidth() - scrollBarWidth;
                final int barBottom = getHeight() - softKeyHeight;
                final int n = getItemCount();
                final boolean drawBar = n > visible && n > 0;

                int scrollBarColor = adjustBrightness(backgroundColor, -16);
                // When darkening the background reaches pure black, as with 0x000000 or 0x101010,
                // grey is used so the track stays visible.
                if (scrollBarColor == 0) {
                    scrollBarColor = 0x808080;
                }

                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.setColor(scrollBarColor);
                graphics.fillRect(scrollBarLeft + 1, headerHeight, scrollBarWidth - 1, barBottom - headerHeight);

                graphics.setColor(adjustBrightness(scrollBarColor, -64));
                graphics.drawLine(scrollBarLeft, headerHeight, scrollBarLeft, barBottom);

                if (drawBar) {
                    // The thumb is proportional to the visible share and at least 7 px tall. For
                    // example, a 200 px track with 10 of 40 items gives 50.
                    int thumbHeight = (barBottom - headerHeight) * visible / n;
                    if (thumbHeight < 7) thumbHeight = 7;
                    // drawBar guarantees n > visible, so the divisor is not zero. For example,
                    // first 15 of 30 spare rows on a 150 px free track puts the thumb 75 px below
                    // the header. handlePointerPressed hit-tests against these stored bounds.
                    scrollBarTop = firstVisibleIndex * (barBottom - thumbHeight - headerHeight) / (n - visible) + headerHeight;
                    scrollBarBottom = scrollBarTop + thumbHeight;
                    int thumbColor = accentColor;
                    graphics.setColor(thumbColor);
                    graphics.fillRect(scrollBarLeft + 1, scrollBarTop + 1, scrollBarWidth - 2,
                            scrollBarBottom - scrollBarTop - 2);
                    graphics.setColor(blendColors(thumbColor, 0, 70));
                    graphics.drawRect(scrollBarLeft, scrollBarTop, scrollBarWidth - 1,
                            scrollBarBottom - scrollBarTop - 1);
                    graphics.setColor(adjustBrightness(thumbColor, 96));
                    graphics.drawLine(scrollBarLeft + 1, scrollBarTop + 1,
                            scrollBarLeft + 1, scrollBarBottom - 3);
                    graphics.drawLine(scrollBarLeft + 1, scrollBarTop + 1,
                            scrollBarLeft + scrollBarWidth - 2, scrollBarTop + 1);
                }

                // Soft keys are redrawn only when the clip reaches the footer.
                if ((softKeyHeight != 0) && (clipBottom >= height - softKeyHeight)) {
                    paintSoftKeys(graphics, softKeyHeight, eventType, x, y);
                }
                // The menu is painted last so that it covers items and the scrollbar.
                paintActiveMenu(graphics, softKeyHeight, eventType, x, y);

                break;
            }
            case CLICK_EVENT:
            case DOUBLE_CLICK_EVENT:
                // In click order, soft keys come first, then the open menu, then items. The first
                // one that claims the click ends processing.
                if (softKeyHeight != 0 && paintSoftKeys(graphics, softKeyHeight, eventType, x, y)) {
                    return;
                }

                if (paintActiveMenu(graphics, softKeyHeight, eventType, x, y)) {
                    return;
                }

                if (processItemEvent(graphics, headerHeight, eventType, x, y, -1, -1)) {
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws the List canvas, through an offscreen buffer if the Canvas
     * is not double buffered.
     */
    protected final void paint(Graphics graphics) {
        // While frozen nothing is drawn, and the screen keeps its last contents.
        if (frozen) {
            return;
        }
        // A double-buffered Canvas is drawn directly. Otherwise drawing goes through the shared
        // offscreen image.
        if (host.isDoubleBuffered()) {
            processScreen(graphics, PAINT_EVENT, -1, -1);
            return;
        }
        try {
            // The buffer keeps the size it had when first created.
            if (offscreenBuffer == null)
                offscreenBuffer = Image.createImage(getWidth(), getHeight());
            processScreen(offscreenBuffer.getGraphics(), PAINT_EVENT, -1, -1);
            graphics.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            /* Fall back to painting directly. */
            processScreen(graphics, PAINT_EVENT, -1, -1);
        }
    }

    /**
     * Draws one item in the List.
     *
     * @param itemIndex The index of the item.
     * @param left      The x-coordinate of the left side of this item.
     * @param top       The y-coordinate of the top of this item.
     * @param right     The x-coordinate of the right side of this
     *                  item.
     * @param bottom    The y-coordinate of the bottom of this item.
     * @param eventType The event being processed.
     */
    public void paintItem(Graphics graphics, int itemIndex, int left, int top, int right, int bottom, int eventType) {
        layoutSlots.reset();
        fillSlots(itemIndex, layoutSlots);

        int startX = layoutSlots.leftPadding + left;

        if (layoutSlots.startIcon != null) {
            layoutSlots.startIcon.draw(graphics, startX, (top + bottom - layoutSlots.startIcon.height) / 2);
            startX += layoutSlots.startIcon.width + 1;
        }
        if (layoutSlots.middleIcon != null) {
            layoutSlots.middleIcon.draw(graphics, startX, (top + bottom - layoutSlots.middleIcon.height) / 2);
            startX += layoutSlots.middleIcon.width + 1;
        }
        // Text starts 1 px after the start and middle icons. The end icon is right-aligned, and
        // everything is centred vertically.
        if (layoutSlots.text != null) {
            TextRenderer font = fontForStyle(layoutSlots.fontIndex);
            graphics.setColor(layoutSlots.bodyColor);
            font.drawString(graphics, layoutSlots.text, startX + 1, (top + bottom - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (layoutSlots.endIcon != null) {
            layoutSlots.endIcon.draw(graphics, right - layoutSlots.endIcon.width,
                    (top + bottom - layoutSlots.endIcon.height) / 2);
        }
    }

    /**
     * Causes {@link #requestRepaint} and painting to be suppressed
     * until {@link #unfreeze} is called.
     */
    public final void freeze() {
        frozen = true;
    }

    /**
     * Called when the list is unfrozen.
     */
    protected void onUnfreeze() {
    }

    /**
     * Enables redraws again and requests a repaint.
     */
    public final void unfreeze() {
        frozen = false;
        onUnfreeze();
        requestRepaint();
    }

    /**
     * Returns true if this List is frozen.
     */
    protected final boolean isFrozen() {
        return frozen;
    }

    /**
     * Returns the available vertical pixels in the display, unless
     * overridden.
     */
    private int getHeight() {
        if (overrideHeight == -1) return host.getHeight();
        return overrideHeight;
    }

    /**
     * Returns the available horizontal pixels in the display, unless
     * overridden.
     */
    protected final int getWidth() {
        if (overrideWidth == -1) return host.getWidth();
        return overrideWidth;
    }

    public static int getCanvasWidth() {
        return host.getWidth();
    }

    /**
     * Returns the width minus the scroll bar width.
     */
    public final int getContentWidth() {
        return getWidth() - scrollBarWidth;
    }

    /**
     * Called when this List is shown.
     */
    protected void onShow() {
    }

    /**
     * Called when another List replaces this one.
     */
    protected void onHide() {
    }

    /**
     * Returns a Command of the specified type, looking at the soft key
     * commands first and then at the menu commands, or
     * <code>null</code> if there is none.
     *
     * @param type The command type to look for.
     */
    protected final Command findCommand(int type) {
        if (leftCommand != null && leftCommand.getCommandType() == type) return leftCommand;
        if (rightCommand != null && rightCommand.getCommandType() == type) return rightCommand;
        Command j;

        // Soft keys are checked first, then each menu from its end.
        for (int i = leftCommands.size() - 1; i >= 0; --i) {
            j = (Command) leftCommands.elementAt(i);
            if (j.getCommandType() == type) return j;
        }
        for (int i = rightCommands.size() - 1; i >= 0; --i) {
            j = (Command) rightCommands.elementAt(i);
            if (j.getCommandType() == type) return j;
        }
        return null;
    }

    /**
     * Adds a command to this List: 1 sets the left soft key, 2 the
     * right soft key, 3 adds to the left menu and 4 to the right menu.
     */
    public final void addCommand(Command addCmd, int type) {
        // Swapping happens when a command is added. Changing swapSoftKeys later leaves existing
        // commands where they are.
        if (swapSoftKeys) {
            switch (type) {
                case 1:
                    type = 2;
                    break;
                case 2:
                    type = 1;
                    break;
                case 3:
                    type = 4;
                    break;
                case 4:
                    type = 3;
                    break;
            }
        }

        switch (type) {
            case 1:
                leftCommand = addCmd;
                requestRepaint();
                break;
            case 2:
                rightCommand = addCmd;
                requestRepaint();
                break;
            case 3:
                // A command already in the menu is not added again. Menu changes do not repaint.
                if (leftCommands.indexOf(addCmd) == -1) {
                    leftCommands.addElement(addCmd);
                    leftCommandsSorted = false;
                }
                break;
            case 4:
                if (rightCommands.indexOf(addCmd) == -1) {
                    rightCommands.addElement(addCmd);
                    rightCommandsSorted = false;
                }
                break;
        }
    }

    /**
     * Removes a command from this List. Removing a soft key command
     * also clears its menu.
     *
     * @param removeCmd The Command to be removed.
     */
    public final void removeCommand(Command removeCmd) {
        // Removing a soft key command also drops its whole menu.
        if (removeCmd == leftCommand) {
            leftCommand = null;
            leftCommands.removeAllElements();
            requestRepaint();
            return;
        } else if (removeCmd == rightCommand) {
            rightCommand = null;
            rightCommands.removeAllElements();
            requestRepaint();
            return;
        }
        leftCommands.removeElement(removeCmd);
        rightCommands.removeElement(removeCmd);
    }

    /**
     * Flushes all Commands for this List.
     */
    public final void clearCommands() {
        leftCommand = null;
        rightCommand = null;
        leftCommands.removeAllElements();
        rightCommands.removeAllElements();
    }

    /**
     * Closes the active menu.
     */
    final void resetActiveMenu() {
        activeMenu = 0;
    }

    /**
     * Fires the left command if it has no menu; otherwise opens the
     * left menu, or closes it if it is already open.
     */
    private Vector openLeftMenu() {
        Vector oldMenu = null;
        if (leftCommand != null) {
            // A soft key with no menu fires its command directly. Without a listener it returns
            // null and nothing opens.
            if (leftCommands.size() == 0) {
                if (dispatchCommand(leftCommand)) return null;
            } else if (activeMenu == HK_LEFT) {
                activeMenu = 0;
            } else {
                // Menus are sorted lazily, on the first open after a change.
                if (!leftCommandsSorted) {
                    sortByPriority(leftCommands);
                    leftCommandsSorted = true;
                }
                activeMenu = HK_LEFT;
                // Returning the vector makes the caller reset focus and the scroll window. Closing
                // returns null.
                oldMenu = leftCommands;
            }
        }
        return oldMenu;
    }

    /**
     * Fires the right command if it has no menu; otherwise opens the
     * right menu, or closes it if it is already open.
     */
    private Vector openRightMenu() {
        Vector oldMenu = null;
        if (rightCommand != null) {
            if (rightCommands.size() == 0) {
                if (dispatchCommand(rightCommand)) return null;
            } else {
                if (activeMenu == HK_RIGHT) {
                    activeMenu = 0;
                } else {
                    if (!rightCommandsSorted) {
                        sortByPriority(rightCommands);
                        rightCommandsSorted = true;
                    }
                    activeMenu = HK_RIGHT;
                    oldMenu = rightCommands;
                }
            }
        }
        return oldMenu;
    }

    private void computeMenuLayout(Vector menu) {
        if (menu == null) return;

        // Focus starts on the last entry, which sits next to the soft key.
        focusIndex = menu.size() - 1;

        final int n = menu.size();
        final int height = getMenuHeight(n);
        final int viewport = getViewportHeight();

        // A menu taller than the viewport shows as many rows as fit beside the arrow row and is
        // scrolled to its end. For example, 10 items of 12 px need 132 px, so a 100 px viewport
        // shows 7 starting at offset 3.
        if (height > viewport) {
            visibleCount = viewport / labelFont.getHeight() - 1;
            visibleOffset = n - visibleCount;
        } else {
            visibleCount = n;
            visibleOffset = 0;
        }
    }

    /**
     * Moves the menu focus, or scrolls the menu if <code>scrollOnly</code>
     * is set.
     */
    private static void moveMenuFocus(int direction, int menuSize, boolean scrollOnly) {
        if (!scrollOnly) {
            // Step mode wraps the focus and scrolls the window to keep it visible. The other mode
            // scrolls the window only, clamped to [0, menuSize - visibleCount].
            focusIndex += direction;
            if (focusIndex >= menuSize) focusIndex = 0;
            if (focusIndex < 0) focusIndex = menuSize - 1;
            if (focusIndex >= visibleOffset + visibleCount)
                visibleOffset = focusIndex - visibleCount + 1;
            if (focusIndex < visibleOffset) visibleOffset = focusIndex;
        } else {
            visibleOffset += direction;
            if (visibleOffset < 0) visibleOffset = 0;
            if (visibleOffset >= menuSize - visibleCount) visibleOffset = menuSize - visibleCount;
        }
    }

    private boolean paintSoftKeys(Graphics g, int softKeyHeight, int action, int px, int py) {
        int y = getHeight() - softKeyHeight;
        int height = getHeight();
        int width = getWidth();
        int border = softKeyHeight / 4;

        // A double click is never taken as a second soft key press.
        if (action == DOUBLE_CLICK_EVENT) {
            return false;
        }
        if (action == PAINT_EVENT) {
            // With the title hidden, the footer shrinks to a background-coloured strip of
            // borderWidth and shows no labels.
            if (titleHidden) {
                g.setColor(backgroundColor);
                g.fillRect(0, y, width, height - y);
                return false;
            }
            int colorA = adjustBrightness(accentColor, -32);
            int colorB = adjustBrightness(accentColor, -102);

            // The cache is keyed on the two colours and on the footer's height and width.
            if (colorA != gradientCacheColorA || colorB != gradientCacheColorB || gradientCache == null
                    || gradientCache.length != softKeyHeight * width || gradientCacheWidth != width) {
                /* The gradient cache is stale. Build a new one. */
                gradientCache = new int[softKeyHeight * width];

                int rA = (colorA >> 16) & 0xff, gA = (colorA >> 8) & 0xff, bA = colorA &
                        0xff;
                int rB = (colorB >> 16) & 0xff, gB = (colorB >> 8) & 0xff, bB = colorB &
                        0xff;
                int i = 0, red, green, blue, cr, cb, cg, delta;
                final int steps = softKeyHeight > 1 ? softKeyHeight - 1 : 1;

                for (int y1 = 0; y1 < softKeyHeight; ++y1) {
                    // Rows step evenly from colorA to colorB over softKeyHeight - 1 steps, so the
                    // last row is exactly colorB. A footer of one row (the border width, with no
                    // soft key commands) is colorA.
                    red = rA + y1 * (rB - rA) / steps;
                    green = gA + y1 * (gB - gA) / steps;
                    blue = bA + y1 * (bB - bA) / steps;
                    for (int x1 = 0; x1 < width; ++x1) {
                        /* Brighten towards the horizontal middle. */
                        delta = x1 - width / 2;
                        // Adds a linear highlight of up to 96 in the middle that falls to 0 at
                        // width / 3 from the centre. For example, with width 240, x = 120 gets
                        // +96, x = 80 gets +48, and x ≤ 40 gets 0.
                        if (delta < 0) delta = -delta;
                        delta = (width / 3) - delta;
                        if (delta < 0) delta = 0;
                        delta = delta * 96 / (width / 3);

                        cr = red + delta;
                        cg = green + delta;
                        cb = blue + delta;
                        if (cr < 0) {
                            cr = 0;
                        }
                        if (cr > 255) {
                            cr = 255;
                        }
                        if (cg < 0) {
                            cg = 0;
                        }
                        if (cg > 255) {
                            cg = 255;
                        }
                        if (cb < 0) {
                            cb = 0;
                        }
                        if (cb > 255) {
                            cb = 255;
                        }
                        gradientCache[i++] = (cr << 16) | (cg << 8) | cb;
                    }
                }
                gradientCacheColorA = colorA;
                gradientCacheColorB = colorB;
                gradientCacheWidth = width;
            }
            // The cache holds opaque 0xRRGGBB values, so alpha processing is off.
            g.drawRGB(gradientCache, 0, width, 0, y, width, softKeyHeight, false);
        }

        int textX, textY;

        textX = border;
        textY = (y + height - labelFont.getHeight()) / 2 + 2;

        boolean selected = false;

        if (leftCommand != null) {
            // The hit test runs before drawing: the left half of the footer belongs to the left
            // command and the right half to the right command.
            if (action == CLICK_EVENT && contains(px, py, 0, y, getWidth() / 2, height)) {
                computeMenuLayout(openLeftMenu());
                requestRepaint();
                return true;
            }

            if (activeMenu == HK_LEFT) {
                selected = true;
                fillGradient(g, adjustBrightness(accentColor, -64),
                        adjustBrightness(accentColor, -32),
                        0, y, width / 2, height, 255);
            }
            String label = leftCommand.getLabel();
            g.setColor(textColor);
            labelFont.drawString(g, label, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

        if (rightCommand != null) {
            if (action == CLICK_EVENT && contains(px, py, getWidth() / 2, y, getWidth(), height)) {
                computeMenuLayout(openRightMenu());
                requestRepaint();
                return true;
            }
            String label = rightCommand.getLabel();

            if (activeMenu == HK_RIGHT) {
                selected = true;
                fillGradient(g, adjustBrightness(accentColor, -64),
                        adjustBrightness(accentColor, -32),
                        width / 2, y, width, height, 255);
            }

            g.setColor(textColor);
            // The right label is right-aligned, using the same margin as the left one.
            labelFont.drawString(g, label, width - textX - labelFont.stringWidth(label), textY, Graphics.TOP | Graphics.LEFT);
        }

        /* Status text, centered and outlined in the contrast color. */
        if (!selected && statusText != null) {
            // The status text appears only while no menu is open. Drawing it at four one-pixel
            // offsets in the contrast colour first gives it an outline.
            String label = statusText;
            int x = (width - labelFont.stringWidth(statusText)) / 2;

            int color = this.textColor;
            int r = contrastColor(this.textColor);

            g.setColor(r);
            labelFont.drawString(g, label, x - 1, textY, Graphics.TOP | Graphics.LEFT);
            labelFont.drawString(g, label, x + 1, textY, Graphics.TOP | Graphics.LEFT);
            labelFont.drawString(g, label, x, textY - 1, Graphics.TOP | Graphics.LEFT);
            labelFont.drawString(g, label, x, textY + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(color);
            labelFont.drawString(g, label, x, textY, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(adjustBrightness(accentColor, -128));
        g.drawLine(0, y, width, y);
        return false;
    }

    /**
     * Gets the height of the soft key label region, or the border
     * width if there are no soft key commands or the title is hidden.
     *
     * @see #getHeaderHeight
     */
    protected final int getSoftKeyHeight() {
        if (titleHidden) return borderWidth;
        boolean hasCommand = false;
        if (leftCommand != null || rightCommand != null) {
            hasCommand = true;
        }

        return hasCommand ? labelFont.getHeight() + 3 :
                borderWidth;
    }

    private boolean paintActiveMenu(Graphics g, int softKeyHeight, int action, int px, int py) {
        switch (activeMenu) {
            case HK_LEFT:
                return paintMenuList(g, leftCommands, getHeight() - softKeyHeight, Graphics.LEFT, action, px, py);
            case HK_RIGHT:
                return paintMenuList(g, rightCommands, getHeight() - softKeyHeight, Graphics.RIGHT, action, px, py);
        }
        return false;
    }

    private static int getMenuHeight(int items) {
        final int itemHeight = labelFont.getHeight();
        int height = itemHeight;
        // One extra row is reserved for the two half-row scroll arrows. For example, 3 items of 12
        // px give 48.
        height += items * itemHeight;
        return height;
    }

    /**
     * Returns true if (x, y) lies in the rectangle from (a, b)
     * inclusive to (c, d) exclusive.
     */
    private static boolean contains(int x, int y, int a, int b, int c, int d) {
        return a <= x && x < c && b <= y && y < d;
    }

    private boolean handleMenuScroll(Graphics g, int menuLeft, int arrowTop, int menuRight, int arrowBottom, int action, int px, int py, int direction, int menuSize) {
        switch (action) {
            case PAINT_EVENT:
                g.setColor(commandColor);
                // Three 2×2 dots, 5 px apart, centred in the arrow strip.
                final int arrowMiddle = (arrowTop + arrowBottom - 2) / 2;
                for (int i = -1; i <= 1; i++) {
                    int arrowX = (menuLeft + menuRight) / 2 - i * 5;
                    g.fillRect(arrowX, arrowMiddle, 2, 2);
                }
                break;
            case CLICK_EVENT:
            case DOUBLE_CLICK_EVENT:
                if (contains(px, py, menuLeft, arrowTop, menuRight, arrowBottom)) {
                    // A click on an arrow scrolls one row and leaves the focus where it is.
                    moveMenuFocus(direction, menuSize, true);
                    requestRepaint();
                    return true;
                }
                break;
        }
        return false;
    }

    private boolean paintMenuList(Graphics g, Vector menu, int bottom, int behindSoftkey, int action, int px, int py) {
        final int fontHeight = labelFont.getHeight();
        final int border = fontHeight / 3;
        final int arrowHeight = fontHeight / 2;
        final int menuSize = menu.size();
        int x, menuRight;
        int maxWidth = 0;
        final int menuHeight = getMenuHeight(visibleCount);

        // Width comes from the widest label in the whole menu, so it stays the same while
        // scrolling. It is capped at the display width minus 4.
        for (int i = 0; i < menuSize; i++) {
            Command menuItem = (Command) menu.elementAt(i);
            int w = labelFont.stringWidth(menuItem.getLabel());
            if (w > maxWidth) maxWidth = w;
        }

        int menuWidth = maxWidth + 2 * border;
        if (menuWidth > getDisplayWidth() - 4) menuWidth = getDisplayWidth() - 4;

        // The menu's bottom rests on the top of the soft key bar.
        final int menuTop = bottom - menuHeight;

        x = 0;
        switch (behindSoftkey) {
            case Graphics.LEFT:
                x = 1 + 1;
                break;
            case Graphics.RIGHT:
                x = getWidth() - menuWidth - 1 - 1;
                break;
        }
        menuRight = x + menuWidth;

        if (action == PAINT_EVENT) {
            fillGradient(g, adjustBrightness(backgroundColor, 24),
                    adjustBrightness(backgroundColor, -24),
                    x, menuTop, x + menuWidth, menuTop + menuHeight, secondaryAlpha);
        }
        // Arrows are drawn and clickable only when there are entries above or below the window.
        if (visibleOffset != 0) {
            if (handleMenuScroll(g, x, menuTop, x + menuWidth, menuTop + arrowHeight, action, px, py, -1, menuSize))
                return true;
        }
        if (visibleOffset + visibleCount != menuSize) {
            if (handleMenuScroll(g, x, menuTop + menuHeight - arrowHeight, x + menuWidth, menuTop + menuHeight, action, px, py, 1, menuSize))
                return true;
        }

        int y = menuTop + arrowHeight;
        int i = visibleOffset;

        // Highlights come in a first pass so that text drawn in the second pass lies on top. The
        // focused label uses the background colour against the contrast fill.
        for (int k = 0; k < visibleCount; k++) {
            if (i == focusIndex && action == PAINT_EVENT) {
                g.setColor(contrastColor(backgroundColor));
                g.fillRect(x, y - 1, menuWidth + 1, fontHeight + 2);
            }
            y += fontHeight;
            ++i;
        }
        y = menuTop + arrowHeight;
        i = visibleOffset;

        for (int k = 0; k < visibleCount; k++) {
            Command menuItem = (Command) menu.elementAt(i);
            switch (action) {
                case PAINT_EVENT:
                    g.setColor(i == focusIndex ? backgroundColor : commandColor);
                    labelFont.drawString(g, menuItem.getLabel(), x + border, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case CLICK_EVENT:
                    // The menu closes and repaints before the command runs.
                    if (contains(px, py, x, y, menuRight, y + fontHeight)) {
                        activeMenu = 0;
                        requestRepaint();
                        dispatchCommand(menuItem);
                        return true;
                    }
                    break;
            }
            y += fontHeight;
            ++i;
        }
        if (action == PAINT_EVENT) {
            g.setColor(commandColor);
            g.drawRect(x, menuTop, menuWidth, menuHeight);
        }

        return false;
    }

    /**
     * Bubble-sorts the commands by descending priority.
     */
    private static void sortByPriority(Vector menu) {
        int c = menu.size() - 1;
        boolean swapped;
        Command a, b;

        do {
            swapped = false;
            for (int i = 0; i < c; ++i) {
                a = (Command) menu.elementAt(i);
                b = (Command) menu.elementAt(i + 1);
                // Swaps happen only on strict <, so the sort is stable: entries with equal
                // priority keep the order they were added in. The result is in descending
                // getPriority value. An empty menu skips the loop.
                if (a.getPriority() < b.getPriority()) {
                    menu.setElementAt(b, i);
                    menu.setElementAt(a, i + 1);
                    swapped = true;
                }
            }
        }
        while (swapped);
    }

    /**
     * Returns the width of the display.
     */
    public static int getDisplayWidth() {
        return host.getWidth();
    }

    /**
     * Returns the height of the display.
     */
    public static int getDisplayHeight() {
        return host.getHeight();
    }

    /**
     * Fills a vertical gradient. Opaque gradients are drawn as bands of
     * rectangles; translucent ones through a cached 32 pixel wide RGB
     * strip.
     */
    public static void fillGradient(Graphics g, int startColor, int endColor, int selectionLeft, int top, int selectionRight, int bottom, int alpha) {
        // Colours are read as 0xRRGGBB, red in the high byte.
        final int startRed = (startColor >> 16) & 0xff, startGreen = (startColor >> 8) & 0xff, startBlue =
                startColor & 0xff;
        final int endRed = (endColor >> 16) & 0xff, endGreen = (endColor >> 8) & 0xff, endBlue =
                endColor & 0xff;
        int red = 0, green = 0, blue = 0, bandHeight = 0;

        if (alpha == 255) {
            // Opaque fills use one band per third of the height, with at least 8 bands. The bottom
            // and right edges become inclusive. For example, top 20 and bottom 40 give 8 bands
            // over 21 rows.
            bandHeight = ((bottom - top) / 3);
            if (bandHeight < 0) bandHeight = -bandHeight;
            if (bandHeight < 8) bandHeight = 8;
            ++bottom;
            ++selectionRight;

            int i1 = 0;
            int i2 = 0;

            for (int i = 0; i < bandHeight; ++i) {
                i1 = i * (bottom - top) / bandHeight + top;
                i2 = (i + 1) * (bottom - top) / bandHeight + top;
                // When there are more bands than rows, empty bands are skipped.
                if (i1 == i2) continue;
                // bandHeight is at least 8, so the divisor is at least 7.
                red = startRed + i * (endRed - startRed) / (bandHeight - 1);
                green =
                        startGreen + i * (endGreen - startGreen) / (bandHeight - 1);
                blue =
                        startBlue + i * (endBlue - startBlue) / (bandHeight - 1);
                g.setColor(red, green, blue);
                g.fillRect(selectionLeft, i1, selectionRight - selectionLeft, i2 - i1);
            }
        } else {
            int r, gcomp, b, color, comp;
            int bandWidth;

            comp = alpha << 24;

            int compWidth, compHeight;

            compWidth = selectionRight - selectionLeft;
            compHeight = bottom - top;

            // A height of 1 is rejected because rows are interpolated over compHeight - 1.
            if (compWidth <= 0 || compHeight <= 1) return;

            /* 32 pixels per row. */
            int bandSize = (compHeight << 5);
            // The strip is 32 ints per row.
            if (stripeBuffer == null || stripeBuffer.length < bandSize) {
                stripeBuffer = null;
                stripeBuffer = new int[bandSize];
            }

            // The strip is rebuilt only when height, colours or alpha change.
            if (stripeCacheHeight != compHeight || stripeCacheStartColor != startColor || stripeCacheEndColor != endColor || stripeCacheAlpha != alpha) {
                /* The strip cache is stale. Build a new one. */
                int index = 0;
                for (int i = 0; i < compHeight; i++) {
                    if (i * (bottom - top) / compHeight == (i + 1) * (bottom - top) / compHeight) {
                        continue;
                    }
                    r = startRed + i * (endRed - startRed) / (compHeight - 1);
                    gcomp = startGreen + i * (endGreen - startGreen) / (compHeight - 1);
                    b = startBlue + i * (endBlue - startBlue) / (compHeight - 1);

                    // Alpha goes in the top byte, and drawRGB below processes it.
                    color = ((r << 16) | (gcomp << 8) | b | comp);
                    /* Copy this color across a horizontal strip. */

                    for (int k = 0; k < 32; ++k) {
                        stripeBuffer[index++] = color;
                    }
                }

                stripeCacheHeight = compHeight;
                stripeCacheStartColor = startColor;
                stripeCacheEndColor = endColor;
                stripeCacheAlpha = alpha;
            }

            /* Draw in 32px-wide vertical bands. */
            for (int x = selectionLeft; x < selectionRight; x += 32) {
                // The last band is narrower when the width is not a multiple of 32.
                bandWidth = compWidth > 32 ? 32 : compWidth;
                g.drawRGB(stripeBuffer, 0, 32, x, top, bandWidth, compHeight, true);
                compWidth -= 32;
            }
        }
    }
}
