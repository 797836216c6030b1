package unnamed;

/**
 * Porting-layer switch: when set, the soft-key bar leaves its labels out.
 */
public final class RenderState {
    public static boolean skipText;
}
