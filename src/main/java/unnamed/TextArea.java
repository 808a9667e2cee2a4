package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextArea extends BaseCanvas implements Runnable {
    private boolean readOnly;
    private boolean animated;
    private Vector lines = new Vector();
    private Hashtable colorOverrides = new Hashtable();
    private static TimerTask animationTask;
    private static Timer timer = new Timer();

    public TextArea(String title) {
        super(title);
    }

    public final int getItemCount() {
        if (this.lines.isEmpty()) {
            return 0;
        } else {
            int size = this.lines.size();
            Line last = (Line)this.lines.lastElement();
            return last.getSegmentCount() == 0 && !last.isFinished() ? size - 1 : size;
        }
    }

    public final void setReadOnly() {
        this.readOnly = true;
    }

    private Line lineAt(int index) {
        return (Line)this.lines.elementAt(index);
    }

    protected final boolean isSelectedItem(int index) {
        int selected = getSelectedIndex();
        int currGroup = selected < this.lines.size() && selected >= 0 ? this.lineAt(selected).group : -1;
        return currGroup == -1 ? false : this.lineAt(index).group == currGroup;
    }

    protected final void fillSlots(int index, Event2 dest) {
        Line line = this.lineAt(index);
        dest.reset();
        if (line.getSegmentCount() != 0) {
            Segment seg = line.getSegment(0);
            dest.text = seg.text;
            dest.bodyColor = seg.color & 16777215;
            dest.fontIndex = seg.style;
        }
    }

    public final void clear() {
        this.lines.removeAllElements();
        this.setSelectedIndex(0);
        this.animated = false;
        stopTimer();
        this.requestRepaint();
    }

    private void appendSegment(String text, int color, int style, int group, boolean newLine, char separator) {
        Segment seg = new Segment();
        seg.text = text;
        seg.setColor(color);
        seg.style = (short)style;
        seg.font = this.fontForStyle(style);
        if (this.lines.isEmpty()) {
            this.lines.addElement(new Line(false));
        }

        Line line = (Line)this.lines.lastElement();
        line.addSegment(seg);
        line.group = group;
        if (newLine) {
            line.separator = separator;
            line = new Line(false);
            line.group = group;
            this.lines.addElement(line);
        }

    }

    public final void appendLine(String str) {
        this.appendSegment(str, this.getCommandColor(), 0, -1, true, '\u0000');
        this.requestRepaint();
    }

    public final int getItemHeight(int row) {
        if (this.getScrollMode() != 3) {
            return super.getItemHeight(row);
        } else {
            return row >= this.lines.size() ? 1 : this.lineAt(row).getHeight(this.getPadding());
        }
    }

    public final void paintItem(Graphics g, int row, int x, int y, int width, int height, int mask) {
        if (this.getScrollMode() != 3) {
            super.paintItem(g, row, x, y, width, height, mask);
        } else {
            this.lineAt(row).draw(this.horizontalPadding, y, g, this.getPadding(), this, mask == 4);
        }

    }

    public final void moveSelection(int dir, boolean valueChange) {
        int size = this.getViewportHeight() / this.getLineHeight();
        switch(dir) {
        case -1:
        case 1:
            int old = this.selectedIndex;
            int group = this.getCurrentGroup();
            int lineCount = this.getItemCount();
            this.saveScroll();

            int newGroup;
            for(size /= 2; size > 0; --size) {
                this.selectedIndex += dir;
                if (this.selectedIndex < 0 || this.selectedIndex >= lineCount) {
                    break;
                }

                Line line = this.lineAt(this.selectedIndex);
                if (group != line.group && line.group != -1) {
                    group = line.group;
                    break;
                }
            }

            if (size != 0 && this.selectedIndex >= 0 && this.selectedIndex < lineCount) {
                while(size > 0) {
                    this.selectedIndex += dir;
                    if (this.selectedIndex < 0 || this.selectedIndex >= lineCount) {
                        this.selectedIndex -= dir;
                        break;
                    }

                    newGroup = this.lineAt(this.selectedIndex).group;
                    if (group != newGroup) {
                        this.selectedIndex -= dir;
                        break;
                    }

                    --size;
                }
            }

            this.clampSelection();
            this.adjustScroll();
            this.adjustScroll();
            if (this.readOnly && this.lineAt(this.selectedIndex).group == -1) {
                this.selectedIndex = old;
            }

            this.notifySelectionChange();
            break;
        default:
            super.moveSelection(dir, valueChange);
        }

    }

    public final void selectFirst() {
        int n = this.lines.size();

        for(int i = 0; i < n; ++i) {
            if (this.lineAt(i).group != -1) {
                this.setSelectedIndex(i);
                break;
            }
        }

    }

    public final String getTextFrom(int fromPos, boolean getAll, int group) {
        StringBuffer buf = new StringBuffer();
        int n = this.lines.size();

        int lenTxt;
        for(lenTxt = 0; lenTxt < n; ++lenTxt) {
            Line str = this.lineAt(lenTxt);
            if (getAll || group == -1 || str.group == group) {
                str.appendTo(buf);
                if (str.separator != 0) {
                    if (str.separator == '\n') {
                        buf.append("\n");
                    } else {
                        buf.append(str.separator);
                    }
                }
            }
        }

        if (buf.length() == 0) {
            return null;
        } else {
            String text = buf.toString();
            lenTxt = text.length();
            if (fromPos > lenTxt) {
                return null;
            } else {
                return text.substring(fromPos, lenTxt);
            }
        }
    }

    public final void selectGroup(int which) {
        if (which != -1) {
            int n = this.lines.size();

            for(int i = 0; i < n; ++i) {
                if (this.lineAt(i).group == which) {
                    this.setSelectedIndex(i);
                    break;
                }
            }

        }
    }

    public final String getCurrentText(int fromPos, boolean all) {
        return this.getTextFrom(fromPos, all, this.getCurrentGroup());
    }

    public final int getCurrentGroup() {
        int c = this.getSelectedIndex();
        return c >= 0 && c < this.lines.size() ? this.lineAt(c).group : -1;
    }

    public final void setColors(int textC, int accentC, int bgC, int selC, int comC, int borC, int selAlpha, int secondaryAlpha) {
        if (this.getCommandColor() != comC) {
            Enumeration e = this.lines.elements();

            while(true) {
                Line line;
                do {
                    if (!e.hasMoreElements()) {
                        super.setColors(textC, accentC, bgC, selC, comC, borC, selAlpha, secondaryAlpha);
                        return;
                    }

                    line = (Line)e.nextElement();
                } while(line.segments == null);

                for(int i = line.segments.size() - 1; i >= 0; --i) {
                    line.getSegment(i).setColor(comC);
                }
            }
        } else {
            super.setColors(textC, accentC, bgC, selC, comC, borC, selAlpha, secondaryAlpha);
        }
    }

    public final TextArea newLine(int group) {
        if (this.lines.size() != 0) {
            Line last = (Line)this.lines.lastElement();
            last.separator = '\n';
        }

        Line line = new Line(false);
        line.group = group;
        this.lines.addElement(line);
        return this;
    }

    public final TextArea addItem(SpriteFrame[] icon, byte[] animData, String desc, int group) {
        this.startLineIfNeeded(group);
        if (this.lines.isEmpty()) {
            this.lines.addElement(new Line(false));
        }

        Line line = (Line)this.lines.lastElement();
        line.group = group;
        if (line.getUsedWidth(this.getPadding()) + icon[0].width > this.getWrapWidth()) {
            this.newLine(group);
            line = (Line)this.lines.lastElement();
        }

        Segment seg = new Segment();
        seg.frames = icon;
        seg.bytes = animData;
        seg.text = desc;
        line.addSegment(seg);
        boolean wasAnimated = this.animated;
        this.animated |= icon.length > 1;
        if (wasAnimated != this.animated) {
            this.startTimer();
        }

        return this;
    }

    public final TextArea addSimpleItem(SpriteFrame icon, String desc, int group) {
        return this.addItem(new SpriteFrame[]{icon}, null, desc, group);
    }

    public final TextArea addSeparator(int group) {
        int width = computeWidth(this.getCommandColor(), this.getFontSize(), 80);
        Line line = new Line(true);
        line.group = -1;
        line.lineWidth = width;
        if (!this.lines.isEmpty() && ((Line)this.lines.lastElement()).getSegmentCount() == 0) {
            this.lines.setElementAt(line, this.lines.size() - 1);
        } else {
            this.lines.addElement(line);
        }

        return this;
    }

    public final TextArea insertItem(SpriteFrame icon, String desc, int group, int textColor) {
        SpriteFrame[] icons = new SpriteFrame[]{icon};
        if (this.lines.isEmpty()) {
            this.lines.addElement(new Line(false));
        } else {
            this.lines.insertElementAt(new Line(false), 0);
        }

        Line line = (Line)this.lines.elementAt(0);
        line.group = group;
        if (line.getUsedWidth(this.getPadding()) + icons[0].width > this.getWrapWidth()) {
            this.newLine(group);
            line = (Line)this.lines.lastElement();
        }

        Segment seg = new Segment();
        seg.frames = icons;
        seg.bytes = null;
        seg.text = desc;
        line.addSegment(seg);
        boolean wasAnimated = this.animated;
        this.animated |= icons.length > 1;
        if (wasAnimated != this.animated) {
            this.startTimer();
        }

        return this;
    }

    // the separator spans percent of the wrap width
    private int computeWidth(int color, int fontSize, int percent) {
        return this.getWrapWidth() * percent / 100;
    }

    private int getWrapWidth() {
        return this.getWidth() - BaseCanvas.scrollBarWidth - (this.horizontalPadding << 1);
    }

    private static String replaceAll(String s, String token, String replace) {
        int tokenLen = token.length();

        int pos;
        while((pos = s.indexOf(token)) != -1) {
            s = (new StringBuffer()).append(s.substring(0, pos)).append(replace).append(s.substring(pos + tokenLen, s.length())).toString();
        }

        return s;
    }

    private void startLineIfNeeded(int group) {
        if (!this.lines.isEmpty()) {
            Line str = (Line)this.lines.lastElement();
            if (str.isFinished()) {
                str = new Line(false);
                str.group = group;
                this.lines.addElement(str);
            }

        }
    }

    private void wrapText(String s, int textColor, int style, int group, int firstWidth) {
        TextRenderer font = null;
        int extent = 0;
        String substr = null;
        if (s != null) {
            if (textColor == -1) {
                textColor = this.getCommandColor();
            } else if ((textColor & -16777216) != 0) {
                Integer key = new Integer(textColor);
                key = (Integer)this.colorOverrides.get(key);
                if (key != null) {
                    // keep the high byte, take the colour from the override
                    textColor = textColor & -16777216 | key;
                }
            }

            s = replaceAll(s, "\r\n", "\n");
            s = replaceAll(s, "\r", "\n");
            font = this.fontForStyle(style);
            this.startLineIfNeeded(group);
            int wrapWidth;
            if (this.lines.isEmpty()) {
                wrapWidth = firstWidth;
            } else {
                wrapWidth = firstWidth - ((Line)this.lines.lastElement()).getUsedWidth(this.getPadding());
            }

            int start = 0;
            int lastSpacePos = -1;
            int strlen = s.length();
            int i = 0;

            while(i < strlen) {
                char ch = s.charAt(i);
                boolean space = ch == ' ';
                boolean newLine = ch == '\n';
                boolean lastChar = i == strlen - 1;
                boolean newLineIfFits = false;
                if (lastChar && !newLine) {
                    ++i;
                }

                if (newLine || lastChar || space) {
                    substr = s.substring(start, i);
                    extent = font.stringWidth(substr);
                }

                if (!newLine && !lastChar || extent > wrapWidth) {
                    if ((newLine || lastChar || space) && extent > wrapWidth) {
                        if (extent < firstWidth && lastSpacePos != -1) {
                            newLineIfFits = true;
                        } else if (firstWidth != wrapWidth && lastSpacePos == -1) {
                            this.newLine(group);
                            i = start;
                            wrapWidth = firstWidth;
                            lastSpacePos = -1;
                            continue;
                        }
                    }

                    if ((newLine || lastChar || space) && extent > firstWidth && !newLineIfFits) {
                        if (lastSpacePos == -1) {
                            // no space to break at: cut the word where it still fits
                            for(; i >= 1; --i) {
                                substr = s.substring(start, i);
                                if (font.stringWidth(substr) <= wrapWidth) {
                                    break;
                                }
                            }

                            this.appendSegment(substr, textColor, style, group, true, '\u0000');
                            wrapWidth = firstWidth;
                            start = i;
                            lastSpacePos = -1;
                            continue;
                        }

                        newLineIfFits = true;
                    }

                    if (newLineIfFits) {
                        this.appendSegment(s.substring(start, lastSpacePos), textColor, style, group, true, ' ');
                        i = lastSpacePos + 1;
                        start = i;
                        wrapWidth = firstWidth;
                        lastSpacePos = -1;
                        continue;
                    }

                    if (space) {
                        lastSpacePos = i;
                    }

                    ++i;
                    continue;
                }

                this.appendSegment(substr, textColor, style, group, newLine, newLine ? '\n' : ' ');
                wrapWidth = firstWidth;
                ++i;
                start = i;
                lastSpacePos = -1;
            }
        }

    }

    public final TextArea setText(String str, int textColor, int style, int group) {
        this.wrapText(str, textColor, style, group, this.getWrapWidth());
        this.requestRepaint();
        return this;
    }

    public final boolean replaceIcon(int group, SpriteFrame oldIcon, SpriteFrame newIcon) {
        int lineCount = this.getItemCount();
        boolean result = false;

        for(int l = lineCount - 1; l >= 0; --l) {
            Line line = (Line)this.lines.elementAt(l);
            if (line.group == group) {
                boolean changed;
                scanSegments: {
                    if (line.segments == null) {
                        changed = false;
                    } else {
                        changed = false;
                        int i = line.segments.size() - 1;

                        while(true) {
                            if (i < 0) {
                                break scanSegments;
                            }

                            Segment seg = line.getSegment(i);
                            if (seg.frames != null && seg.frames[0] == oldIcon) {
                                seg.frames[0] = newIcon;
                                changed = true;
                            }

                            --i;
                        }
                    }
                }

                result |= changed;
            }
        }

        return result;
    }

    public static int measureHeight(String text, int width, int style) {
        TextArea t = new TextArea(null);
        t.setPadding(0);
        t.wrapText(text, 0, style, -1, width);
        return t.getItemCount();
    }

    public static void drawText(Graphics g, String text, int x, int y, int width, int height, int style, int align, int textColor) {
        TextArea t = new TextArea(null);
        t.setPadding(0);
        t.wrapText(text, textColor, style, -1, width);
        int h = 0;
        int n = t.getItemCount();

        int i;
        for(i = 0; i < n; ++i) {
            h += t.lineAt(i).getHeight(0);
        }

        h = y + (height - h) / 2;

        for(i = 0; i < n; ++i) {
            t.lineAt(i).draw(x, h, g, 0, t, false);
            h += t.lineAt(i).getHeight(0);
        }

    }

    protected final void onShow() {
        if (this.animated) {
            this.startTimer();
        } else if (!this.animated && animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }

    }

    public final void run() {
        this.requestRepaint();
        this.processItemEvent(null, this.getHeaderHeight(), 4, -1, -1, -1, -1);
    }

    protected final void onHide() {
        stopTimer();
    }

    private void startTimer() {
        if (animationTask != null) {
            animationTask.cancel();
        }

        animationTask = new BlinkTask(this);
        timer.schedule(animationTask, 100L, 100L);
    }

    private static void stopTimer() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }

    }

    public final void setColor(int baseColor, int newColor) {
        Integer key = new Integer(baseColor);
        Integer stored = (Integer)this.colorOverrides.get(key);
        int curColor = stored == null ? -1 : stored;
        if (newColor != curColor) {
            int n = this.getItemCount();

            for(int i = n - 1; i >= 0; --i) {
                this.lineAt(i).recolor(baseColor, newColor);
            }

            this.colorOverrides.put(key, new Integer(newColor));
        }

    }
}
