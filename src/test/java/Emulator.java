/*
 * Base for the MicroEmulator tests. play starts the MIDlet headless, presses a key on the splash
 * and keeps the game canvas in game. The helpers then drive it directly: hold and ticks call
 * keyPressed, keyReleased and tick on the test thread, command and choose fire commands through
 * the display, and start and place set the level and the player's cell. Tests wrap their steps in
 * synchronized (game), so the canvas's own loop thread cannot tick between them.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The base of the tests: starts the MIDlet in MicroEmulator with no window (its Headless start),
 * skips the splash with a key as a player does, and drives the game screen by its own key handlers
 * and tick. Each test class runs in a JVM of its own.
 */
public class Emulator {

    /**
     * Key codes passed to keyPressed. They reach action's default case, so they depend on
     * getGameAction, while the number keys go through action's own switch.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static boolean splashShown;
    static GameCanvas game;

    @BeforeClass
    public static void play() throws Exception {
        // With "--rms memory", saved progress lasts only for this JVM, so each test class starts
        // from level 0.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        waitFor(SplashCanvas.class);
        // Recorded now, because the key pressed next replaces the splash.
        splashShown = shown() instanceof SplashCanvas;
        display().keyPressed(Canvas.KEY_NUM1);
        waitFor(GameCanvas.class);
        game = Main.getInstance().gameScreen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.getInstance()).getDisplayAccess();
    }

    /** Gives the current screen's command with this label, as its soft key does. */
    static void command(final String label) throws Exception {
        final Displayable screen = shown();
        // Reached by reflection with setAccessible, as the method is not public.
        final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        final Vector commands = (Vector)getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); ++i) {
            final Command command = (Command)commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Chooses an entry of the current list, as its select key does. */
    static void choose(final int index) throws Exception {
        final List list = (List)shown();
        // Selects the entry and then sends SELECT_COMMAND, as an implicit list's select key does.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** The current screen, once the display shows it. */
    static Displayable shown() throws InterruptedException {
        final Displayable screen = Main.getInstance().currentScreen;
        // Waits up to 100 times 50 ms, about 5 s, and returns the screen even if it never shows.
        for (int i = 0; i < 100 && !screen.isShown(); ++i) {
            Thread.sleep(50);
        }
        return screen;
    }

    static void waitFor(final Class screen) throws InterruptedException {
        // Also waits for Main's instance to exist at all.
        for (int i = 0; i < 100 && (Main.getInstance() == null || !screen.isInstance(Main.getInstance().currentScreen)); ++i) {
            Thread.sleep(50);
        }
    }

    /** Holds keys (game key codes) for some ticks, then lets them go. */
    static void hold(final int ticks, final int... keyCodes) {
        // The lock is held for the whole hold, so the loop thread adds no ticks while the keys are
        // down and the counts stay exact.
        synchronized (game) {
            for (int i = 0; i < keyCodes.length; ++i) {
                game.keyPressed(keyCodes[i]);
            }
            ticks(ticks);
            for (int i = 0; i < keyCodes.length; ++i) {
                game.keyReleased(keyCodes[i]);
            }
        }
    }

    static void ticks(final int ticks) {
        for (int i = 0; i < ticks; ++i) {
            game.tick();
        }
    }

    /** Loads a level with its full time and puts the player at a cell, long after its last use. */
    static void start(final int level, final int col, final int row) {
        game.startLevel(level);
        place(col, row);
        Player.lastInteractTime = 0L;
    }

    static void place(final int col, final int row) {
        game.player.x = col * 16;
        game.player.y = row * 16;
    }
}
