/*
 * Drives the pause menu through its command and list selection. It checks that the clock stands
 * while the menu shows, what each entry does to the level, the time and the saved progress, and
 * how a phone pause during play returns into the menu. openMenu reloads the saved level, moves the
 * player and sets the time under the game lock before pausing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu's entries, and the phone's pause; the exit is ExitTest's. */
public class MenuTest extends Emulator {

    /**
     * The label of the canvas's pause command, matched by command().
     */
    static final String PAUSE = "\u6682\u505c";

    /** Opens the menu from a level, with the player away from its start. */
    static List openMenu(final int timeLeft) throws Exception {
        synchronized (game) {
            game.loadLevel(game.saveData.level);
            place(9, 12);
            game.timeLeft = timeLeft;
        }
        command(PAUSE);
        return (List)shown();
    }

    @Test
    public void commandOpensTheMenuWhereTimeStandsAndContinueGoesBack() throws Exception {
        final List menu = openMenu(40);
        assertEquals(5, menu.size());
        assertTrue(Settings.paused);
        assertFalse(game.isPlaying());
        // Ticks while paused return early, so timeLeft stays at 40.
        ticks(40);
        assertEquals(40, game.timeLeft);
        choose(0);
        assertSame(game, Main.getInstance().currentScreen);
        assertTrue(game.isPlaying());
        // Continue does not reload, so the player is still in column 9.
        assertEquals(9 * 16, game.player.x);
    }

    @Test
    public void returnToStartCostsTenSeconds() throws Exception {
        openMenu(40);
        choose(1);
        assertSame(game, Main.getInstance().currentScreen);
        // Back at the level's start, with 40 - 10 seconds left.
        assertEquals(16, game.player.x);
        assertEquals(30, game.timeLeft);
    }

    @Test
    public void onlyOpenLevelsCanBeChosenAndTheChoiceIsSaved() throws Exception {
        game.saveData.unlocked = 1;
        openMenu(40);
        choose(2);
        final List levels = (List)shown();
        assertEquals(2, levels.size());
        // back to the menu, then the second level
        command("\u8fd4\u56de");
        choose(2);
        choose(1);
        assertSame(game, Main.getInstance().currentScreen);
        assertEquals(1, game.saveData.level);
        // A fresh SaveData reads the chosen level back from the record store.
        assertEquals(1, new SaveData().level);
        // The full time and all 12 actors show that level 1 was started anew.
        assertEquals(180, game.timeLeft);
        assertEquals(12, game.scene.actors.size());
        game.saveData.unlocked = 3;
        openMenu(40);
        choose(2);
        assertEquals(3, ((List)shown()).size());
        choose(0);
        // Entry 0 of the level list is level 0.
        assertEquals(0, game.saveData.level);
    }

    @Test
    public void helpComesBackToTheMenu() throws Exception {
        final List menu = openMenu(40);
        choose(3);
        assertEquals("\u5e2e\u52a9", ((Form)shown()).getTitle());
        command("\u8fd4\u56de");
        assertSame(menu, shown());
        choose(0);
    }

    @Test
    public void phonePauseDuringPlayComesBackInTheMenu() throws Exception {
        synchronized (game) {
            game.loadLevel(0);
            game.timeLeft = 40;
        }
        // A phone pause during play sets pausedInGame, so after startApp the next played tick
        // opens the menu instead of counting time.
        MIDletBridge.getMIDletAccess(Main.getInstance()).pauseApp();
        assertTrue(game.pausedInGame);
        MIDletBridge.getMIDletAccess(Main.getInstance()).startApp();
        ticks(40);
        assertTrue(Main.getInstance().currentScreen instanceof List);
        assertEquals(40, game.timeLeft);
        // paused again in the menu: the menu comes back
        MIDletBridge.getMIDletAccess(Main.getInstance()).pauseApp();
        // Already in the menu, the flag is not set again.
        assertFalse(game.pausedInGame);
        MIDletBridge.getMIDletAccess(Main.getInstance()).startApp();
        ticks(40);
        assertTrue(shown() instanceof List);
        choose(0);
        assertTrue(game.isPlaying());
    }
}
