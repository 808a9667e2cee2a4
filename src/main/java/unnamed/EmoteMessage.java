package unnamed;

/**
 * An emote from a contact, with its header.
 */
public final class EmoteMessage extends Payload {
    /**
     * Neither is null when read by Display.deliver, though either may be empty.
     */
    final String header, text;

    EmoteMessage(String header, String text) {
        this.header = header;
        this.text = text;
    }
}
