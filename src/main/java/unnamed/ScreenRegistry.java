package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScreenRegistry {
    private static ScreenRegistry instance;
    private static Hashtable screens;

    private static Vector order = new Vector();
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
        Dialogs.update();
        synchronized (ScreenRegistry.class) {
            final String sidx = conv.getString(0);

            if (!screens.containsKey(sidx)) {
                open(conv, conv.getString(1));
            }

            final ChatScreen screen = (ChatScreen) screens.get(sidx);
            final boolean streamActive = newPayload.isHidden();
            final boolean thisScreenActive = screen.isActive();
            if (newPayload instanceof PrivateMessage) {
                final PrivateMessage pmResponse = (PrivateMessage) newPayload;
                if (!thisScreenActive) {
                    conv.setFlag(64, true);
                }

                append(sidx, conv.getString(1), pmResponse.text, "", pmResponse.time, true, streamActive, -1);
                if (Config.getBoolean(137))
                	ChatHistory.append(sidx, pmResponse.text, (byte) 0, conv.getString(1), pmResponse.time);
                if (!streamActive) {
                    UiManager.notifyMessage(UiManager.currentScreen(), pmResponse.text, conv);
                }

            } else {
                if (newPayload instanceof EmoteMessage) {
                    final EmoteMessage emoteResponse = (EmoteMessage) newPayload;

                    if (!screen.isActive()) {
                        conv.setFlag(128, true);
                    }

                    append(sidx, conv.getString(1), emoteResponse.text, emoteResponse.header, emoteResponse.time,
                            false, streamActive, -1);
                } else if (newPayload instanceof InviteMessage) {
                    final InviteMessage inviteResponse = (InviteMessage) newPayload;

                    if (!thisScreenActive) {
                        conv.setFlag(256, true);
                    }
                    if (inviteResponse.kind == 1) {
                        append(sidx, Strings.get(""),
                                new StringBuffer().append(Strings.get("")).append(inviteResponse.name).
                                toString(), "", inviteResponse.time, false, streamActive, -1);
                    } else if (inviteResponse.kind == 3) {
                        conv.setFlag(512, true);
                        append(sidx, Strings.get(""),
                                new StringBuffer().append(inviteResponse.name).append(Strings.get(""))
                                .append(inviteResponse.reason).toString(), "", inviteResponse.time,
                                false, streamActive, -1);
                    } else if (inviteResponse.kind == 2) {
                        if (inviteResponse.accepted) {
                            conv.setFlag(2, false);
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("")).append(inviteResponse
                                    .name)
                                    .append(".").toString(), "", inviteResponse.time, false,
                                    streamActive, -1);
                        } else if (inviteResponse.reason != null) {
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("30")).append(
                                    inviteResponse.name).append(". ")
                                    .append(Strings.get("")).append(": ").append(inviteResponse
                                    .reason).
                                    toString(), "", inviteResponse.time, false,
                                    streamActive, -1);
                        } else {
                            append(sidx, Strings.get(""),
                                    new StringBuffer().append(Strings.get("30")).append(
                                    inviteResponse.name).append(". ")
                                    .append(Strings.get(""))
                                    .toString(), "", inviteResponse.time, false,
                                    streamActive, -1);
                        }
                    }
                    screen.refreshView();
                }
            }
            screen.layout();
            screen.flush();
        }
    }

    protected static synchronized void writeText(final Session pSession, final String sMessage,
            final long lTime, final String sText, final int iFilter) {
        final String str = pSession.getString(0);

        if (!screens.containsKey(str)) {
            open(pSession, sText);
        }

        String sNick = Config.getString(253);
        if (sNick == null || sNick.length() == 0) {
            sNick = Strings.get("");
        }
        append(str, sNick, sMessage, "", lTime, false, false, iFilter);
    }

    /**
     * Appends a message to the window of the given conversation.
     */
    private static synchronized void append(final String sConversation, final String sender,
            final String message, final String header, final long timestamp,
            final boolean isPrivate, final boolean isHidden, final int destination) {

        final ChatScreen convWindow = (ChatScreen) screens.get(sConversation);
        convWindow.addMessage(sender, message, header, timestamp, isPrivate, isHidden, destination);
    }

    public static void updateIcon(final String recipientName_assuming_sname, final String thumbData) {
        final ChatScreen window = getWindow(recipientName_assuming_sname);
        final int ownerIdx = window.ownerIndex();
        if (ownerIdx == -1) { return; } // no owner contact
        final Contact owner = (Contact) window.getMembers().elementAt(ownerIdx);

        ChatScreen current;
        int currentIdx;
        UiManager.updateContactIcon(owner.isOnline(), ByteWriter.format(false,
                owner.handle), owner.isOnline() ? thumbData : Strings.get(""),
                getWindow(recipientName_assuming_sname).styleFor(((currentIdx = (current = getWindow(
                recipientName_assuming_sname)).ownerIndex()) == -1 ? null
                : (Contact) current.getMembers().elementAt(currentIdx)).color & 0xFFFFFF, false));
    }

    public static ChatScreen getWindow(final String sCaseName) {
        if (screens.containsKey(sCaseName)) { return (ChatScreen) screens.get(sCaseName); } else {
            return null;
        }
    }

    public static void close(final String recipientOrCircle) {
        final Session session = Sessions.find(recipientOrCircle);

        screens.remove(recipientOrCircle);
        order.removeElement(recipientOrCircle);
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
                final Enumeration sidx = screens.keys();

                while (sidx.hasMoreElements()) {
                    final String each = (String) sidx.nextElement();
                    if (!(condition == 2 && each.equals(recipient))) {
                        close(each);
                    }
                }
        }
    }

    public static boolean isVisible(final String sCaseName) {
        if (screens.containsKey(sCaseName)) {
            return ((ChatScreen) screens.get(sCaseName)).isActive();
        } else {
            return false;
        }
    }

    public static boolean hasWindow(final String screenName) {
        return screens.containsKey(screenName);
    }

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
            Sessions.find(sidx).setFlag(16, true);
            final Session pmWindow = pSession;
            final String sWindowName = pSession.getString(1);
            final String sCaseName = pmWindow.getString(0);

            if (Config.getBoolean(142)) {
                int iIndex;
                if ((iIndex = ChatHistory.count(sCaseName)) != 0) {
                    if (!screens.containsKey(sCaseName)) {
                        open(pmWindow, sWindowName);
                    }

                    final ChatScreen pmWindowScreen = (ChatScreen) screens.get(sCaseName);
                    // an empty window shows up to the last five logged messages
                    if (pmWindowScreen.view.getItemCount() == 0) {
                        for (int i = iIndex - ((iIndex > 5 ? 5 : iIndex)); i < iIndex; i++) {
                            final HistoryEntry entry;
                            pmWindowScreen.view.setText("[" + (entry = ChatHistory.get(sCaseName, i)).date + " " + entry.time + "]",
                                    ChatScreen.headerStyle(entry.direction == 0), 0, -1);
                            pmWindowScreen.view.newLine(-1);
                            EmoticonData.appendText(pmWindowScreen.view, entry.text, 0, 0x808080, -1);
                            pmWindowScreen.view.newLine(-1);
                        }
                    }
                }
            }
        }
    }

    public static void setOwner(final Session pSession) {
        ChatScreen window;
        if ((window = (ChatScreen) screens.get(pSession.getString(0))) == null) { return; }
        window.session = pSession;
    }

    public static void setTitle(final String conv, final String title) {
        ChatScreen window;
        if (!((window = (ChatScreen) screens.get(conv)) == null)) {
        } else {
            return;
        }

        window.title = title;
        updateTitle(window);
    }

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

        final String cvName = active.session.getString(0);

        final Vector th = order;

        int i = th.indexOf(cvName);
        if (next) {
            i++;
        } else {
            i--;
        }
        if (i < 0) {
            i = th.size() - 1;
        }
        if (i >= th.size()) {
            i = 0;
        }

        UiManager.leave(active);
        ((ChatScreen) screens.get(th.elementAt(i))).show();

        return true;
    }

    public static void refresh(final Session pSession) {
        ChatScreen window;
        if (!((window = getWindow(pSession.getString(0))) == null)) {
            window.refreshView();
        }
    }

    public static boolean focus(final Session pSession) {
        if (pSession == null) {
            return false;
        }
        ChatScreen window = null;
        if (!((window = getWindow(pSession.getString(0))) == null)) {
            window.show();
        }
        return window != null;
    }

    public static ChatScreen getActive() {
        return active;
    }

    public static void setMode(final String mode, final int ignition) {
        ChatScreen window;
        if (!((window = (ChatScreen) screens.get(mode)) == null)) {
        } else {
            return;
        }
        window.setMode(ignition);
    }
}
