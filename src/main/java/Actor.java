/*
 * Moves, collides, animates and draws game objects against the scene's tile layer and the scene's
 * actor list. Movement goes one step at a time through move, which translates first, then asks
 * hitsTile and touchesActor and undoes the step when either reports a block; applyGravity repeats
 * downward moves until one is blocked. Which tiles block comes from per-tile flag bits in
 * tileLayer.flags, and a probed tile whose low byte is 5 sets the static touchedHazard flag,
 * shared by all actors. interact, think and pushOthers act on neighbours taken from
 * game.scene.actors, and draw maps world pixels to the screen using the layer offsets and a 28 px
 * vertical shift.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving object in pixel coordinates on a grid of 16 px tiles. Type -1 is the player; other
 * types also index scene.actorFrames for their animation.
 */
public class Actor {
    /**
     * Direction codes share a value range with actor types, so LEFT and KEY are both 2, and DOWN
     * and GOLDKEY are both 6; callers must know which meaning a given int carries.
     */
    final static int LEFT = 2;
    final static int RIGHT = 5;
    final static int DOWN = 6;
    final static int UP = 1;
    final static int SILVERKEY = 4;
    final static int KEY = 2;
    final static int GOLDKEY = 6;
    final static int GUARD = 9;
    /**
     * Top-left corner in world pixels; draw subtracts the tile layer offsets and adds 28 to y to
     * get screen coordinates.
     */
    public int x = 0;
    public int y = 0;
    public int width = 16;
    public int height = 16;

    public int type;
    public boolean facingRight = true;
    public boolean airborne = false;
    /**
     * Only touchesActor writes this, and only on game.player, when the player overlaps an actor of
     * type 1, GUARD or 10; it starts at -1.
     */
    public int lastHitType = -1;
    /**
     * hitsTile sets this to true and never resets it, and the shown code never clears it either.
     */
    public static boolean touchedHazard = false;
    public GameCanvas game;
    /**
     * Index into frameTable[state]; advanceFrame wraps it and setState resets it to 0.
     */
    public int frame = 0;
    /**
     * Selects the row of frameTable; interact reads 5, 2 and 1 as facing down, left and right.
     */
    public int state = 0;
    public int[][] frameTable; // This gets changed depending on what state we are in
    public int color = 0x00ff00;
    public Image image;

    /**
     * interact subtracts from this and removes the actor once it drops below 0;
     * Player.drawHealthBar draws it as a fraction of 50.
     */
    public int health = 50;
    /**
     * jump stores an impulse here, and applyGravity clears pushY when the actor lands.
     */
    public int pushX = 0;
    public int pushY = 0;

    /**
     * Left x bound of a type 11 patrol; patrolLength is the span counted in 16 px tiles.
     */
    public int patrolStart;
    public int patrolLength = 3;

    public Actor(GameCanvas g, Image img, int type) {
        this.type = type;
        game = g;
        image = img;
        frameTable = new int[][] {
                { 0, 1, 2 },
                { 3, 4, 5 },
                { 6, 7, 8 },
        };
        // state starts at 0, so setState(1) counts as a real change and also resets frame to 0.
        setState(1);
    }

    /**
     * Falls at most stepLimit * 2 one-pixel steps per call, which is 4 with the default Settings.
     * It stops as soon as move reports a block below. If every step succeeds, airborne stays true.
     */
    public void applyGravity() {
        // The type check comes first, so the player never indexes actorFrames with -1. Other actors
        // whose first actorFrames entry has flag 0x20 do not fall.
        if ((type == -1) ||
            (game.tileLayer.flags[game.scene.actorFrames[type][0]] & 0x20) != 32) {

            // Set before the loop so that an actor that does not land during this call stays
            // marked as airborne.
            airborne = true;
            for (int j = 0; j < Settings.stepLimit * 2; j++) {
                if (move(1, DOWN)) {
                    airborne = false;
                    pushY = 0;
                    break;
                }
            }
        }
    }

    public void jump() {
        // Works only from the ground. It stores an impulse of 8 px in the facing direction and 16
        // px upward; nothing here moves the actor.
        if (!airborne) {
            airborne = true;
            pushX = 8 * (facingRight ? 1 : -1);
            pushY = -16;
        }
    }

    /**
     * Tries one step of step pixels in dir and returns true when blocked, with the position
     * already restored; false means the step was kept. Tiles are checked before actors. An
     * unlisted dir does nothing and returns false.
     */
    public boolean move(int step, int dir) {
        boolean finished = false;
        switch (dir) {
            case UP:
                translate(0, -step);
                if (hitsTile(game.tileLayer, UP)) {
                    translate(0, +step);
                    finished = true;
                } else if (touchesActor()) {
                    translate(0, +step);
                    finished = true;
                }
                break;
            case LEFT:
                translate(-step, 0);
                if (hitsTile(game.tileLayer, LEFT)) {
                    translate(+step, 0);
                    finished = true;
                } else if (touchesActor()) {
                    translate(+step, 0);
                    finished = true;
                }
                break;
            case RIGHT:
                translate(step, 0);
                if (hitsTile(game.tileLayer, RIGHT)) {
                    translate(-step, 0);
                    finished = true;
                } else if (touchesActor()) {
                    translate(-step, 0);
                    finished = true;
                }
                break;
            case DOWN:
                translate(0, step);
                if (hitsTile(game.tileLayer, DOWN)) {
                    translate(0, -step);
                    // off the grid row while over non-empty tiles: keep the step and don't stop
                    if ((y % 16) != 0 && (bottomRightTile() != 0 || bottomLeftTile() != 0)) {
                        translate(0, + step);
                    } else {
                        // On a row boundary the block ends the fall. Example with step 1: at y=31
                        // the probe hits, the undo leaves y=31, which is off the row, so the step
                        // is redone to y=32. The next call undoes back to 32 and finishes, so the
                        // actor settles exactly on the row.
                        finished = true;
                    }
                } else if (touchesActor()) {
                    translate(0, -step);
                    finished = true;
                }
                break;
            default:
                break;
        }
        return finished;
    }

    public void translate(int xStep, int yStep) {
        x += xStep;
        y += yStep;
    }

    /**
     * Check overlap with an actor and this actor
     * If true then we have a collision
     */
    public boolean touchesActor() {
        // Linear scan that skips this actor and every type 8 actor, so type 8 never blocks
        // movement. It returns true at the first overlap found in list order.
        boolean collision = false;
        Actor other;
        for (int j = 0; j < game.scene.actors.size(); j++) {
            other = (Actor)game.scene.actors.elementAt(j);
            if (other == this) continue;
            if (other.type == 8) continue;
            if (overlaps(x, y, width, height, other.x, other.y, other.width, other.height)) {
                collision = true;
                // When the player overlaps type 1, GUARD or 10, that type is recorded. The loop
                // stops at the first overlap.
                if (type == -1 && (other.type == 1 ||
                                   other.type == GUARD ||
                                   other.type == 10)) {
                    game.player.lastHitType = other.type;
                }
                break;
            } else {
                collision = false;
            }
        }
        return collision;
    }

    private boolean overlaps(
        int x0, int y0, int w0, int h0,
        int x1, int y1, int w1, int h1) {

        // Strict intersection, so boxes that only share an edge do not overlap. Example: 16-wide
        // boxes at x 0 and x 16 give 0+16 <= 16, so the result is false.
        return (  y0 + h0 <= y1 ||
                  y0 >= y1 + h1 ||
                  x0 + w0 <= x1 ||
                  x0 >= x1 + w1) ? false : true;
    }

    /**
     * Collision detection where this actor moves against the current
     * scene's tile layer (or a provided layer).
     */
    public boolean hitsTile(TileLayer tiles, int direction) {
        // Starts true, so a direction other than the four listed returns true, which counts as
        // blocked.
        boolean hit = true;
        int tile1, tile2;
        int row1, row2, col1, col2;
        // A null layer falls back to the game's current tile layer.
        if (tiles == null) {
           tiles = game.tileLayer;
        }
        switch (direction) {
            case LEFT:
                // Probes column x/16 at the top row and at the row of y+height. Example: y=32 with
                // height 16 gives rows 2 and 3; the row-3 tile starts at 48, so 32+16 <= 48 makes
                // its overlap false and only row 2 can block. The overlap tests always use a 16x16
                // box, whatever width and height are.
                row1 = y / 16;
                row2 = (y + height) / 16;
                col1 = x / 16;
                tile1 = tiles.tileAt(col1, row1);
                tile2 = tiles.tileAt(col1, row2);
                // In every direction only tile1 is tested for the hazard tile; tile2 never sets
                // touchedHazard.
                if (((tile1 & 0xff) == 5)) {
                    touchedHazard = true;
                }
                // A tile blocks leftward movement unless its flag bit 2 is set; RIGHT, UP and DOWN
                // use bits 4, 8 and 1 in the same way.
                if (overlaps(
                    x, y, 16, 16,
                    col1 * 16, row1 * 16, 16, 16) &&
                    ((tiles.flags[tile1] & 2) != 2)) {
                    hit = true;
                } else if (overlaps(
                      x, y, 16, 16,
                      col1 * 16, row2 * 16, 16, 16) &&
                    ((tiles.flags[tile2] & 2) != 2)) {
                    hit = true;
                } else {
                    hit = false;
                }
                break;
            case RIGHT:
                row1 = (y / 16);
                row2 = (y + height) / 16;
                // The probe column holds the pixel just past the right edge. Example: after move
                // steps x from 32 to 33, (33+16)/16 = 3, and that tile spans 48 to 64, which
                // overlaps 33 to 49, so the step is undone.
                col1 = (x + width) / 16;
                tile1 = tiles.tileAt(col1, row1);
                tile2 = tiles.tileAt(col1, row2);
                if (((tile1 & 0xff) == 5)) {
                    touchedHazard = true;
                }
                if ((overlaps(
                      x, y, 16, 16,
                      col1 * 16, row1 * 16, 16, 16) &&
                     ((tiles.flags[tile1] & 4) != 4))) {
                    hit = true;
                } else if ((overlaps(
                             x, y, 16, 16,
                             col1 * 16, row2 * 16, 16, 16) &&
                             ((tiles.flags[tile2] & 4) != 4))) {
                    hit = true;
                } else {
                    hit = false;
                }
                break;
            case UP:
                // Probes the top row at the columns of the left edge and of x+width.
                row1 = (y / 16);
                col1 = x / 16;
                col2 = (x + width) / 16;
                tile1 = tiles.tileAt(col1, row1);
                tile2 = tiles.tileAt(col2, row1);
                if (((tile1 & 0xff) == 5)) {
                    touchedHazard = true;
                }
                if ((overlaps(x, y, 16, 16,
                      col1 * 16, row1 * 16, 16, 16) &&
                     ((tiles.flags[tile1] & 8) != 8))) {
                    hit = true;
                } else if ((overlaps(x, y, 16, 16,
                             col2 * 16, row1 * 16, 16, 16) &&
                             ((tiles.flags[tile2] & 8) != 8))) {
                    hit = true;
                } else {
                    hit = false;
                }
                break;
            case DOWN:
                // Both probes use the row at the feet, (y+height)/16, at the columns of x and
                // x+width.
                row1 = (y + height) / 16;
                row2 = (y + height) / 16;
                col1 = x / 16;
                col2 = (x + width) / 16;
                tile1 = tiles.tileAt(col1, row1);
                tile2 = tiles.tileAt(col2, row2);
                if (((tile1 & 0xff) == 5)) {
                    touchedHazard = true;
                }
                // tile 30 always blocks from above
                if (((tile1 & 0xff) == 30)) {
                    return true;
                }
                if ((overlaps(x, y, 16, 16,
                      col1 * 16, row1 * 16, 16, 16) &&
                     ((tiles.flags[tile1] & 1) != 1))) {
                    hit = true;
                } else if ((overlaps(x, y, 16, 16,
                             col2 * 16, row1 * 16, 16, 16) &&
                             ((tiles.flags[tile2] & 1) != 1))) {
                    hit = true;
                } else {
                    hit = false;
                }
                break;
            default:
                break;
        }
        return hit;
    }

    /*
     *
     * Functions that get tiles at various points
     *
     */

    public int bottomRightTile() {
        // Indexes tiles directly as row * columns + col at the actor's bottom-right pixel; the -1
        // keeps an exact edge inside the actor. Example: x=32, y=32, size 16, with a 10-column
        // layer gives row 47/16=2, column 2 and index 22.
        return game.tileLayer.tiles[
            ((y + height - 1) / 16) * game.tileLayer.columns +
            (x + width - 1)  / 16];
    }

    public int bottomLeftTile() {
        // Same as bottomRightTile, but uses the column of the left edge, x/16.
        return game.tileLayer.tiles[
                ((y + height - 1) / 16) * game.tileLayer.columns +
                (x / 16)];
    }

    /**
     * Returns the tile one actor size away in direction, pulled back by pad pixels. Only RIGHT
     * measures from x+width; LEFT subtracts a whole width. An unlisted direction leaves row and
     * column at 0. Example: RIGHT with pad 8 at x=32 gives column (32+16-8)/16=2, the actor's own
     * column, and the result becomes column 3 only once x reaches 40.
     */
    public int adjacentTile(int direction, int pad) {
        int col = 0;
        int row = 0;
        switch (direction) {
            case RIGHT:
                col = (x + width - pad) / 16;
                row = y / 16;
                break;
            case LEFT:
                col = (x - width + pad) / 16;
                row = y / 16;
                break;
            case UP:
                col = x / 16;
                row = (y - height + pad) / 16;
                break;
            case DOWN:
                col = x / 16;
                row = (y + height - pad) / 16;
                break;
        }
        return game.tileLayer.tiles[row * game.tileLayer.columns + col];
    }

    /**
     * Find other actors
     */
    public Actor findNeighbor(int direction) {
        // Unlike touchesActor, this does not skip type 8 actors, so interact can find dropped bait
        // and pick it up.
        Actor actor;
        for (int j = 0; j < game.scene.actors.size(); j++) {
            actor = (Actor)game.scene.actors.elementAt(j);
            if (actor == this) continue;
            switch (direction) {
                case UP:
                    // The probe box is shifted half a size toward the direction. UP and DOWN need
                    // x positions within 8 px of each other; LEFT and RIGHT need equal bottom
                    // edges. The first match in actors order is returned.
                    if (overlaps(x, y - height / 2, width, height,
                                 actor.x, actor.y, actor.width, actor.height) && 
                                 ((x + 8 > actor.x) && x - 8 < actor.x)) {
                        return actor;
                    }
                    break;
                case DOWN:
                     if (overlaps(x, y + height / 2, width, height,
                                  actor.x, actor.y, actor.width, actor.height) && 
                                  ((x + 8 > actor.x) && x - 8 < actor.x)) {
                        return actor;
                    }
                     break;
                case LEFT:
                    if (overlaps(x - width / 2, y, width, height,
                                 actor.x, actor.y, actor.width, actor.height) &&
                               ((y + height) == (actor.y + actor.height))) {
                        return actor;
                    }
                    break;
                case RIGHT:
                    if (overlaps(x + width / 2, y, width, height,
                                 actor.x, actor.y, actor.width, actor.height) &&
                               ((y + height) == (actor.y + actor.height))) {
                        return actor;
                    }
                    break;
            }
        }
        return null; // If we found nothing
    }

    /**
     * Takes the facing direction, overrides it when state is 5, 2 or 1, and acts on the first
     * neighbour in that direction by its type. Keys are collected as items whose code equals their
     * type. Types 1, 5 and 7 lose health only while the matching key item is held. Type 8 is
     * picked up. With no neighbour and at least one item 8, a type 8 actor is dropped at the
     * player's position.
     */
    public void interact() {
        int checkDir = RIGHT;
        Actor neighbor;
        if (facingRight) {
            checkDir = RIGHT;
        } else {
            checkDir = LEFT;
        }
        if (state == 5) {
            checkDir = DOWN;
        } else if (state == 2) {
            checkDir = LEFT;
        } else if (state == 1) {
            checkDir = RIGHT;
        }
        neighbor = findNeighbor(checkDir);

        if (neighbor == null) {
            if (game.itemCount((byte) 8) > 0) {
                // Both dropping and picking up bait require more than 500 ms since the previous
                // call; because every call restamps the time, one quick press cannot drop bait and
                // then take it back.
                if((System.currentTimeMillis() - Player.lastInteractTime) > 500) {
                    // The bait takes the player's exact position; touchesActor skips type 8, so
                    // the bait never blocks the player.
                    Actor bait = new Actor(game, GameCanvas.sprites, 8);
                    bait.x = game.player.x;
                    bait.y = game.player.y;
                    game.scene.addActor(bait);
                    game.useItem((byte) 8);
                }
            }
        } else if (neighbor.type == Actor.KEY) {
            game.scene.actors.removeElement(neighbor);
            game.addItem((byte) 2);
        } else if (neighbor.type == 1) {
            if (game.itemCount((byte) 2) > 0) {
                game.player.effect = Player.EFFECT_WHEEZE;
                if (Settings.fastMode) {
                    // Fast mode doubles the damage. From 50 health, removal takes 51 hits normally
                    // (down to -1) or 26 in fast mode (down to -2), and the key item is used up at
                    // that point.
                    neighbor.health -= 2;
                } else {
                    neighbor.health--;
                }
                if (neighbor.health < 0) {
                    game.scene.actors.removeElement(neighbor);
                    game.useItem((byte) 2);
                }
            }

        } else if (neighbor.type == Actor.SILVERKEY) {
            game.scene.actors.removeElement(neighbor);
            game.addItem((byte) 4);
        } else if (neighbor.type == 5) {
            if (game.itemCount((byte) 4) > 0) {
                game.player.effect = Player.EFFECT_SWING;
                // 5 per hit, so 50 reaches 0 after 10 hits and falls below 0 on the 11th, at -5.
                neighbor.health -= 5;
                if (neighbor.health < 0) {
                    game.scene.actors.removeElement(neighbor);
                    game.useItem((byte) 4);
                }
            }
        } else if (neighbor.type == Actor.GOLDKEY) {
            game.scene.actors.removeElement(neighbor);
            game.addItem((byte) 6);
        } else if (neighbor.type == 7) {
            if (game.itemCount((byte) 6) > 0) {
                game.player.effect = Player.EFFECT_WHACK;
                if (Settings.fastMode) {
                    neighbor.health -= 2;
                } else {
                    neighbor.health--;
                }
                if (neighbor.health < 0) {
                    game.scene.actors.removeElement(neighbor);
                    game.useItem((byte) 6);
                    // Only this branch clears the effect on removal; the other two leave their
                    // effect showing.
                    game.player.effect = -1;
                }
            }
        } else if (neighbor.type == 8) {
            if((System.currentTimeMillis() - Player.lastInteractTime) > 500) {
                game.scene.actors.removeElement(neighbor);
                game.addItem((byte) 8);
            }
        }
        // Restamped on every call, even when nothing was found or done.
        Player.lastInteractTime = System.currentTimeMillis();
    }

    /**
     * The player frame comes from frameTable[state][frame]; other types cycle through their
     * scene.actorFrames entries. With no image, a plain 16x16 box in color is drawn instead.
     */
    public void draw(Graphics g) {
        if (image != null) {
            switch (type) {
                case -1: // We are drawing the player
                    GameCanvas.drawSprite(
                       g, image, 16, 16,
                       frameTable[state][frame],
                       x - game.tileLayer.offsetX,
                       (y + 28) - game.tileLayer.offsetY,
                       99);
                    break;
                default:
                    // Steps through the type's actorFrames entries, one every 5 frameCounter ticks.
                    // For 3 entries and frameCounter 17, 17 / 5 % 3 = 0 picks the first. Entries
                    // are 1-based, hence spriteFrame - 1.
                    int spriteFrame = game.scene.actorFrames[type][(GameCanvas.frameCounter / 5) % game.scene.actorFrames[type].length];
                    GameCanvas.drawSprite(
                        g, image, 16, 16, spriteFrame - 1,
                        x - game.tileLayer.offsetX,
                        (y + 28) - game.tileLayer.offsetY,
                         2);
                    break;
            }
        } else {
            g.setColor(color);
            g.fillRect(x - game.tileLayer.offsetX,
                       (y + 28) - game.tileLayer.offsetY, 16, 16);
        }
    }

    /**
     * Pushes only type 3 actors. For each one, this actor steps 2 px; if it then overlaps one
     * standing on the same bottom edge, that actor moves 2 px too, and both step back if it hits a
     * tile or another actor. With no contact, the step is undone, so this never moves the pusher
     * on its own. Directions other than LEFT and RIGHT do nothing.
     */
    public void pushOthers(int direction) {
        Actor oldActor;
        for (int i = 0; i < game.scene.actors.size(); i++) {
            oldActor = (Actor)game.scene.actors.elementAt(i);
            if (oldActor.type != 3) continue;
            switch (direction) {
                case RIGHT:
                    translate(2, 0);
                    if (overlaps(
                          x, y, width, height,
                          oldActor.x, oldActor.y, 
                          oldActor.width, oldActor.height) &&
                          ((y + height) == (oldActor.y + oldActor.height))) {

                        oldActor.translate(2, 0);
                        if (oldActor.hitsTile(game.tileLayer, RIGHT) ||
                            oldActor.touchesActor()) {
                            oldActor.translate(-2, 0);
                            translate(-2, 0);
                        }
                    } else {
                        translate(-2, 0);
                    }
                    break;
                case LEFT:
                    translate(-2, 0);
                    if (overlaps(
                         x, y, width, height, oldActor.x, 
                         oldActor.y, oldActor.width, 
                         oldActor.height) && ((y + height) == (oldActor.y + oldActor.height))) {
                        oldActor.translate(-2, 0);
                        if(oldActor.hitsTile(game.tileLayer, LEFT) ||
                            oldActor.touchesActor()) {
                            oldActor.translate(2, 0);
                            translate(2, 0);
                        }
                    } else {
                        translate(2, 0);
                    }
                    break;

            }
        }
    }

    /** Advance animation loop to the next frame */
    public void advanceFrame() {
        // Wraps within the current row. Example: row {3, 4, 5, 4} steps frame 0, 1, 2, 3 and back
        // to 0.
        frame = (frame + 1) % frameTable[state].length;
    }

    /** Set the state (which should always change the
     * animation frames table)
    */
    public void setState(int s) {
        // frame is reset only on a real change, so setting the same state every tick keeps the
        // animation running, and a switch to a shorter row cannot leave frame past its end.
        if (state != s) {
            state = s;
            frame = 0;
        }
    }

    /** Do something upon a step */
    public void think() {
        // Runs the per-step behaviour for each type: a GUARD walks one pixel toward the first type
        // 8 actor on its floor level, a type 11 patrols and carries whatever stands on it, and a
        // type 3 removes a type 10 found below it.
        Actor actor;
        if (type == GUARD) {
            for (int j = 0; j < game.scene.actors.size(); j++) {
                actor = (Actor)game.scene.actors.elementAt(j);
                if (actor.type == 8) {
                    // Only bait whose bottom edge matches the guard's counts. The break leaves the
                    // loop after the first such bait, whether or not the guard moved.
                    if ((y + height) == (actor.y + actor.height)) { 
                        if(x < actor.x) {
                            x++;
                            break;
                        } else if (x > actor.x) {
                           x--;
                        }
                        break;
                    } 
                }
            }
        } else if (type == 11) {
            if (facingRight) {
                // Example: with patrolStart 32 and patrolLength 3, the actor walks right to x=65,
                // the first x above 32+32, then turns and walks left until x is 32.
                if (x > patrolStart + (16 * (patrolLength - 1))) {
                    facingRight = !facingRight;
                } else {
                    x++;
                }
            } else {
                if (x <= patrolStart) {
                    facingRight = !facingRight;
                } else {
                    x--;
                }
            }
            // An actor found above is moved to the same x, so anything standing on this one
            // travels with it.
            actor = findNeighbor(Actor.UP);
            if (actor != null) {
                actor.x = x;
            }
        } else if ((type == 3) &&
                    ((actor = findNeighbor(Actor.DOWN)) != null) &&
                     (actor.type == 10)) {
           game.scene.actors.removeElement(actor);                
        }
    } 
}
