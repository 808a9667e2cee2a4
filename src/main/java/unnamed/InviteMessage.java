package unnamed;

/**
 * An invite (kind 1), its answer (kind 2, accepted or refused with an optional reason) or a
 * request for authorisation (kind 3, with a reason).
 */
public final class InviteMessage extends Payload {
    final int kind;
    final String name, reason;
    final boolean accepted;

    /**
     * All four fields are stored as passed, whatever the kind; nothing is checked here.
     */
    InviteMessage(int kind, String name, String reason, boolean accepted) {
        this.kind = kind;
        this.name = name;
        this.reason = reason;
        this.accepted = accepted;
    }
}
