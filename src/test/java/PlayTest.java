/*
 * Checks movement and level data on level 0 by feeding keys to the canvas and counting ticks,
 * comparing positions with multiples of the 16 px cell. Walking and running, the view's clamped
 * offsets, the jump height, ladder climbing, the tile flags seen by move and isOnLadder, and the
 * parse of every level are each traced to exact pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On the first level: start, walk, jump, climb; then the tile rules and the level data. */
public class PlayTest extends Emulator {

    @Test
    public void startShowsTheSplashThenTheSavedLevel() {
        assertTrue(splashShown);
        assertSame(game, Main.getInstance().currentScreen);
        assertTrue(game.isPlaying());
        assertEquals(0, game.saveData.level);
    }

    @Test
    public void walksUntilAWallAndRunsAfterADoubleTap() {
        synchronized (game) {
            game.loadLevel(0);
            // 2 px a tick, until the step at column 4 stops it
            game.keyPressed(RIGHT);
            ticks(5);
            // 5 ticks at 2 px give 10 px.
            assertEquals(16 + 10, game.player.x);
            assertEquals(1, game.player.state);
            ticks(20);
            game.keyReleased(RIGHT);
            // The 16 px player stops in column 3, touching the step in column 4.
            assertEquals(3 * 16, game.player.x);
            // KEY_NUM4 goes through action's switch to LEFT, so this is not a repeat of RIGHT.
            hold(5, Canvas.KEY_NUM4);
            assertEquals(3 * 16 - 10, game.player.x);
            assertFalse(game.player.facingRight);
            // left again quickly: running, 4 px a tick; right twice quickly: walking again
            hold(5, LEFT);
            // The second quick LEFT switches to running: 5 ticks at 4 px give 20 px.
            assertEquals(3 * 16 - 10 - 20, game.player.x);
            hold(1, Canvas.KEY_NUM6);
            hold(1, RIGHT);
            // The first right tap follows a LEFT and does not toggle, so it still runs 4 px. The
            // quick second one switches back to walking for 2 px.
            assertEquals(3 * 16 - 10 - 20 + 4 + 2, game.player.x);
            // the view follows, inside the map
            assertEquals(0, game.tileLayer.offsetX);
            // The player is low on the map, so the view is clamped to the bottom at 224 - 148.
            assertEquals(14 * 16 - 148, game.tileLayer.offsetY);
            place(10, 12);
            ticks(10);
            // At column 10 the view is clamped to the right edge, 224 - 176 = 48.
            assertEquals(14 * 16 - 176, game.tileLayer.offsetX);
        }
    }

    @Test
    public void jumpsAboutATileHighAndOntoTheStep() {
        synchronized (game) {
            game.loadLevel(0);
            place(9, 12);
            int top = game.player.y;
            hold(1, UP);
            for (int i = 0; i < 12; ++i) {
                game.tick();
                top = Math.min(top, game.player.y);
            }
            // The highest point is 20 px above the floor, and the player lands back on it.
            assertEquals(20, 12 * 16 - top);
            assertEquals(12 * 16, game.player.y);
            // carried sideways by pushX, it lands on the step
            place(3, 12);
            hold(1, Canvas.KEY_NUM2);
            ticks(12);
            assertEquals(11 * 16, game.player.y);
            // The jump carried the player 2 px sideways and onto the step a row up.
            assertEquals(3 * 16 + 2, game.player.x);
        }
    }

    @Test
    public void climbsTheLadderAndHoldsOn() {
        synchronized (game) {
            game.loadLevel(0);
            place(11, 12);
            game.player.x += 5;
            hold(10, UP);
            assertEquals(11 * 16, game.player.x);
            // Climbing snapped x back to the column and rose 2 px a tick for 10 ticks.
            assertEquals(12 * 16 - 20, game.player.y);
            assertEquals(6, game.player.state);
            // let go halfway: it does not fall
            ticks(10);
            assertEquals(12 * 16 - 20, game.player.y);
            // it stops on top, on the upper floor
            hold(40, Canvas.KEY_NUM2);
            // Row 8 is the top of the ladder, where the climb stops on the upper floor.
            assertEquals(8 * 16, game.player.y);
            hold(10, LEFT);
            assertEquals(8 * 16, game.player.y);
            // 10 ticks of walking at 2 px move 20 px left.
            assertEquals(11 * 16 - 20, game.player.x);
            hold(10, RIGHT);
            hold(40, Canvas.KEY_NUM8);
            assertEquals(12 * 16, game.player.y);
        }
    }

    @Test
    public void tileFlagsLetTheMoveThroughOrStopIt() {
        synchronized (game) {
            game.loadLevel(0);
            final Player player = game.player;
            // empty to the right, the wall of column 0 to the left, floor below
            place(1, 12);
            // move returns false when the step is free and true when it is blocked.
            assertFalse(player.move(1, Actor.RIGHT));
            place(1, 12);
            assertTrue(player.move(1, Actor.LEFT));
            assertTrue(player.move(1, Actor.DOWN));
            assertEquals(12 * 16, player.y);
            // a ladder tile can be entered from above; it is a ladder only in its column
            place(11, 8);
            // Moving down into the ladder tile from above is not blocked.
            assertFalse(player.move(1, Actor.DOWN));
            assertTrue(player.isOnLadder());
            place(9, 8);
            assertFalse(player.isOnLadder());
            // standing on the hazard tile is noticed
            Actor.touchedHazard = false;
            place(7, 12);
            // Stepping down onto the hazard tile sets the static flag, which is cleared again so
            // no later tick reloads the level.
            player.move(1, Actor.DOWN);
            assertTrue(Actor.touchedHazard);
            Actor.touchedHazard = false;
        }
    }

    @Test
    public void everyLevelLoadsWholeWithItsActors() {
        synchronized (game) {
            game.loadLevel(0);
            // The data holds 3 levels.
            assertEquals(3, game.levelCount);
            for (int level = 0; level < game.levelCount; ++level) {
                game.loadLevel(level);
                assertTrue(game.timeLimit > 0);
                for (int i = 0; i < 14 * 14; ++i) {
                    // No tile character fell outside TILE_CHARS.
                    assertTrue(game.tileLayer.tiles[i] >= 0);
                }
                // the player starts in an empty cell, standing on something, last in the scene
                assertEquals(0, game.tileLayer.tileAt(game.player.x / 16, game.player.y / 16));
                // A blocked step down means the player starts standing.
                assertTrue(game.player.move(1, Actor.DOWN));
                assertSame(game.player, game.scene.actors.lastElement());
                for (int i = 0; i < game.scene.actors.size(); ++i) {
                    final Actor actor = (Actor)game.scene.actors.elementAt(i);
                    // Only type -1 may lack frames; every other actor's type needs a frames line.
                    assertTrue(actor.type == -1 || game.scene.actorFrames[actor.type].length > 0);
                }
            }
            game.loadLevel(1);
            assertEquals(12, game.scene.actors.size());
            // Actors keep file order, so index 10 is the platform and the player is 11.
            final Actor platform = (Actor)game.scene.actors.elementAt(10);
            assertEquals(11, platform.type);
            assertEquals(7 * 16, platform.patrolStart);
            // Bit 0x20 is set in the flag at the index of the platform's first frame.
            assertEquals(32, game.tileLayer.flags[game.scene.actorFrames[11][0]] & 0x20);
        }
    }
}
