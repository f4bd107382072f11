/*
 * Holds the actors of one scene in insertion order and runs one pass over all of them per call,
 * either drawing, applying gravity or running each actor's logic.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene {

    public int[][] actorFrames;
    public int[][] collisionGrid;

    public Vector actors;

    public void drawAll(final Graphics graphics) {
        for (int i = 0; i < this.actors.size(); ++i) {
            ((Actor)this.actors.elementAt(i)).draw(graphics);
        }
    }

    public void updateAll() {
        for (int i = 0; i < this.actors.size(); ++i) {
            ((Actor)this.actors.elementAt(i)).applyGravity();
        }
    }

    public void tickAll() {
        for (int i = 0; i < this.actors.size(); ++i) {
            ((Actor)this.actors.elementAt(i)).think();
        }
    }

    /**
     * Actors are drawn in the order they were added, so a later one paints over an earlier one.
     */
    public void addActor(final Actor actor) {
        this.actors.addElement(actor);
    }

    public Scene() {
        this.actors = new Vector();
    }
}
