package unnamed;

/**
 * A private message from a contact.
 */
public final class PrivateMessage extends Payload {
    final String text;

    /**
     * The text is kept as given.
     */
    PrivateMessage(String text) {
        this.text = text;
    }
}
