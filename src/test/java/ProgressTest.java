/*
 * Tests drive the shared game through death, the level exit, the time limit and a failing record
 * store, checking both the live save data and what a freshly built SaveData or GameCanvas reads
 * back. Each test holds the game's monitor for its steps, so no other code synchronized on the
 * game runs between them. Positions are in pixels at 16 per cell, so a cell column c is x = c *
 * 16.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Death, the exit with the saved progress, the time limit; then their rules. */
public class ProgressTest extends Emulator {

    /** Starts a level as saved, with unlocked levels, and puts the player at a cell. */
    static void start(final int level, final int unlocked, final int col, final int row) {
        game.saveData.level = level;
        game.saveData.unlocked = unlocked;
        // The progress is persisted before the level starts, so the level and unlocked count come
        // from the store as a real start would see them.
        game.saveData.save();
        start(level, col, row);
    }

    @Test
    public void hazardOrFireSendsThePlayerBackToTheStartAndTheTimeStays() {
        synchronized (game) {
            start(0, 1, 6, 12);
            // A non-default time makes it visible that dying leaves the clock alone.
            game.timeLeft = 30;
            hold(9, RIGHT);
            // x 16 is column 1, the start cell, not a cell reached by walking right from column 6.
            assertEquals(16, game.player.x);
            assertEquals(12 * 16, game.player.y);
            assertFalse(Actor.touchedHazard);
            assertEquals(30, game.timeLeft);
            // running into the fire: the level as its data gives it, the key back in place
            start(1, 1, 4, 12);
            hold(1, FIRE);
            assertEquals(1, game.itemCount((byte) 2));
            hold(17, RIGHT);
            assertEquals(16, game.player.x);
            assertEquals(-1, game.player.lastHitType);
            assertEquals(0, game.itemCount((byte) 2));
            assertEquals(12, game.scene.actors.size());
        }
    }

    @Test
    public void exitSavesAndStartsTheNextLevelAndTheLastShowsTheCredits() throws Exception {
        synchronized (game) {
            start(0, 1, 3, 8);
            game.timeLeft = 5;
            hold(13, LEFT);
            assertEquals(1, game.saveData.level);
            assertEquals(1, game.saveData.unlocked);
            // A new level gets a fresh limit, here 180, whatever was left on the old one.
            assertEquals(180, game.timeLeft);
            assertEquals(12, game.scene.actors.size());
            // finishing the second opens two more (SaveData.unlockUpTo)
            place(11, 3);
            hold(10, RIGHT);
            assertEquals(2, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            // the saved progress is there at the next start
            assertEquals(2, new SaveData().level);
            assertEquals(3, new SaveData().unlocked);
            assertEquals(90, new GameCanvas().timeLimit);
            place(11, 2);
            hold(10, RIGHT);
            assertEquals(0, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            assertEquals("\u5236\u4f5c\u7fa4", ((Form)Main.getInstance().currentScreen).getTitle());
        }
        // Leaving the credits form brings back the game canvas.
        command("\u8fd4\u56de");
        assertSame(game, Main.getInstance().currentScreen);
    }

    @Test
    public void timeCountsDownWhilePlayingAndRestartsTheLevelAtZero() {
        synchronized (game) {
            start(0, 1, 9, 12);
            game.timeLeft = 2;
            // Twenty ticks take one unit off the clock: 2 becomes 1 and the player stays put.
            ticks(20);
            assertEquals(1, game.timeLeft);
            assertEquals(9 * 16, game.player.x);
            // not while paused
            Settings.paused = true;
            ticks(40);
            Settings.paused = false;
            assertEquals(1, game.timeLeft);
            // The next twenty ticks reach zero, which restarts level 0 with its limit of 60 and
            // puts the player back at x 16.
            ticks(20);
            assertEquals(60, game.timeLeft);
            assertEquals(16, game.player.x);
        }
    }

    @Test
    public void unlockedNeverGoesDown() {
        synchronized (game) {
            // Starting with 3 unlocked, finishing level 0 would offer 1, yet the count keeps the
            // larger 3.
            start(0, 3, 3, 8);
            hold(20, LEFT);
            assertEquals(1, game.saveData.level);
            assertEquals(3, game.saveData.unlocked);
            assertEquals(3, new SaveData().unlocked);
        }
    }

    @Test
    public void aRecordStoreThatCannotOpenStartsFromTheFirstLevel() {
        final Common emulator = (Common)MIDletBridge.getMicroEmulator();
        final RecordStoreManager memory = emulator.getRecordStoreManager();
        // Every call on this proxy store throws RecordStoreFullException, so opening, reading and
        // writing all fail.
        emulator.setRecordStoreManager((RecordStoreManager)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RecordStoreManager.class}, new InvocationHandler() {
                    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Exception {
                        throw new RecordStoreFullException();
                    }
                }));
        try {
            final GameCanvas canvas = new GameCanvas();
            assertEquals(0, canvas.saveData.level);
            assertEquals(1, canvas.saveData.unlocked);
            // The test fails if a store failure escapes from unlockUpTo.
            canvas.saveData.unlockUpTo(2);
        } finally {
            // The working store is put back even when an assertion fails, so later tests still
            // save normally.
            emulator.setRecordStoreManager(memory);
        }
    }
}
