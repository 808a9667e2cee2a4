package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas on the display: it shows the current BaseCanvas and hands it paint, keys and the
 * pointer.
 */
public final class DisplayHost extends Canvas {
    BaseCanvas current;
    javax.microedition.lcdui.Display display;

    DisplayHost() {
        // Full screen, so the BaseCanvas has the whole display to draw.
        setFullScreenMode(true);
    }

    /**
     * Paints the screen that was just made current.
     */
    final void refresh() {
        repaint();
    }

    /**
     * Covered by another Displayable, the screen is hidden as when another one is shown; shown
     * again itself, it stays.
     */
    protected final void hideNotify() {
        // onHide runs only when a different Displayable has become current; display must be set
        // before the canvas is first hidden.
        if (current != null && display.getCurrent() != this) {
            current.onHide();
        }
    }

    protected final void paint(Graphics g) {
        if (current != null) {
            current.paint(g);
        }
    }

    protected final void keyPressed(int code) {
        if (current != null) {
            current.keyPressed(code);
        }
    }

    protected final void keyReleased(int code) {
        if (current != null) {
            current.keyReleased(code);
        }
    }

    protected final void keyRepeated(int code) {
        if (current != null) {
            current.keyRepeated(code);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (current != null) {
            current.handlePointerPressed(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (current != null) {
            // Only the vertical position is passed on while dragging.
            current.handleDrag(y);
        }
    }
}
