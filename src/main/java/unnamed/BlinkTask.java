package unnamed;

import java.util.TimerTask;

/**
 * Hands a text view to the display's event thread to step its animated icons.
 */
public final class BlinkTask extends TimerTask {
    private final TextArea view;

    public BlinkTask(TextArea view) {
        this.view = view;
    }

    /**
     * Runs on the timer thread, so the view is handed to the display thread; ticks are skipped
     * while no display is set.
     */
    public final void run() {
        if (BaseCanvas.getDisplay() != null) {
            BaseCanvas.getDisplay().callSerially(view);
        }
    }
}
