package app.config;

/**
 * Static mode flags.
 */
public final class ConfigFlags {

    /**
     * MODE_SINGLE and MODE_DOUBLE must stay distinct; DEFAULT_MODES lists both, in this order.
     */
    public static final int MODE_SINGLE = 1;

    public static final int MODE_DOUBLE = 2;

    /** All supported modes. */
    private static final int[] DEFAULT_MODES = {MODE_SINGLE, MODE_DOUBLE};
}
