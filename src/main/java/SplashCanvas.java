/*
 * Full-screen splash that shows a loading line, then a logo, then hands over to the game canvas.
 * Each time it is shown, a timer calls advanceStage every second through RepaintTask, which bumps
 * stage and repaints. paint draws the current stage and, from stage 2 on, calls enterGame. A key
 * press while waitingForKey is set skips straight to enterGame. enterGame stops the timer, drops
 * the images and switches Main to the game screen.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {

    private Timer timer;
    private Image[] images;
    private int stage;
    private String hint;
    private boolean waitingForKey;

    public SplashCanvas() {
        this.timer = null;
        this.stage = 0;
        this.hint = "\u6309\u4efb\u610f\u952e\u8fdb\u5165";
        this.waitingForKey = false;
        this.setFullScreenMode(true);
        try {
            this.images = new Image[2];
            // Slot 0 is never loaded, only the logo in slot 1. If loading fails the logo stays
            // null and stage 1 falls back to the loading text.
            this.images[1] = Image.createImage("/res/logwe.png");
        } catch (IOException ex) {}
    }

    public void showNotify() {
        if (this.timer != null) {
            // Cancelling the old timer keeps a single ticker running if the canvas is shown again,
            // and the first tick comes after 1000 ms. stage is not reset, so a splash that is
            // shown again resumes where it was.
            this.timer.cancel();
        }
        (this.timer = new Timer()).schedule(new RepaintTask(this), 1000L, 1000L);
        this.waitingForKey = true;
    }

    public void paint(final Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(Settings.font);
        graphics.setColor(0);
        switch (this.stage) {
            case 0:
                graphics.drawString("\u52a0\u8f7d\u4e2d", this.getWidth() / 2, this.getHeight() - 15, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 1:
                if (this.images[1] != null) {
                    // Centres the logo vertically. For example, with a 320-pixel screen and a
                    // 100-pixel logo, the top edge is at (320 - 100) / 2 = 110.
                    graphics.drawImage(this.images[1], this.getWidth() / 2, (this.getHeight() - this.images[1].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                graphics.drawString("\u52a0\u8f7d\u4e2d", this.getWidth() / 2, this.getHeight() - 15, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            default:
                this.enterGame();
                // Clearing the flag stops a later key press from calling enterGame again, since by
                // then timer is null.
                this.waitingForKey = false;
                break;
        }
        graphics.setColor(0);
    }

    public void enterGame() {
        this.timer.cancel();
        this.timer = null;
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        System.gc();
        if (Main.getInstance().gameScreen == null) {
            Main.getInstance().gameScreen = new GameCanvas();
        }
        Main.getInstance().showScreen(Main.getInstance().gameScreen);
    }

    public void keyPressed(final int keyCode) {
        if (this.waitingForKey) {
            this.enterGame();
            this.waitingForKey = false;
        }
    }

    public void advanceStage() {
        ++this.stage;
        // Drops the image of the stage just left to free memory. images has two slots, so this
        // relies on enterGame cancelling the timer at stage 2 before a third tick.
        this.images[this.stage - 1] = null;
        this.repaint();
        this.serviceRepaints();
    }
}
