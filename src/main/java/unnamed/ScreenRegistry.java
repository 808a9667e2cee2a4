/*
 * Keeps one ChatScreen per session, keyed by the session's id string, and routes text into them.
 * deliver and writeText open a window on first use and then add text through append, which expects
 * the window to exist. open, close and updateTitle keep the screens table and the order vector in
 * step, so each title can show its position, such as "(2/3)". switchWindow cycles through that
 * order starting from the active screen, and the lookup helpers return null or false for unknown
 * ids.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScreenRegistry {
    private static ScreenRegistry instance;
    /**
     * Maps a session id, the session's getString(0), to its ChatScreen.
     */
    private static Hashtable screens;

    /**
     * Ids in the order their windows opened; a window's 1-based index here is the position shown
     * in its title and the order used by switchWindow.
     */
    private static Vector order = new Vector();
    /**
     * The screen that switchWindow moves away from and that getActive returns.
     */
    static ChatScreen active = null;

    public ScreenRegistry() {
        instance = this;
    }

    static {
        screens = new Hashtable();
    }

    /**
     * Shows an incoming payload in the window of its session, opening the window if needed.
     */
    protected static void deliver(final Session conv, final Payload newPayload) {
        // Runs before the class lock is taken.
        Dialogs.update();
        // Locks the class, the same lock the static synchronized methods use, so deliver cannot
        // interleave with writeText or append.
        synchronized (ScreenRegistry.class) {
            final String sidx = conv.getString(0);

            // A missing window is opened with the session's second string as its name.
            if (!screens.containsKey(sidx)) {
                open(conv, conv.getString(1));
            }

            final ChatScreen screen = (ChatScreen) screens.get(sidx);
            final boolean hidden = newPayload.isHidden();
            final boolean thisScreenActive = screen.isActive();
            // Each payload type raises its own session flag when its window is not active: 64 for
            // private, 128 for emote and 256 for invite.
            if (newPayload instanceof PrivateMessage) {
                final PrivateMessage pmResponse = (PrivateMessage) newPayload;
                if (!thisScreenActive) {
                    conv.setFlag(64, true);
                }

                append(sidx, conv.getString(1), pmResponse.text, "", pmResponse.time, true, hidden, -1);
                // Only private messages go to the history, and only when option 137 is on.
                if (Config.getBoolean(137))
                	ChatHistory.append(sidx, pmResponse.text, (byte) 0, conv.getString(1), pmResponse.time);
                // Hidden payloads are still appended but raise no notification.
                if (!hidden) {
                    UiManager.notifyMessage(UiManager.currentScreen(), pmResponse.text, conv);
                }

            } else {
                if (newPayload instanceof EmoteMessage) {
                    final EmoteMessage emoteResponse = (EmoteMessage) newPayload;

                    if (!screen.isActive()) {
                        conv.setFlag(128, true);
                    }

                    append(sidx, conv.getString(1), emoteResponse.text, emoteResponse.header, emoteResponse.time,
                            false, hidden, -1);
                } else if (newPayload instanceof InviteMessage) {
                    final InviteMessage inviteResponse = (InviteMessage) newPayload;

                    if (!thisScreenActive) {
                        conv.setFlag(256, true);
                    }
                    // Kinds 1 and 3 add a system line, and kind 3 also raises flag 512.
                    if (inviteResponse.kind == 1) {
                        append(sidx, Strings.get(""),
                                new StringBuffer().append(Strings.get("")).append(inviteResponse.name).
                                toString(), "", inviteResponse.time, false, hidden, -1);
                    } else if (inviteResponse.kind == 3) {
                        conv.setFlag(512, true);
                        append(sidx, Strings.get(""),
                                new StringBuffer().append(inviteResponse.name).append(Strings.get(""))
                                .append(inviteResponse.reason).toString(), "", inviteResponse.time,
                                false, hidden, -1);
                    } else if (inviteResponse.kind == 2) {
                        // An accepted invite clears the session's flag 2; a refused one adds the
                        // reason when one is given.
                        if (inviteResponse.accepted) {
                            conv.setFlag(2, false);
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("")).append(inviteResponse
                                    .name)
                                    .append(".").toString(), "", inviteResponse.time, false,
                                    hidden, -1);
                        } else if (inviteResponse.reason != null) {
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("30")).append(
                                    inviteResponse.name).append(". ")
                                    .append(Strings.get("")).append(": ").append(inviteResponse
                                    .reason).
                                    toString(), "", inviteResponse.time, false,
                                    hidden, -1);
                        } else {
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("30")).append(
                                    inviteResponse.name).append(". ")
                                    .append(Strings.get(""))
                                    .toString(), "", inviteResponse.time, false,
                                    hidden, -1);
                        }
                    }
                    // Only invites refresh the view; every payload is then laid out and flushed.
                    screen.refreshView();
                }
            }
            screen.layout();
            screen.flush();
        }
    }

    /**
     * Writes the user's own outgoing message, opening a window named sText if needed. The sender
     * is config option 253, or a fallback string when that is null or empty.
     */
    protected static synchronized void writeText(final Session pSession, final String sMessage,
            final long lTime, final String sText, final int iFilter) {
        final String id = pSession.getString(0);

        if (!screens.containsKey(id)) {
            open(pSession, sText);
        }

        String sNick = Config.getString(253);
        if (sNick == null || sNick.length() == 0) {
            sNick = Strings.get("");
        }
        append(id, sNick, sMessage, "", lTime, false, false, iFilter);
    }

    /**
     * Appends a message to the window of the given conversation.
     */
    private static synchronized void append(final String sConversation, final String sender,
            final String message, final String header, final long timestamp,
            final boolean isPrivate, final boolean isHidden, final int destination) {

        // Precondition: the window exists, or the call below throws; both callers open it first.
        final ChatScreen convWindow = (ChatScreen) screens.get(sConversation);
        convWindow.addMessage(sender, message, header, timestamp, isPrivate, isHidden, destination);
    }

    public static void updateIcon(final String id, final String thumbData) {
        final ChatScreen window = getWindow(id);
        // -1 means the window has no owner contact, and nothing is updated.
        final int ownerIdx = window.ownerIndex();
        if (ownerIdx == -1) { return; } // no owner contact
        final Contact owner = (Contact) window.getMembers().elementAt(ownerIdx);

        // An offline owner gets the fallback string instead of thumbData.
        UiManager.updateContactIcon(owner.isOnline(), ByteWriter.format(false,
                owner.handle), owner.isOnline() ? thumbData : Strings.get(""),
                window.styleFor(owner.color & 0xFFFFFF, false));
    }

    public static ChatScreen getWindow(final String id) {
        if (screens.containsKey(id)) { return (ChatScreen) screens.get(id); } else {
            return null;
        }
    }

    /**
     * Removing a window shifts the positions of those opened after it, so every remaining title is
     * rebuilt; the session then loses flag 16, which open set.
     */
    public static void close(final String id) {
        final Session session = Sessions.find(id);

        screens.remove(id);
        order.removeElement(id);
        final Enumeration windows = screens.elements();
        while (windows.hasMoreElements()) {
            updateTitle((ChatScreen) windows.nextElement());
        }
        session.setFlag(16, false);
        session.notifyChanged();
    }

    /**
     * Closes the given window (1), all other windows (2) or all windows (3).
     */
    public static void closeWindows(final String recipient, final int condition) {
        switch (condition) {
            case 1:
                close(recipient);
                return;
            case 2:
            case 3:
                final Enumeration ids = screens.keys();

                while (ids.hasMoreElements()) {
                    final String each = (String) ids.nextElement();
                    // Condition 2 skips the recipient's window, condition 3 closes every window,
                    // and any other value does nothing.
                    if (!(condition == 2 && each.equals(recipient))) {
                        close(each);
                    }
                }
        }
    }

    public static boolean isVisible(final String id) {
        if (screens.containsKey(id)) {
            return ((ChatScreen) screens.get(id)).isActive();
        } else {
            return false;
        }
    }

    public static boolean hasWindow(final String screenName) {
        return screens.containsKey(screenName);
    }

    /**
     * Order matters here. The table gets the window first, so the total counted by updateTitle
     * includes it. The other titles are then rebuilt with the new total. The id is appended to
     * order last, so the positions of the earlier windows stay the same.
     */
    private static void open(final Session pSession, final String sName) {
        final ChatScreen newWindow = new ChatScreen(sName, pSession);
        {
            final String sidx = pSession.getString(0);

            ScreenRegistry.screens.put(sidx, newWindow);

            final Enumeration windows = ScreenRegistry.screens.elements();
            while (windows.hasMoreElements()) {
                final ChatScreen window = (ChatScreen) windows.nextElement();
                if (newWindow != window) {
                    updateTitle(window);
                }
            }

            order.addElement(sidx);
            updateTitle(newWindow);
            // Flag 16 marks the session as having a window, and close clears it.
            Sessions.find(sidx).setFlag(16, true);
            final String sWindowName = pSession.getString(1);

            // With option 142 on and logged history present, an empty new window is seeded with
            // past entries.
            if (Config.getBoolean(142)) {
                int iIndex;
                if ((iIndex = ChatHistory.count(sidx)) != 0) {
                    if (!screens.containsKey(sidx)) {
                        open(pSession, sWindowName);
                    }

                    final ChatScreen screen = (ChatScreen) screens.get(sidx);
                    // an empty window shows up to the last five logged messages
                    if (screen.view.getItemCount() == 0) {
                        // Starts at the count minus at most five: 8 logged entries show indices 3
                        // to 7, and 2 entries show 0 and 1.
                        for (int i = iIndex - ((iIndex > 5 ? 5 : iIndex)); i < iIndex; i++) {
                            final HistoryEntry entry;
                            // Each entry shows a "[date time]" header styled by its direction,
                            // then its text in grey.
                            screen.view.setText("[" + (entry = ChatHistory.get(sidx, i)).date + " " + entry.time + "]",
                                    ChatScreen.headerStyle(entry.direction == 0), 0, -1);
                            screen.view.newLine(-1);
                            EmoticonData.appendText(screen.view, entry.text, 0, 0x808080, -1);
                            screen.view.newLine(-1);
                        }
                    }
                }
            }
        }
    }

    public static void setOwner(final Session pSession) {
        ChatScreen window;
        if ((window = (ChatScreen) screens.get(pSession.getString(0))) == null) { return; }
        // Rebinds the window to a newer Session object with the same id.
        window.session = pSession;
    }

    public static void setTitle(final String conv, final String title) {
        ChatScreen window;
        if ((window = (ChatScreen) screens.get(conv)) == null) {
            return;
        }

        window.title = title;
        updateTitle(window);
    }

    /**
     * Only the screen's session id is used, and the window is looked up again in the table. With
     * one window the plain title is shown, otherwise "title (pos/sum)", so the second of three
     * windows reads "Chat (2/3)".
     */
    protected static void updateTitle(final ChatScreen screen) {
        final String convName = screen.session.getString(0);
        final ChatScreen window = (ChatScreen) screens.get(convName);

        final int sum = screens.size();
        String title;

        if (sum == 1) {
            title = window.title;
        } else {
            final int pos = order.indexOf(convName) + 1;
            title = new StringBuffer().append(window.title).append(" (").append(pos).append("/").
                    append(sum).append(")").toString();
        }

        window.view.setTitle(title);
    }

    /**
     * Needs a visible active screen and at least two windows. The index wraps, so next from the
     * last of three goes to index 0, and previous from index 0 goes to 2.
     */
    public static boolean switchWindow(final boolean next) {
        if (active == null) {
            return false;
        }
        if (!active.isActive()) {
            return false;
        }
        if (screens.size() <= 1) {
            return false;
        }

        final String id = active.session.getString(0);

        int i = order.indexOf(id);
        if (next) {
            i++;
        } else {
            i--;
        }
        if (i < 0) {
            i = order.size() - 1;
        }
        if (i >= order.size()) {
            i = 0;
        }

        // The active screen is left before the target is shown.
        UiManager.leave(active);
        ((ChatScreen) screens.get(order.elementAt(i))).show();

        return true;
    }

    public static void refresh(final Session pSession) {
        ChatScreen window;
        if ((window = getWindow(pSession.getString(0))) != null) {
            window.refreshView();
        }
    }

    /**
     * Shows the session's window if one exists and reports whether it did.
     */
    public static boolean focus(final Session pSession) {
        if (pSession == null) {
            return false;
        }
        ChatScreen window = null;
        if ((window = getWindow(pSession.getString(0))) != null) {
            window.show();
        }
        return window != null;
    }

    public static ChatScreen getActive() {
        return active;
    }

    /**
     * Unknown ids are ignored.
     */
    public static void setMode(final String id, final int mode) {
        ChatScreen window;
        if ((window = (ChatScreen) screens.get(id)) == null) {
            return;
        }
        window.setMode(mode);
    }
}
