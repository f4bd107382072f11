import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 4 on the first level: start, walk, jump, climb; then the tile rules and the level data. */
public class PlayTest {

    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;

    static Main main;
    static boolean splashFirst;
    static int startX;
    static int startY;

    @BeforeClass
    public static void startGame() throws Exception {
        main = Emulator.start();
        splashFirst = main.currentScreen instanceof SplashCanvas;
        Emulator.display().keyPressed(Canvas.KEY_NUM1);
        Emulator.waitFor(GameCanvas.class);
        startX = main.gameScreen.player.x;
        startY = main.gameScreen.player.y;
    }

    @Test
    public void startShowsTheSplashThenTheSavedLevel() {
        assertTrue(splashFirst);
        assertSame(main.gameScreen, main.currentScreen);
        assertTrue(main.gameScreen.isPlaying());
        assertEquals(0, main.gameScreen.saveData.level);
        assertEquals(1 * 16, startX);
        assertEquals(12 * 16, startY);
    }

    @Test
    public void walksUntilAWallAndRunsAfterADoubleTap() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            // 2 px a tick, until the step at column 4 stops it
            game.keyPressed(RIGHT);
            Emulator.ticks(game, 5);
            assertEquals(16 + 10, game.player.x);
            assertEquals(1, game.player.state);
            Emulator.ticks(game, 20);
            game.keyReleased(RIGHT);
            assertEquals(3 * 16, game.player.x);
            Emulator.hold(game, 5, new int[] {Canvas.KEY_NUM4});
            assertEquals(3 * 16 - 10, game.player.x);
            assertFalse(game.player.facingRight);
            // left again quickly: running, 4 px a tick; right twice quickly: walking again
            Emulator.hold(game, 5, new int[] {LEFT});
            assertEquals(3 * 16 - 10 - 20, game.player.x);
            Emulator.hold(game, 1, new int[] {Canvas.KEY_NUM6});
            Emulator.hold(game, 1, new int[] {RIGHT});
            assertEquals(3 * 16 - 10 - 20 + 4 + 2, game.player.x);
            Emulator.ticks(game, 10);
        }
    }

    @Test
    public void viewFollowsThePlayerInsideTheMap() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            assertEquals(0, game.tileLayer.offsetX);
            assertEquals(14 * 16 - 148, game.tileLayer.offsetY);
            Emulator.place(game, 10, 12);
            Emulator.ticks(game, 1);
            assertEquals(14 * 16 - 176, game.tileLayer.offsetX);
        }
    }

    @Test
    public void jumpsAboutATileHighAndOntoTheStep() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            Emulator.place(game, 9, 12);
            int top = game.player.y;
            Emulator.hold(game, 1, new int[] {UP});
            for (int i = 0; i < 12; ++i) {
                game.tick();
                top = Math.min(top, game.player.y);
            }
            assertEquals(20, 12 * 16 - top);
            assertEquals(12 * 16, game.player.y);
            // carried sideways by pushX, it lands on the step
            Emulator.place(game, 3, 12);
            Emulator.hold(game, 1, new int[] {Canvas.KEY_NUM2});
            Emulator.ticks(game, 12);
            assertEquals(11 * 16, game.player.y);
            assertEquals(3 * 16 + 2, game.player.x);
        }
    }

    @Test
    public void climbsTheLadderAndHoldsOn() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            Emulator.place(game, 11, 12);
            game.player.x += 5;
            Emulator.hold(game, 10, new int[] {UP});
            assertEquals(11 * 16, game.player.x);
            assertEquals(12 * 16 - 20, game.player.y);
            assertEquals(6, game.player.state);
            // let go halfway: it does not fall
            Emulator.ticks(game, 10);
            assertEquals(12 * 16 - 20, game.player.y);
            // it stops on top, on the upper floor
            Emulator.hold(game, 40, new int[] {Canvas.KEY_NUM2});
            assertEquals(8 * 16, game.player.y);
            Emulator.hold(game, 10, new int[] {LEFT});
            assertEquals(8 * 16, game.player.y);
            assertEquals(11 * 16 - 20, game.player.x);
            Emulator.hold(game, 10, new int[] {RIGHT});
            Emulator.hold(game, 40, new int[] {Canvas.KEY_NUM8});
            assertEquals(12 * 16, game.player.y);
        }
    }

    @Test
    public void tileFlagsLetTheMoveThroughOrStopIt() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            final Player player = game.player;
            // empty to the right, the wall of column 0 to the left, floor below
            Emulator.place(game, 1, 12);
            assertFalse(player.move(1, Actor.RIGHT));
            Emulator.place(game, 1, 12);
            assertTrue(player.move(1, Actor.LEFT));
            assertTrue(player.move(1, Actor.DOWN));
            assertEquals(12 * 16, player.y);
            // a ladder tile can be entered from above; it is a ladder only in its column
            Emulator.place(game, 11, 8);
            assertFalse(player.move(1, Actor.DOWN));
            assertTrue(player.isOnLadder());
            Emulator.place(game, 9, 8);
            assertFalse(player.isOnLadder());
            // standing on the hazard tile is noticed
            Actor.touchedHazard = false;
            Emulator.place(game, 7, 12);
            player.move(1, Actor.DOWN);
            assertTrue(Actor.touchedHazard);
            Actor.touchedHazard = false;
        }
    }

    @Test
    public void everyLevelLoadsWholeWithItsActors() {
        final GameCanvas game = main.gameScreen;
        synchronized (game) {
            game.loadLevel(0);
            assertEquals(3, game.levelCount);
            for (int level = 0; level < game.levelCount; ++level) {
                game.loadLevel(level);
                assertTrue(game.timeLimit > 0);
                for (int i = 0; i < 14 * 14; ++i) {
                    assertTrue(game.tileLayer.tiles[i] >= 0);
                }
                // the player starts in an empty cell, standing on something, last in the scene
                assertEquals(0, game.tileLayer.tileAt(game.player.x / 16, game.player.y / 16));
                assertTrue(game.player.move(1, Actor.DOWN));
                assertSame(game.player, game.scene.items.lastElement());
                for (int i = 0; i < game.scene.items.size(); ++i) {
                    final Actor actor = (Actor)game.scene.items.elementAt(i);
                    assertTrue(actor.type == -1 || game.scene.tileGrid[actor.type].length > 0);
                }
            }
            game.loadLevel(1);
            assertEquals(12, game.scene.items.size());
            final Actor platform = (Actor)game.scene.items.elementAt(10);
            assertEquals(11, platform.type);
            assertEquals(7 * 16, platform.patrolStart);
            assertEquals(32, game.tileLayer.flags[game.scene.tileGrid[11][0]] & 0x20);
        }
    }
}
