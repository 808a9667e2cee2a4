package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The start: the fonts, the shared canvas, the chat windows, the contact list saved last time,
 * the main screen and the connection to the server named by the Server property.
 */
public final class MessengerMidlet extends MIDlet {
    protected final void startApp() {
        // startApp runs again after a pause; a main screen that is already set means startup has
        // happened.
        if (UiManager.main != null) {
            return;
        }
        Config.init(this);
        BaseCanvas.setLargeFont("true".equals(getAppProperty("Large-Font")));
        // The display is set before MainScreen is built and shown.
        BaseCanvas.setDisplay(javax.microedition.lcdui.Display.getDisplay(this));
        new ScreenRegistry();
        RecordOps.load();
        UiManager.main = new MainScreen(this);
        UiManager.main.show(BaseCanvas.getDisplay());
        try {
            // If the connection fails, the app stays usable offline with the saved list.
            Display.connect(getAppProperty("Server"));
        } catch (IOException e) {
            BaseCanvas.setStatusText("Offline");
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
