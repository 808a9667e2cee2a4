package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

/**
 * Keeps the main screen in step with the contact list and the alerts of the requests.
 */
public final class Dialogs {
    /**
     * Shows the contact list again.
     */
    public static void update() {
        if (UiManager.main != null) {
            UiManager.main.refresh();
        }
    }

    /**
     * A contact being added shows on the list at once, unless one with its id is there already.
     * A contact who wrote first was there only for the while: the added one takes her place and
     * her chat window.
     */
    public static void showSession(Session session) {
        Session known = Sessions.find(session.getString(0));
        // Added when the id is new or the known session has 0 in int 65; otherwise the known
        // session stays and only the list is refreshed.
        if (known == null || known.getInt(65) == 0) {
            // Flag 16 carries over from the session it replaces.
            session.setFlag(16, known != null && known.hasFlag(16));
            Sessions.add(session);
            ScreenRegistry.setOwner(session);
        }
        update();
    }

    /**
     * Takes the given alert, or with null any alert, off the display.
     */
    public static void dismissAlert(Alert alert) {
        javax.microedition.lcdui.Display display = BaseCanvas.getDisplay();
        // With no display nothing is dismissed, but the list is still refreshed.
        Displayable shown = display == null ? null : display.getCurrent();
        if (shown instanceof Alert && (alert == null || shown == alert)) {
            display.setCurrent(BaseCanvas.getCanvas());
        }
        update();
    }
}
