/*
 * Rebuilds the contact list from RecordOps.records and the Sessions of each group, and serves it
 * to BaseCanvas through getItemCount and fillSlots. A soft key command stores an action number in
 * pending and its group or contact in target. It then asks for text in a TextBox, offers a List of
 * groups, opens a chat, or calls perform at once. The OK, Cancel and list-select commands of those
 * screens come back to commandAction, so pending and target must survive until then. perform
 * changes the local list, queues a SyncRequestTask on Display and redraws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The contact list: each group followed by its contacts. Its soft key menus edit the list on the
 * server; selecting a contact opens its chat.
 */
final class MainScreen extends BaseCanvas implements CommandListener, ListListener {
    /**
     * Each action number is the index of its label in the constructor's labels array plus one, so
     * both must keep the same order; the first five take a group as their target.
     */
    private static final int ADD_GROUP = 1, RENAME_GROUP = 2, DELETE_GROUP = 3, ADD_CONTACT = 4, ADD_AUTHORISED = 5, RENAME_CONTACT = 6,
            DELETE_CONTACT = 7, MOVE_CONTACT = 8, CHAT = 9, EXIT = 10;
    /**
     * Groups (CountedLabel) and contacts (Session) mixed, each group right before its contacts;
     * the index here is the list index.
     */
    private final Vector items = new Vector();
    private final Command ok = new Command("OK", Command.OK, 1), cancel = new Command("Cancel", Command.CANCEL, 2);
    private final Vector commands = new Vector();
    private final MessengerMidlet midlet;
    private int pending;
    /**
     * The group or contact chosen when the menu command came; perform and the move list read it
     * later.
     */
    private Object target;
    private TextBox input;
    private List groups;

    MainScreen(MessengerMidlet midlet) {
        super("Contacts");
        this.midlet = midlet;
        addCommand(new Command("Contact", Command.SCREEN, 0), 1);
        addCommand(new Command("Group", Command.SCREEN, 0), 2);
        String[] labels = { "Add group", "Rename group", "Delete group", "Add contact", "Add, ask authorisation", "Rename contact",
                "Delete contact", "Move contact", "Chat", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            // Chat, at index 8, is the one OK command; priorities run from 10 for the first label
            // down to 1 for Exit.
            Command command = new Command(labels[i], i == 8 ? Command.OK : Command.SCREEN, labels.length - i);
            commands.addElement(command);
            // Group actions and Exit go to 4, the contact actions to 3.
            addCommand(command, i < 3 || i == 9 ? 4 : 3);
        }
        setCommandListener(this);
        setSelectionListener(this);
        setWrapAround();
        refresh();
    }

    /**
     * Lists each group, with the count of its contacts that have a chat window, then its contacts.
     */
    final void refresh() {
        // Kept by object, so the same entry stays selected when rows before it appear or vanish;
        // if it is gone, the old index is kept and clampSelection bounds it.
        Object selected = selection();
        items.removeAllElements();
        for (int i = 0; i < RecordOps.records.size(); i++) {
            CountedLabel record = (CountedLabel) RecordOps.records.elementAt(i);
            Session[] members = RecordOps.listSessions(record);
            int chatting = 0;
            items.addElement(record);
            for (int j = 0; j < members.length; j++) {
                // Flag 16 marks a chat window; a group with 2 of its 5 contacts chatting gets
                // setProgress(2, 5).
                chatting += members[j].hasFlag(16) ? 1 : 0;
                items.addElement(members[j]);
            }
            record.setProgress(chatting, members.length);
        }
        int index = items.indexOf(selected);
        setSelectedIndex(index == -1 ? getSelectedIndex() : index);
        clampSelection();
        requestRepaint();
    }

    final void select(Session session) {
        int index = items.indexOf(session);
        if (index != -1) {
            setSelectedIndex(index);
        }
    }

    protected final int getItemCount() {
        return items.size();
    }

    protected final void fillSlots(int index, Event2 slots) {
        // The cast needs every entry, group or contact, to be a Resource.
        Resource item = (Resource) items.elementAt(index);
        slots.startIcon = item.getIcon(false);
        slots.middleIcon = item.getOverlay();
        slots.endIcon = item.getBackground();
        slots.text = item.getDisplayLabel();
        slots.fontIndex = item.getFontIndex();
        slots.bodyColor = item.getColor();
        slots.leftPadding = item.getPadding();
    }

    private Object selection() {
        int index = getSelectedIndex();
        // An index of -1, or one past the end after the list shrank, gives null.
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    /**
     * The selected group, or the group of the selected contact.
     */
    private CountedLabel selectedGroup() {
        Object item = selection();
        // Key 65 holds the group id; a contact whose group is not found gives null, and so does no
        // selection.
        return item instanceof Session ? RecordOps.findRecord(((Session) item).getInt(65)) : (CountedLabel) item;
    }

    private void ask(String title, String text) {
        input = new TextBox(title, text, 64, TextField.ANY);
        input.addCommand(ok);
        input.addCommand(cancel);
        input.setCommandListener(this);
        getDisplay().setCurrent(input);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancel) {
            show(getDisplay());
            return;
        }
        if (command == ok) {
            // Blank or empty input closes the box and does nothing.
            String text = input.getString().trim();
            show(getDisplay());
            if (text.length() != 0) {
                perform(text);
            }
            return;
        }
        if (command == List.SELECT_COMMAND) {
            show(getDisplay());
            // The List was filled from listRecords in the same order, so its selected index names
            // the same group.
            CountedLabel to = (CountedLabel) RecordOps.listRecords()[groups.getSelectedIndex()];
            Session session = (Session) target;
            CountedLabel from = RecordOps.findRecord(session.getInt(65));
            // Moving to the contact's own group, or from a group that is not found, sends nothing.
            if (from != null && !from.equals(to)) {
                Display.run(new SyncRequestTask(session, from, to));
            }
            return;
        }
        // Commands not in the vector, such as the Contact and Group menus, give 0, which matches
        // no action below and at most redraws the list.
        pending = commands.indexOf(command) + 1;
        boolean forGroup = pending <= ADD_AUTHORISED;
        target = forGroup ? (Object) selectedGroup() : selection();
        if (pending == EXIT) {
            midlet.notifyDestroyed();
        } else if (pending == ADD_GROUP || (pending == ADD_CONTACT || pending == ADD_AUTHORISED) && target != null) {
            ask(command.getLabel(), "");
        } else if (pending == CHAT) {
            openChat();
        } else if (!(forGroup ? target instanceof CountedLabel : target instanceof Session)) {
            return;
        } else if (pending == RENAME_GROUP || pending == RENAME_CONTACT) {
            // The box starts with the present name: the group's label or the contact's key 1.
            ask(command.getLabel(), pending == RENAME_GROUP ? ((CountedLabel) target).getLabel() : ((Session) target).getString(1));
        } else if (pending == MOVE_CONTACT) {
            CountedLabel[] records = RecordOps.listRecords();
            groups = new List(command.getLabel(), List.IMPLICIT);
            for (int i = 0; i < records.length; i++) {
                groups.append(records[i].getLabel(), null);
            }
            groups.addCommand(cancel);
            groups.setCommandListener(this);
            getDisplay().setCurrent(groups);
        } else {
            // Only Delete group and Delete contact get here, and they need no text.
            perform(null);
        }
    }

    /**
     * Runs the request that the pending command asked for, with the text the user gave.
     */
    private void perform(String text) {
        switch (pending) {
        case ADD_GROUP:
            CountedLabel record = new CountedLabel(text);
            // State 1 marks the group as pending until RecordOps.confirmRecord sets 0.
            record.state = 1;
            RecordOps.addRecord(record);
            Display.run(new SyncRequestTask(record, 1));
            break;
        case RENAME_GROUP:
            ((CountedLabel) target).label = text;
            Display.run(new SyncRequestTask((CountedLabel) target, 3));
            break;
        case DELETE_GROUP:
            ((CountedLabel) target).state = 2;
            Display.run(new SyncRequestTask((CountedLabel) target, 2));
            break;
        case ADD_CONTACT:
        case ADD_AUTHORISED:
            // The entered text serves as both id and name; flag 8 marks it as not yet on the
            // server's list, flag 2 as awaiting authorisation, and the request code is 5 instead
            // of 1 for that case.
            Session session = new Session(text, text);
            session.setInt(65, ((CountedLabel) target).code);
            session.setFlag(8, true);
            session.setFlag(2, pending == ADD_AUTHORISED);
            Display.run(new SyncRequestTask(session, pending == ADD_AUTHORISED ? 5 : 1));
            break;
        case RENAME_CONTACT:
            ((Session) target).setString(1, text);
            // The chat window is found by the id in key 0, so its title follows the new name.
            ScreenRegistry.setTitle(((Session) target).getString(0), text);
            Display.run(new SyncRequestTask((Session) target, 3));
            break;
        case DELETE_CONTACT:
            Display.run(new SyncRequestTask((Session) target, 2));
            break;
        }
        refresh();
    }

    /**
     * The keys 1 and 7 go to the top and the bottom of the list, 3 and 9 a page up and down.
     */
    public final void onKeyEvent(BaseCanvas canvas, int code, int type) {
        // code is a character code: '1' gives 0, '7' 1, '3' 2, '9' 3, so key 9 calls
        // handleNavigation(10003), a page down; other keys give -1 and are ignored.
        int at = "1739".indexOf(code);
        if (type == 1 && at != -1) {
            // the navigation actions of BaseCanvas: top, bottom, page up, page down
            handleNavigation(10000 + at);
        }
    }

    public final void onSelectionChanged(BaseCanvas canvas) {
        // Moving the selection clears the status line.
        setStatusText(null);
    }

    public final void onSelect(BaseCanvas canvas) {
        openChat();
    }

    /**
     * A contact's chat window comes to the front; without one, a reply starts it.
     */
    private void openChat() {
        Object item = selection();
        // Groups are ignored; focus returns false when the contact has no window, and a reply then
        // opens one.
        if (item instanceof Session && !ScreenRegistry.focus((Session) item)) {
            ChatScreen.reply((Session) item);
        }
    }
}
