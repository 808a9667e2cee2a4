package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One chat window: the messages with a contact in a TextArea on the shared canvas. Left and right
 * switch between the windows.
 */
public final class ChatScreen implements CommandListener, ListListener {
    private static final Command REPLY = new Command("Reply", Command.SCREEN, 1), MENU = new Command("Menu", Command.SCREEN, 1),
            CLOSE = new Command("Close", Command.SCREEN, 4), CLOSE_OTHERS = new Command("Close others", Command.SCREEN, 3),
            CLOSE_ALL = new Command("Close all", Command.SCREEN, 2), BACK = new Command("Back", Command.BACK, 5),
            SEND = new Command("Send", Command.OK, 1), EMOTICONS = new Command("Emoticons", Command.SCREEN, 2),
            CANCEL = new Command("Cancel", Command.CANCEL, 3), SELECT = new Command("Select", Command.OK, 1),
            CLOSE_PICKER = new Command("Cancel", Command.BACK, 1);
    /**
     * Group numbers are shared by all windows; each new group takes the next number.
     */
    private static int lastGroup;
    /**
     * One reply box for all windows: a new reply replaces the box and the contact in replyTo.
     */
    private static TextBox reply;
    private static Session replyTo;
    TextArea view;
    Session session;
    String title;
    private final Vector members = new Vector();

    public ChatScreen(String name, Session session) {
        this.session = session;
        this.title = name;
        view = new TextArea(name);
        view.setScrollMode(3);
        view.setReadOnly();
        view.addCommand(REPLY, 1);
        view.addCommand(MENU, 2);
        view.addCommand(CLOSE, 4);
        view.addCommand(CLOSE_OTHERS, 4);
        view.addCommand(CLOSE_ALL, 4);
        view.addCommand(BACK, 4);
        view.setCommandListener(this);
        view.setSelectionListener(this);
        // The window's own contact is the first member.
        members.addElement(new Contact(session));
    }

    public final boolean isActive() {
        return view.isShowing();
    }

    /**
     * Shows the window; its items are read now.
     */
    public final void show() {
        ScreenRegistry.active = this;
        // Session flags 64, 128 and 256 are cleared once the window is shown, and the list is then
        // told of the change.
        session.setFlag(64 | 128 | 256, false);
        view.show(BaseCanvas.getDisplay());
        session.notifyChanged();
    }

    public final void refreshView() {
        view.requestRepaint();
    }

    /**
     * Scrolls to the newest message.
     */
    public final void layout() {
        // With no items this asks for index -1.
        view.setSelectedIndex(view.getItemCount() - 1);
    }

    /**
     * Repaints the window, or the list that tells of its unread items.
     */
    public final void flush() {
        if (isActive()) {
            view.requestRepaint();
        } else {
            session.notifyChanged();
        }
    }

    /**
     * Adds a message as a group of its own (destination -1) or to the given group: a header line
     * with the time and sender, then the text with its emoticons.
     */
    public final void addMessage(String sender, String text, String header, long time, boolean isPrivate, boolean isHidden, int destination) {
        // -1 starts a new group: with lastGroup at 5 the message becomes group 6. Any other value
        // appends to that group.
        int group = destination == -1 ? ++lastGroup : destination;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // The header reads like "[09:05] sender:", or "[09:05] sender header:" with a header.
        String line = "[" + ChatHistory.clock(calendar) + "] " + sender + (header.length() != 0 ? " " + header : "") + ":";
        view.setText(line, headerStyle(isPrivate), 1, group);
        view.newLine(group);
        EmoticonData.appendText(view, text, 0, -1, group);
        view.newLine(group);
    }

    public final Vector getMembers() {
        return members;
    }

    /**
     * The member that is this window's contact, or -1.
     */
    final int ownerIndex() {
        for (int i = 0; i < members.size(); i++) {
            // The member's handle is decoded from UTF-8 back to text and compared with the session
            // id it was made from.
            if (ByteWriter.format(false, ((Contact) members.elementAt(i)).handle).equals(session.getString(0))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A member's colour, darker where it stands out.
     */
    final int styleFor(int color, boolean strong) {
        // Members that do not stand out keep their colour as it is.
        return strong ? BaseCanvas.adjustBrightness(color, -64) : color;
    }

    public final void setMode(int mode) {
        view.setScrollMode(mode);
    }

    /**
     * The header colour of a received (true) or an own message.
     */
    public static int headerStyle(boolean received) {
        // Received headers are dark blue, own ones dark red.
        return received ? 0x0000A0 : 0xA00000;
    }

    /**
     * Asks for a reply to the contact; sending it shows it in the contact's window.
     */
    static void reply(Session to) {
        replyTo = to;
        // Titled by the contact's string 1; at most 256 characters of any input.
        reply = new TextBox(to.getString(1), "", 256, TextField.ANY);
        reply.addCommand(SEND);
        reply.addCommand(EMOTICONS);
        reply.addCommand(CANCEL);
        reply.setCommandListener(new Reply());
        BaseCanvas.getDisplay().setCurrent(reply);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // CLOSE gives mode 1, CLOSE_OTHERS 2, and every other command reaching the last branch 3;
        // the screen is left once this contact has no window.
        String id = session.getString(0);
        if (command == REPLY) {
            reply(session);
        } else if (command == BACK) {
            UiManager.leave(this);
        } else {
            ScreenRegistry.closeWindows(id, command == CLOSE ? 1 : command == CLOSE_OTHERS ? 2 : 3);
            if (!ScreenRegistry.hasWindow(id)) {
                UiManager.leave(this);
            }
        }
    }

    /**
     * The commands of the reply box and of its emoticon picker.
     */
    private static final class Reply implements CommandListener {
        public final void commandAction(Command command, Displayable displayable) {
            // Cancel also leaves the box; only a non-empty Send is sent, shown in the contact's
            // window and scrolled to its end.
            if (command == SEND || command == CANCEL) {
                String text = reply.getString();
                if (command == SEND && text.length() != 0) {
                    Display.sendMessage(replyTo, text);
                    // Shown at once with the local time, as a group of its own.
                    ScreenRegistry.writeText(replyTo, text, System.currentTimeMillis(), replyTo.getString(1), -1);
                    ScreenRegistry.getWindow(replyTo.getString(0)).layout();
                }
                // When the contact's window does not take the focus, the main screen is shown
                // instead.
                if (!ScreenRegistry.focus(replyTo)) {
                    UiManager.main.show(BaseCanvas.getDisplay());
                }
            } else if (command == EMOTICONS) {
                // The picker uses this same listener, so its SELECT and CLOSE_PICKER reach the
                // last branch.
                EmoticonsGrid grid = new EmoticonsGrid();
                grid.addCommand(SELECT, 1);
                grid.addCommand(CLOSE_PICKER, 2);
                grid.setCommandListener(this);
                EmoticonData.startTimer();
                grid.show(BaseCanvas.getDisplay());
            } else {
                // Either picker command ends here: the chosen code goes in at the caret only on
                // SELECT, then the selection is cleared and the box shown again.
                String code = EmoticonData.getSelectedName();
                if (command == SELECT && code != null) {
                    reply.insert(code, reply.getCaretPosition());
                }
                EmoticonData.clearSelection();
                BaseCanvas.setStatusText(null);
                BaseCanvas.getDisplay().setCurrent(reply);
            }
        }
    }

    /**
     * Nothing follows a move within the window.
     */
    public final void onSelectionChanged(BaseCanvas canvas) {
    }

    public final void onKeyEvent(BaseCanvas canvas, int code, int type) {
        // Only key type 1 is turned into a game action; other types give 0 and are ignored.
        int action = type == 1 ? BaseCanvas.getGameAction(code) : 0;
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            ScreenRegistry.switchWindow(action == Canvas.RIGHT);
        }
    }

    public final void onSelect(BaseCanvas canvas) {
        reply(session);
    }
}
