import javax.microedition.lcdui.Font;

public class Settings {
    /**
     * Doubles damage to type 1 and 7 actors.
     */
    public static boolean fastMode = false;
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int width = 176;
    public static int height = 176;
    public static boolean paused = false;
    /**
     * Gravity falls up to twice this many pixels per call.
     */
    public static int stepLimit = 2;
    /**
     * Whether the player starts out running. Pressing left or right twice quickly switches.
     */
    public static boolean runByDefault = false;
}
