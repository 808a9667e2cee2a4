package unnamed;

/**
 * A piece of a line: text in its colour and style, or an icon whose frames step by its animation
 * bytes (each a frame index), or one after the other where it has none.
 */
public final class Segment {
    String text;
    int color;
    short style;
    TextRenderer font;
    SpriteFrame[] frames;
    byte[] bytes;
    private int step;

    public final void setColor(int newColor) {
        color = newColor;
    }

    final int getWidth() {
        // An icon is measured by its first frame.
        return frames != null ? frames[0].width : font.stringWidth(text);
    }

    final int getHeight() {
        return frames != null ? frames[0].height : font.getHeight();
    }

    final SpriteFrame currentFrame() {
        if (bytes == null) {
            // Without bytes the frames cycle in order. With bytes such as {0, 0, 1}, frame 0 shows
            // twice, then frame 1.
            return frames[step % frames.length];
        }
        return frames[(bytes[step % bytes.length] & 0xFF) % frames.length];
    }

    final void step() {
        // Text and single-frame icons never advance.
        if (frames != null && frames.length > 1) {
            step++;
        }
    }
}
