package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the main screen and tells the user of what arrives.
 */
public final class UiManager {
    static SpriteFrame activityIcon;
    static MainScreen main;

    static {
        // A 9 by 9 orange disc on white, drawn once when the class loads.
        Image image = Image.createImage(9, 9);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 9, 9);
        g.setColor(0xE08000);
        g.fillArc(0, 0, 9, 9, 0, 360);
        activityIcon = new SpriteFrame(image);
    }

    public static BaseCanvas currentScreen() {
        return BaseCanvas.getCurrent();
    }

    /**
     * Unless the sender's chat window is on the screen, the status line shows the message.
     */
    public static void notifyMessage(BaseCanvas screen, String text, Session session) {
        ChatScreen window = ScreenRegistry.getWindow(session.getString(0));
        // A window whose view is not the given screen counts as not on screen.
        if (window == null || window.view != screen) {
            BaseCanvas.setStatusText(session.getString(1) + ": " + text);
        }
        // The list is redrawn either way.
        session.notifyChanged();
    }

    /**
     * Shows a contact's status (empty while offline) and colour on the list.
     */
    public static void updateContactIcon(boolean online, String id, String status, int color) {
        Session session = Sessions.find(id);
        // Unknown ids are ignored.
        if (session == null) {
            return;
        }
        session.setString(2, status);
        session.setInt(66, color);
        session.notifyChanged();
    }

    /**
     * Back from a chat window to the main screen.
     */
    public static void leave(ChatScreen chat) {
        if (ScreenRegistry.active == chat) {
            // Clears the active window only if it is this one.
            ScreenRegistry.active = null;
        }
        main.show(BaseCanvas.getDisplay());
    }
}
