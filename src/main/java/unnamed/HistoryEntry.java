package unnamed;

/**
 * One logged message: its date and time, direction (0 received) and text.
 */
public final class HistoryEntry {
    final String date, time, text;
    final byte direction;

    /**
     * Stores the fields as given; nothing is parsed or checked.
     */
    HistoryEntry(String date, String time, byte direction, String text) {
        this.date = date;
        this.time = time;
        this.direction = direction;
        this.text = text;
    }
}
