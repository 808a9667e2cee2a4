package unnamed;

/**
 * The palette that numbered colour options choose from.
 */
public final class Colors {
    private static final int[] PALETTE = { 0x000000, 0x000080, 0x008000, 0x800000, 0x008080, 0x800080, 0x808000, 0x404040 };

    /**
     * -1 (no choice) is the first colour.
     */
    public static int resolve(int index) {
        // Negative indices give the first colour and larger ones wrap: 9 gives the second.
        return PALETTE[index < 0 ? 0 : index % PALETTE.length];
    }
}
