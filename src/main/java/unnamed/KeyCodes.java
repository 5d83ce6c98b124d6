package unnamed;

/**
 * Key bits as GameCanvas.keyToMask makes them: the four arrows, game action FIRE and the two soft
 * keys.
 */
public final class KeyCodes {
    /**
     * Each key is a separate bit, so one mask can hold several keys at once.
     */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int FIRE = 1 << 16;
    public static final int SOFT_LEFT = 1 << 21;
    public static final int SOFT_RIGHT = 1 << 22;
}
