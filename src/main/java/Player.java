/*
 * Specializes Actor for the player, type -1, with a seven-row animation table, gravity that stops
 * on ladders, and an overlay drawn after the sprite. Actor.interact sets effect to one of the
 * EFFECT_ sprite indices. draw then shows a two-frame effect sprite on the side the player faces
 * and a health bar over the neighbour there. The static lastInteractTime is shared with
 * Actor.interact for its 500 ms checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends Actor {

    /**
     * -1 means no effect; other values are base sprite indices, and draw adds 0 or 1 to them to
     * animate.
     */
    public int effect = -1;
    public static long lastInteractTime = 0L;
    public final static int EFFECT_PUSHLEAF = 28;
    public final static int EFFECT_WHEEZE = 26;
    public final static int EFFECT_WHACK = 24;
    public final static int EFFECT_SWING = 22;

    public Player(TileLayer t, GameCanvas g, Image i) {
        super(g, i, -1);

        // Seven rows replace the base three. States 1, 2 and 5 are read by interact and draw as
        // right, left and down.
        frameTable = new int[7][];
        frameTable[0] = new int[]{ 0, 1, 2 };
        frameTable[1] = new int[]{ 3, 4, 5, 4 };
        frameTable[2] = new int[]{ 6, 7, 8, 7 };
        frameTable[3] = new int[]{ 9 };
        frameTable[4] = new int[]{ 10 };
        frameTable[5] = new int[]{ 1 };
        frameTable[6] = new int[]{ 11, 12 };

        color = 0xffffff;
        type = -1;
    }

    public void draw(Graphics g) {
        super.draw(g);
        int checkDir = Actor.UP;
        Actor neighbor;
        int tx = 0;
        int ty = 0;
        switch (effect) {
            case EFFECT_WHEEZE:
            case EFFECT_WHACK:
            case EFFECT_PUSHLEAF:
            case EFFECT_SWING:
                // In other states, tx and ty stay 0 and checkDir stays UP.
                if (state == 1) {
                    tx = x + width;
                    ty = y;
                    checkDir = Actor.RIGHT;
                } else if (state == 2) {
                    tx = x - width;
                    ty = y;
                    checkDir = Actor.LEFT;
                } else if (state == 5) {
                    tx = x;
                    ty = y + height;
                    checkDir = Actor.DOWN;
                }

                // The frame alternates between effect and effect + 1 every 5 frameCounter ticks.
                GameCanvas.drawSprite(
                   g, GameCanvas.sprites, 16, 16,
                   effect + ((GameCanvas.frameCounter / 5) % 2),
                   tx - game.tileLayer.offsetX,
                   (ty + 28) - game.tileLayer.offsetY,
                   2);

                // Show the health of the actor being worked on
                if ((neighbor = findNeighbor(checkDir)) != null) {
                    drawHealthBar(g, neighbor);
                }
                break;
        }
    }

    public boolean isOnLadder() {
        // True when the tile to the right (pad 8) or the tile under the horizontal centre at foot
        // level has flag 0x40. Example: x=40 gives column 3 for both probes, since (40+16-8)/16
        // and (40+8)/16 are both 3.
        return (
            (game.tileLayer.flags[adjacentTile(Actor.RIGHT, 8)] & 0x40) == 64 || 
            (game.tileLayer.flags[game.tileLayer.tileAt((x + 8) / 16, (y + height) / 16)] & 0x40) == 64
        );
    }

    public void drawHealthBar(Graphics g, Actor actor) {
        g.setColor(0xffffff);
        g.fillRect(actor.x - 1 - game.tileLayer.offsetX, actor.y - 10 - 1 + 28 - game.tileLayer.offsetY, actor.width + 1, 6);
        g.setColor(0);
        g.drawRect(actor.x - 1 - game.tileLayer.offsetX, actor.y - 10 - 1 + 28 - game.tileLayer.offsetY, actor.width + 1, 6);
        g.setColor(0xff0000);
        // The red fill is health scaled to width against 50, so 25 health on a 16-wide actor fills
        // 8 px.
        g.fillRect(actor.x - game.tileLayer.offsetX, (actor.y - 10) + 28 - game.tileLayer.offsetY, (actor.health * actor.width) / 50, 5);
    }

    public void applyGravity() {
        // A ladder holds the player, so it does not fall while on one.
        if (isOnLadder()) {
            airborne = false;
        } else {
            super.applyGravity();
        }
    }

    public void snapToGrid() {
        // Rounds x to the nearest multiple of 16, with halves going up: 23 becomes 16 and 24
        // becomes 32.
        x = ((x + 8) / 16) * 16;
    }
}
