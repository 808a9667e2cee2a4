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
     */
    public static void showSession(Session session) {
        if (Sessions.find(session.getString(0)) == null) {
            Sessions.add(session);
        }
        update();
    }

    /**
     * Takes the given alert, or with null any alert, off the display.
     */
    public static void dismissAlert(Alert alert) {
        javax.microedition.lcdui.Display display = BaseCanvas.getDisplay();
        Displayable shown = display == null ? null : display.getCurrent();
        if (shown instanceof Alert && (alert == null || shown == alert)) {
            display.setCurrent(BaseCanvas.getCanvas());
        }
        update();
    }
}
