/*
 * Checks item and actor rules on level 1 through the game's own key handling. start places the
 * player, hold and ticks advance play, and actorAt finds actors by type and cell. pixel paints the
 * canvas into an image to check the strip and a health bar by colour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** On the second level: push, pick up, use a tool, bait, platform; then their rules. */
public class ItemsTest extends Emulator {

    /**
     * Matches only an actor exactly on the cell's top-left pixel, so an actor that has moved is
     * not found, and null means none matched.
     */
    static Actor actorAt(final int type, final int col, final int row) {
        for (int i = 0; i < game.scene.actors.size(); ++i) {
            final Actor actor = (Actor)game.scene.actors.elementAt(i);
            if (actor.type == type && actor.x == col * 16 && actor.y == row * 16) {
                return actor;
            }
        }
        return null;
    }

    /** The colour of a pixel of the game screen as paint draws it. */
    static int pixel(final int x, final int y) {
        final Image image = Image.createImage(176, 176);
        game.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so only the RGB colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pushedBoxFallsOntoThePitGuardAndRemovesIt() {
        synchronized (game) {
            start(1, 8, 7);
            final Actor box = actorAt(3, 7, 7);
            final Actor pitGuard = actorAt(10, 5, 8);
            hold(5, LEFT);
            // 5 ticks at the walking speed of 2 px push the box 10 px.
            assertEquals(7 * 16 - 10, box.x);
            hold(30, LEFT);
            assertFalse(game.scene.actors.contains(pitGuard));
            // The box has dropped one row into column 5, where the pit guard stood.
            assertEquals(5 * 16, box.x);
            assertEquals(8 * 16, box.y);
        }
    }

    @Test
    public void pickedUpKeyIsCountedAndShownInTheStrip() {
        synchronized (game) {
            start(1, 4, 12);
            final Actor key = actorAt(2, 5, 12);
            // x = 50 lies in the first item slot, which starts at 44, and is still black before
            // the pickup.
            assertEquals(0, pixel(50, 12));
            hold(1, FIRE);
            assertFalse(game.scene.actors.contains(key));
            assertEquals(1, game.itemCount((byte) 2));
            assertEquals(0xf0c828, pixel(50, 12));
        }
    }

    @Test
    public void keyPutsOutTheFireAndIsSpent() {
        synchronized (game) {
            start(1, 4, 12);
            final Actor fire = actorAt(1, 7, 12);
            hold(1, FIRE);
            // one step closer would touch the fire
            hold(8, RIGHT);
            // Stopped at column 6, beside the fire in column 7.
            assertEquals(6 * 16, game.player.x);
            // 51 uses: the effect and the health bar show until it goes
            game.keyPressed(FIRE);
            ticks(25);
            assertEquals(Player.EFFECT_WHEEZE, game.player.effect);
            // The fire's cell is converted to screen coordinates: world position less the view
            // offset, 10 px up, 28 px down for the strip, then 1 px inside.
            assertEquals(0xff0000, pixel(7 * 16 - game.tileLayer.offsetX + 1, 12 * 16 - 10 + 28 - game.tileLayer.offsetY + 1));
            ticks(25);
            assertEquals(0, fire.health);
            // The key is still held at zero health and is spent only when the fire is removed on
            // the next tick.
            assertEquals(1, game.itemCount((byte) 2));
            game.tick();
            game.keyReleased(FIRE);
            assertEquals(-1, game.player.effect);
            assertFalse(game.scene.actors.contains(fire));
            assertEquals(0, game.itemCount((byte) 2));
        }
    }

    @Test
    public void baitIsTakenThenPlacedAndTheGuardWalksToIt() {
        synchronized (game) {
            start(1, 2, 11);
            final Actor guard = actorAt(9, 10, 12);
            hold(1, FIRE);
            assertEquals(1, game.itemCount((byte) 8));
            assertEquals(10 * 16, guard.x);
            // placed where the player stands, on the guard's floor
            place(1, 12);
            Player.lastInteractTime = 0L;
            hold(1, FIRE);
            assertEquals(0, game.itemCount((byte) 8));
            assertNotNull(actorAt(8, 1, 12));
            place(2, 11);
            ticks(20);
            // The guard walks 1 px a tick, so 20 ticks move it 20 px left.
            assertEquals(10 * 16 - 20, guard.x);
            ticks(200);
            // It ends in column 1, the cell where the bait was placed.
            assertEquals(16, guard.x);
        }
    }

    @Test
    public void platformPatrolsItsLengthAndCarriesThePlayer() {
        synchronized (game) {
            start(1, 7, 3);
            final Actor platform = actorAt(11, 7, 4);
            ticks(20);
            // The platform moves 1 px a tick and the player standing on it moves the same.
            assertEquals(7 * 16 + 20, platform.x);
            assertEquals(platform.x, game.player.x);
            ticks(20);
            // By then it has turned: the expected x is its far end, two cells and one pixel out,
            // less 6 px on the way back.
            assertEquals(7 * 16 + 2 * 16 + 1 - 6, platform.x);
            assertEquals(platform.x, game.player.x);
            assertEquals(3 * 16, game.player.y);
            ticks(27);
            assertEquals(7 * 16, platform.x);
        }
    }

    @Test
    public void toolsWorkOnlyWithTheirItemAndSpendItOnlyWhenTheTargetGoes() {
        synchronized (game) {
            // the door without the silver key: nothing happens
            start(1, 11, 7);
            final Actor door = actorAt(5, 10, 7);
            // The door blocks the walk and, without the item, FIRE does nothing to it.
            hold(20, FIRE, LEFT);
            assertEquals(50, door.health);
            assertEquals(-1, game.player.effect);
            assertEquals(11 * 16, game.player.x);
            // with it: 5 a use, spent on the eleventh
            game.addItem((byte) 4);
            // Ten uses at 5 each take 50 health to 0, and the key stays until the eleventh use
            // removes the door.
            hold(10, FIRE);
            assertEquals(0, door.health);
            assertEquals(1, game.itemCount((byte) 4));
            hold(1, FIRE);
            assertFalse(game.scene.actors.contains(door));
            assertEquals(0, game.itemCount((byte) 4));
        }
    }

    @Test
    public void baitIsNotPlacedTwiceWithin500Ms() {
        synchronized (game) {
            start(1, 1, 12);
            game.addItem((byte) 8);
            game.addItem((byte) 8);
            hold(1, FIRE);
            assertEquals(1, game.itemCount((byte) 8));
            place(3, 12);
            hold(1, FIRE);
            assertEquals(1, game.itemCount((byte) 8));
            // Resetting the static time makes the next FIRE count as long after the last one.
            Player.lastInteractTime = 0L;
            hold(1, FIRE);
            assertEquals(0, game.itemCount((byte) 8));
        }
    }

    @Test
    public void actorsStopWalkersAndBoxesButBaitDoesNot() {
        synchronized (game) {
            // a box pushed into the door stops beside it
            start(1, 6, 7);
            final Actor box = actorAt(3, 7, 7);
            hold(30, RIGHT);
            // The box stops in column 9 beside the door in column 10, and the player stops behind
            // it in column 8.
            assertEquals(9 * 16, box.x);
            assertEquals(8 * 16, game.player.x);
            // the player walks through the bait, not through the key
            start(1, 2, 11);
            hold(20, RIGHT);
            assertEquals(4 * 16, game.player.x);
        }
    }
}
