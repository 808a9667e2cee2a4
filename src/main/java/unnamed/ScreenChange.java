/*
 * Shows an error number as an alert over the shared canvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * An error alert: the error code and, where there is one, its subcode.
 */
public final class ScreenChange {
    final int code, subcode;
    final boolean modal;

    public ScreenChange(int code, int subcode, boolean modal) {
        this.code = code;
        this.subcode = subcode;
        this.modal = modal;
    }

    final String getText() {
        // Code 5, subcode 2 gives "Error 5/2"; subcode 0 gives "Error 5".
        return "Error " + code + (subcode != 0 ? "/" + subcode : "");
    }

    public static void show(ScreenChange change) {
        Alert alert = new Alert(null, change.getText(), null, AlertType.ERROR);
        // A modal alert waits for the user; others close after 3000 ms.
        alert.setTimeout(change.modal ? Alert.FOREVER : 3000);
        // When the alert ends, the shared canvas comes back.
        BaseCanvas.getDisplay().setCurrent(alert, BaseCanvas.getCanvas());
    }
}
