import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 to 12: death, the exit with the saved progress, the time limit; then their rules. */
public class ProgressTest {

    static final int LEFT = -3;
    static final int RIGHT = -4;

    static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.play();
    }

    /** Starts a level as saved, with unlocked levels, and puts the player at a cell. */
    static void start(final int level, final int unlocked, final int col, final int row) {
        game.saveData.level = level;
        game.saveData.unlocked = unlocked;
        game.saveData.save();
        game.loadLevel(level);
        game.timeLeft = game.timeLimit;
        Emulator.place(game, col, row);
    }

    @Test
    public void hazardOrFireSendsThePlayerBackToTheStartAndTheTimeStays() {
        synchronized (game) {
            start(0, 1, 6, 12);
            game.timeLeft = 30;
            Emulator.hold(game, 9, new int[] {RIGHT});
            assertEquals(16, game.player.x);
            assertEquals(12 * 16, game.player.y);
            assertFalse(Actor.touchedHazard);
            assertEquals(30, game.timeLeft);
            // running into the fire: the level as its data gives it, the key back in place
            start(1, 1, 4, 12);
            Emulator.hold(game, 1, new int[] {-5});
            assertEquals(1, game.itemCount((byte) 2));
            Emulator.hold(game, 17, new int[] {RIGHT});
            assertEquals(16, game.player.x);
            assertEquals(-1, game.player.lastHitType);
            assertEquals(0, game.itemCount((byte) 2));
            assertEquals(12, game.scene.items.size());
        }
    }

    @Test
    public void exitSavesAndStartsTheNextLevelAndTheLastShowsTheCredits() throws Exception {
        synchronized (game) {
            start(0, 1, 3, 8);
            game.timeLeft = 5;
            Emulator.hold(game, 13, new int[] {LEFT});
            assertEquals(1, game.saveData.level);
            assertEquals(1, game.saveData.unlocked);
            assertEquals(180, game.timeLeft);
            assertEquals(12, game.scene.items.size());
            // the second opens the third and the one after it
            Emulator.place(game, 11, 3);
            Emulator.hold(game, 10, new int[] {RIGHT});
            assertEquals(2, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            // the saved progress is there at the next start
            assertEquals(2, new SaveData().level);
            assertEquals(3, new SaveData().unlocked);
            assertEquals(90, new GameCanvas().timeLimit);
            Emulator.place(game, 11, 2);
            Emulator.hold(game, 10, new int[] {RIGHT});
            assertEquals(0, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            assertEquals("\u5236\u4f5c\u7fa4", ((Form)Main.getInstance().currentScreen).getTitle());
        }
        Emulator.command("\u8fd4\u56de");
        assertSame(game, Main.getInstance().currentScreen);
    }

    @Test
    public void timeCountsDownWhilePlayingAndRestartsTheLevelAtZero() {
        synchronized (game) {
            start(0, 1, 9, 12);
            game.timeLeft = 2;
            Emulator.ticks(game, 20);
            assertEquals(1, game.timeLeft);
            assertEquals(9 * 16, game.player.x);
            // not while paused
            Settings.paused = true;
            Emulator.ticks(game, 40);
            Settings.paused = false;
            assertEquals(1, game.timeLeft);
            Emulator.ticks(game, 20);
            assertEquals(60, game.timeLeft);
            assertEquals(16, game.player.x);
        }
    }

    @Test
    public void unlockedNeverGoesDown() {
        synchronized (game) {
            start(0, 3, 3, 8);
            Emulator.hold(game, 20, new int[] {LEFT});
            assertEquals(1, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            assertEquals(3, new SaveData().unlocked);
        }
    }
}
