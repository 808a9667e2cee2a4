package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One wrapped line of a TextArea: its segments, the message group it belongs to and the character
 * that ended it; or a separator line of lineWidth pixels.
 */
public final class Line {
    Vector segments;
    /**
     * A group of -1 means none has been set.
     */
    int group = -1;
    char separator;
    int lineWidth;
    private final boolean isSeparatorLine;

    public Line(boolean isSeparatorLine) {
        this.isSeparatorLine = isSeparatorLine;
    }

    public final int getSegmentCount() {
        // A line with no segments yet counts zero, so the loops below also work on an empty line.
        return segments == null ? 0 : segments.size();
    }

    public final Segment getSegment(int i) {
        return (Segment) segments.elementAt(i);
    }

    public final void addSegment(Segment segment) {
        if (segments == null) {
            segments = new Vector();
        }
        segments.addElement(segment);
    }

    /**
     * A line is finished once a break or a separator ended it.
     */
    public final boolean isFinished() {
        return separator != 0 || isSeparatorLine;
    }

    public final int getHeight(int padding) {
        // A separator line is at least 3 pixels high; a text line is as high as its tallest
        // segment.
        int height = isSeparatorLine ? 3 : 0;
        for (int i = getSegmentCount() - 1; i >= 0; i--) {
            height = Math.max(height, getSegment(i).getHeight());
        }
        return height + padding;
    }

    public final int getUsedWidth(int padding) {
        int width = 0;
        for (int i = getSegmentCount() - 1; i >= 0; i--) {
            // Icons add the padding after them and text does not, the same way draw advances x.
            width += getSegment(i).getWidth() + (getSegment(i).frames != null ? padding : 0);
        }
        return width;
    }

    /**
     * Draws the line at (x, y); with step set, animated icons move to their next frame first, and
     * a null Graphics only steps them.
     */
    public final void draw(int x, int y, Graphics g, int padding, TextArea view, boolean step) {
        int count = getSegmentCount();
        if (step) {
            for (int i = 0; i < count; i++) {
                getSegment(i).step();
            }
        }
        if (g == null) {
            return;
        }
        int height = getHeight(padding);
        if (isSeparatorLine) {
            // Centres the rule in the content width less a margin of x on each side. For example,
            // width 176, x 4 and lineWidth 100 give left 4 + (168 - 100) / 2 = 38.
            int left = x + (view.getContentWidth() - 2 * x - lineWidth) / 2;
            g.setColor(view.getCommandColor());
            g.drawLine(left, y + height / 2, left + lineWidth, y + height / 2);
            return;
        }
        for (int i = 0; i < count; i++) {
            Segment segment = getSegment(i);
            // Each segment is centred vertically within the line's height.
            int top = y + (height - segment.getHeight()) / 2;
            if (segment.frames != null) {
                segment.currentFrame().draw(g, x, top);
                x += segment.getWidth() + padding;
            } else {
                // The high byte of the colour is a mark (see recolor), so only the low 24 bits are
                // drawn.
                g.setColor(segment.color & 0xFFFFFF);
                segment.font.drawString(g, segment.text, x, top, Graphics.TOP | Graphics.LEFT);
                x += segment.getWidth();
            }
        }
    }

    /**
     * The text of the line; an icon gives its description.
     */
    public final void appendTo(StringBuffer buffer) {
        for (int i = 0; i < getSegmentCount(); i++) {
            if (getSegment(i).text != null) {
                buffer.append(getSegment(i).text);
            }
        }
    }

    /**
     * Text in the base colour takes the new one. A base colour with a high byte marks the
     * segments of that mark whatever their colour now is.
     */
    public final void recolor(int baseColor, int newColor) {
        for (int i = getSegmentCount() - 1; i >= 0; i--) {
            Segment segment = getSegment(i);
            int mark = baseColor & 0xFF000000;
            // For example, base 0x01000000 recolours every segment marked 0x01 and keeps the mark,
            // while base 0x00FF0000 matches only that exact colour.
            if (mark != 0 ? (segment.color & 0xFF000000) == mark : segment.color == baseColor) {
                segment.setColor(mark | newColor & 0xFFFFFF);
            }
        }
    }
}
