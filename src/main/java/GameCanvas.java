/*
 * Runs the game screen of a tile platformer. The constructor loads the images, reads the level
 * data into lines and starts the saved level. showNotify starts a thread that calls tick every 50
 * ms until hideNotify clears loop. Each tick runs the scene, moves the player by the key bits that
 * keyPressed and keyReleased keep, counts the time down, and then restarts, reloads or completes
 * the level. loadLevel rebuilds the tile layer, scene and player from the lines on every start and
 * death. The canvas, the pause menu and the level list share commandAction.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen. While it is shown a thread ticks the game every TICK_MILLIS: the scene's
 * gravity and actors, then the player by the held keys, then death, the exit and the view. The
 * level data comes from /res/levels.txt, the progress from SaveData.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Shared with every Actor and Player that loadLevel builds and with paint's item icons. If the
     * image fails to load, the exception is only printed and this stays null.
     */
    public static Image sprites;
    /**
     * Counts played ticks only, because tick returns before incrementing when play is not running.
     * It drives the once-a-second countdown and the double-tap window. It is static and is never
     * reset by a level load.
     */
    public static int frameCounter = 0;
    /** Ticks are 50 ms apart, so 20 make a second of the time limit. */
    final static int TICK_MILLIS = 50;
    /**
     * Must stay 1000 / TICK_MILLIS for timeLeft to count in seconds.
     */
    final static int TICKS_PER_SECOND = 20;
    /** Tile values in the level rows: '.' is 0, then 1 to 9 and a to z. */
    final static String TILE_CHARS = ".123456789abcdefghijklmnopqrstuvwxyz";

    public TileLayer tileLayer;
    public Scene scene;
    public Player player;
    /**
     * Set from outside the canvas. The next tick clears it and opens the pause menu.
     */
    public boolean pausedInGame = false;
    public SaveData saveData;
    /**
     * The number of level lines in the data, recounted on every load, whichever level is loaded.
     */
    public int levelCount;
    /**
     * Seconds, taken from the first number on the chosen level's level line.
     */
    public int timeLimit;
    /**
     * Drops by one every 20 played ticks. A death reload keeps it; only startLevel refills it.
     */
    public int timeLeft;

    private Image tileset;
    /**
     * The trimmed, non-comment lines of the level data. They are read once and parsed again on
     * every load.
     */
    private Vector lines;
    /**
     * Counts indexed by item type. There are nine slots, so item values run from 0 to 8, and every
     * load resets them to zero.
     */
    private int[] items;
    private Thread loop;
    /** One bit per held game action, 1 << action. */
    private int keys = 0;
    /**
     * Toggled by a double tap and kept across levels.
     */
    private boolean running = Settings.runByDefault;
    /**
     * The last left or right action pressed, and the frameCounter value when it was pressed.
     */
    private int lastTap = 0;
    private int lastTapTick = 0;
    private List menu;
    /**
     * Rebuilt each time its menu entry is chosen, so it reflects the current unlocked level.
     */
    private List levelList;
    /**
     * Only the level list carries this command, and commandAction recognises it by identity.
     */
    private final Command back = new Command("\u8fd4\u56de", Command.BACK, 1);

    public GameCanvas() {
        try {
            sprites = Image.createImage("/res/sprites.png");
            this.tileset = Image.createImage("/res/tiles.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The lines and saveData must exist before startLevel, which parses the one and reads the
        // other.
        this.lines = readLines("/res/levels.txt");
        this.saveData = new SaveData();
        this.startLevel(this.saveData.level);
        // The pause command opens the pause menu.
        this.addCommand(new Command("\u6682\u505c", Command.SCREEN, 1));
        this.setCommandListener(this);
        // continue, return to start, choose a level, help, exit
        this.menu = new List("\u6682\u505c\u83dc\u5355", List.IMPLICIT, new String[] {"\u7ee7\u7eed", "\u9000\u56de\u8d77\u70b9", "\u9009\u62e9\u5173\u5361", "\u5e2e\u52a9", "\u9000\u51fa"}, null);
        // The menu shares this listener, and commandAction tells the two apart by the displayable
        // passed in.
        this.menu.setCommandListener(this);
    }

    /** Loads a level with its full time. */
    public void startLevel(final int level) {
        // The order matters: loadLevel sets timeLimit from the level's line, so timeLeft can only
        // be copied after it.
        this.loadLevel(level);
        this.timeLeft = this.timeLimit;
    }

    /**
     * Builds the tile layer and the scene of a level from its lines, as the level data gives them,
     * with no items held. The time left is the caller's to set.
     */
    public synchronized void loadLevel(final int level) {
        // Tile flags indexed by tile value. TILE_CHARS yields at most 36 values, so the upper
        // slots stay 0 unless a flag line sets them.
        final int[] flags = new int[64];
        // Frame lists indexed by actor type, so a type used in a frames line must be below 12.
        final int[][] frames = new int[12][];
        // A fixed 14 by 14 grid, filled row by row by the row lines.
        final int[] tiles = new int[14 * 14];
        final TileLayer tileLayer = new TileLayer(this.tileset, tiles);
        final Scene scene = new Scene();
        final Player player = new Player(tileLayer, this, sprites);
        // The index of the level whose lines are being read. It is -1 before the first level line,
        // so only the shared lines take effect there.
        int current = -1;
        int row = 0;
        for (int i = 0; i < this.lines.size(); ++i) {
            final String line = (String)this.lines.elementAt(i);
            final int[] n = numbers(line);
            // Each level line opens the next level. Its first number is that level's time limit.
            if (line.startsWith("level")) {
                if (++current == level) {
                    this.timeLimit = n[0];
                }
            } else if (line.startsWith("flag ")) {
                flags[n[0]] = n[1];
            } else if (line.startsWith("frames")) {
                // The first number is the actor type and the rest are its frames: "frames 3 5 6"
                // gives frames[3] = {5, 6}.
                frames[n[0]] = new int[n.length - 1];
                System.arraycopy(n, 1, frames[n[0]], 0, n.length - 1);
            } else if (current == level && line.startsWith("player")) {
                // Cell coordinates times 16 give pixels, so cell (1, 12) becomes (16, 192).
                player.x = n[0] * 16;
                player.y = n[1] * 16;
            } else if (current == level && line.startsWith("actor")) {
                // The numbers are type, column, row and an optional patrol length.
                final Actor actor = new Actor(this, sprites, n[0]);
                actor.x = n[1] * 16;
                actor.y = n[2] * 16;
                actor.patrolStart = actor.x;
                // Without a fourth number, patrolLength keeps the value the Actor constructor gave
                // it.
                if (n.length > 3) {
                    actor.patrolLength = n[3];
                }
                scene.addActor(actor);
            } else if (current == level && line.startsWith("row")) {
                // A row line holds 14 tile characters starting at index 4. A character outside
                // TILE_CHARS gives -1, which PlayTest's level check rejects.
                for (int col = 0; col < 14; ++col) {
                    tiles[row * 14 + col] = TILE_CHARS.indexOf(line.charAt(4 + col));
                }
                // Counts only the chosen level's rows, from the top down.
                ++row;
            }
        }
        // After the full scan, current is the index of the last level in the data, even when the
        // loaded level is an earlier one.
        this.levelCount = current + 1;
        // Added after every actor from the data, so the player is the scene's last element.
        scene.addActor(player);
        scene.actorFrames = frames;
        tileLayer.flags = flags;
        // Items are reset on every load, so a death or a return to start loses them.
        this.items = new int[9];
        // The old level is replaced only once the new one is fully built. Because this method and
        // tick are synchronized, a tick sees either the whole old level or the whole new one.
        this.scene = scene;
        this.player = player;
        this.tileLayer = tileLayer;
        // The static hazard flag is cleared here, or the death it reported would reload the level
        // again on the next tick.
        Actor.touchedHazard = false;
        this.follow();
    }

    /** The lines of a text resource, leaving out blank lines and # comments. */
    private static Vector readLines(final String name) {
        final Vector lines = new Vector();
        try {
            final InputStream in = GameCanvas.class.getResourceAsStream(name);
            final StringBuffer line = new StringBuffer();
            int c;
            do {
                // Each byte is taken as one char, so the file is read as single-byte text.
                c = in.read();
                // End of file also flushes a last line that has no newline.
                if (c == '\n' || c == -1) {
                    final String s = line.toString().trim();
                    // trim also removes a trailing '\r', so lines ending in "\r\n" parse the same.
                    if (s.length() > 0 && !s.startsWith("#")) {
                        lines.addElement(s);
                    }
                    line.setLength(0);
                } else {
                    line.append((char)c);
                }
            } while (c != -1);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return lines;
    }

    /** The numbers that follow the first word of a line. */
    private static int[] numbers(final String line) {
        // Sized to the line's length, which no count of numbers can exceed.
        final int[] found = new int[line.length()];
        int count = 0;
        // -1 means no digits are being collected.
        int value = -1;
        // Scanning starts after the first space, or at index 0 if there is none. It runs one index
        // past the end, where a space is substituted to flush a trailing number: "actor 3 7 7 2"
        // gives {3, 7, 7, 2}.
        for (int i = line.indexOf(' ') + 1; i <= line.length(); ++i) {
            final char c = i < line.length() ? line.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                // Any non-digit splits numbers and a minus sign is dropped, so "a12-3" yields {12,
                // 3}.
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            } else if (value >= 0) {
                found[count++] = value;
                value = -1;
            }
        }
        final int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * A new thread is started each time the canvas is shown.
     */
    protected void showNotify() {
        (this.loop = new Thread(this)).start();
    }

    protected void hideNotify() {
        // Clearing loop makes the running thread's while check fail after its current sleep.
        // Clearing keys stops a key from staying held when its release went to another screen.
        this.loop = null;
        this.keys = 0;
    }

    public void run() {
        final Thread self = Thread.currentThread();
        // Compares by identity, so a thread left over from an earlier show exits once loop points
        // to a newer one.
        while (this.loop == self) {
            this.tick();
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException ex) {}
        }
    }

    /** Whether play is running: the game screen is the current screen and nothing paused it. */
    public boolean isPlaying() {
        // Settings.paused is global state, set by openMenu and resume.
        return Main.getInstance().currentScreen == this && !Settings.paused;
    }

    /** One step of the game loop. */
    public synchronized void tick() {
        // Checked before isPlaying. openMenu sets Settings.paused, so the same tick then returns
        // without playing.
        if (this.pausedInGame) {
            // Play that the phone paused comes back paused, in the pause menu.
            this.pausedInGame = false;
            this.openMenu();
        }
        if (!this.isPlaying()) {
            return;
        }
        // Pausing stops frameCounter, so the countdown and the tap window stop with it.
        ++frameCounter;
        // The scene's gravity and actors move first, then the player follows the keys.
        this.scene.updateAll();
        this.scene.tickAll();
        this.control();
        if (frameCounter % TICKS_PER_SECOND == 0) {
            --this.timeLeft;
        }
        // Only one outcome per tick, in this order: time out, then death, then the exit.
        if (this.timeLeft <= 0) {
            // Out of time: the level starts again with its full time.
            this.startLevel(this.saveData.level);
        } else if (Actor.touchedHazard || this.player.lastHitType != -1) {
            // A death starts the level again, and the time left stays.
            this.loadLevel(this.saveData.level);
        } else if ((this.tileLayer.flags[this.tileLayer.tileAt((this.player.x + 8) / 16, (this.player.y + 8) / 16)] & 0x10) != 0) {
            this.completeLevel();
        }
        // Runs after any reload, so the view already matches the new level when it is painted.
        this.follow();
        this.repaint();
    }

    /**
     * Reaching the exit saves the next level as the current one, opening it where it is not open
     * yet, and starts it with its full time. After the last level come the first and the credits.
     */
    private void completeLevel() {
        final SaveData saveData = this.saveData;
        // With 3 levels, finishing level 2 gives (2 + 1) % 3 = 0, the wrap that shows the credits
        // below.
        saveData.level = (saveData.level + 1) % this.levelCount;
        if (saveData.level > saveData.unlocked) {
            saveData.unlockUpTo(saveData.level);
        } else {
            saveData.save();
        }
        this.startLevel(saveData.level);
        if (saveData.level == 0) {
            // Called after startLevel, so level 0 is already loaded when the credits close.
            Main.getInstance().showCredits(this);
        }
    }

    /** Moves the player by the held keys. */
    private void control() {
        final Player player = this.player;
        // Actor's direction codes are Canvas's game actions, so an action is handed on as a
        // direction.
        final int dir = this.held(LEFT) ? LEFT : (this.held(RIGHT) ? RIGHT : 0);
        final boolean climbing = player.isOnLadder() && (this.held(UP) || this.held(DOWN));
        if (dir != 0) {
            player.facingRight = dir == RIGHT;
        }
        // States are chosen in this order: climbing, airborne by facing, DOWN held, then standing
        // by facing.
        if (climbing) {
            player.setState(6);
        } else if (player.airborne) {
            player.setState(player.facingRight ? 3 : 4);
        } else if (this.held(DOWN)) {
            player.setState(5);
        } else {
            player.setState(player.facingRight ? 1 : 2);
        }
        if (climbing) {
            // Snapping aligns the player to the ladder's column. PlayTest starts 5 px off and ends
            // on 11 * 16.
            player.snapToGrid();
            final int way = this.held(UP) ? UP : DOWN;
            // Climbs up to 2 px a tick and stops at the first blocked step.
            for (int i = 0; i < 2; ++i) {
                if (player.move(1, way)) {
                    break;
                }
                // A step that leaves the ladder is taken back, so the player stops on top.
                if (!player.isOnLadder()) {
                    player.move(1, way == UP ? DOWN : UP);
                    break;
                }
            }
            player.advanceFrame();
        } else if (dir != 0) {
            // Walking into a box pushes it.
            if (this.step(dir, this.running ? 4 : 2)) {
                player.pushOthers(dir);
            }
            player.advanceFrame();
        }
        // Tried on every tick while UP is held and the player is not climbing.
        if (!climbing && this.held(UP)) {
            player.jump();
        }
        // A jump rises 8 px a tick against gravity's 4 until pushY, its height, is used up, and is
        // carried a quarter of pushX sideways each of those ticks.
        if (player.pushY < 0) {
            // A blocked rise ends the jump at once. With pushY at -12 the rise lasts three ticks
            // (-12, -8, -4), and then pushY reaches 0.
            player.pushY = this.step(UP, 8) ? 0 : player.pushY + 4;
            // pushX = 8 carries the player 2 px right each rising tick. pushX = 0 moves nothing.
            this.step(player.pushX > 0 ? RIGHT : LEFT, Math.abs(player.pushX) / 4);
        }
        // Repeats every tick while FIRE is held.
        if (this.held(FIRE)) {
            player.interact();
        }
    }

    /** Moves the player 1 px at a time; true when a step was blocked. */
    private boolean step(final int dir, final int pixels) {
        // Moving 1 px at a time makes a blocked move stop exactly at contact.
        for (int i = 0; i < pixels; ++i) {
            if (this.player.move(1, dir)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the view on the player, inside the map. */
    private void follow() {
        // The top 28 px belong to the strip, so the map view is the screen height less 28.
        final int viewHeight = Settings.height - 28;
        // Centres on the player and then clamps to the map. With a width of 176 and a 224 px map,
        // the offset can be at most 48. The max with 0 comes last, so a map narrower than the
        // screen gets offset 0.
        this.tileLayer.offsetX = Math.max(0, Math.min(this.player.x + 8 - Settings.width / 2, this.tileLayer.columns * 16 - Settings.width));
        // A 176 px screen leaves a 148 px view, so the offset can be at most 224 - 148 = 76.
        this.tileLayer.offsetY = Math.max(0, Math.min(this.player.y + 8 - viewHeight / 2, this.tileLayer.rows * 16 - viewHeight));
    }

    private boolean held(final int action) {
        // An unmapped key gives action 0 and shares bit 0 with any other action 0.
        return (this.keys & (1 << action)) != 0;
    }

    /** MicroEmulator maps no number key to a game action, so 2, 4, 6, 8 and 5 are read here. */
    private int action(final int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
            default:
                return this.getGameAction(keyCode);
        }
    }

    protected void keyPressed(final int keyCode) {
        final int action = this.action(keyCode);
        // Only left and right take part in the double tap.
        if (action == LEFT || action == RIGHT) {
            // The same direction twice within 6 ticks (300 ms) switches between walking and
            // running.
            if (action == this.lastTap && frameCounter - this.lastTapTick <= 6) {
                this.running = !this.running;
            }
            this.lastTap = action;
            this.lastTapTick = frameCounter;
        }
        this.keys |= 1 << action;
    }

    protected void keyReleased(final int keyCode) {
        final int action = this.action(keyCode);
        this.keys &= ~(1 << action);
        if (action == FIRE) {
            // -1 means no effect; releasing FIRE ends any effect interact started.
            this.player.effect = -1;
        }
    }

    public void paint(final Graphics graphics) {
        // The whole screen is cleared to black before the strip and the map are drawn.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(Settings.font);
        graphics.setColor(0xFFFFFF);
        // The strip above the map: the level, the items held with their counts, the time left.
        graphics.drawString("\u7b2c" + (this.saveData.level + 1) + "\u5173", 2, 8, Graphics.TOP | Graphics.LEFT);
        int x = 44;
        // Only item types 2, 4, 6 and 8 are shown. Each one held takes 28 px, and an item not held
        // leaves no gap.
        for (byte item = 2; item <= 8; item += 2) {
            if (this.itemCount(item) > 0) {
                // The icon is frame actorFrames[item][0] - 1 of the sprite sheet, so every shown
                // item type needs a frames line.
                drawSprite(graphics, sprites, 16, 16, this.scene.actorFrames[item][0] - 1, x, 6, 2);
                graphics.drawString(String.valueOf(this.itemCount(item)), x + 17, 8, Graphics.TOP | Graphics.LEFT);
                x += 28;
            }
        }
        graphics.drawString(String.valueOf(this.timeLeft), this.getWidth() - 2, 8, Graphics.TOP | Graphics.RIGHT);
        // Clips to below the strip, so the map and the actors cannot draw over it.
        graphics.setClip(0, 28, this.getWidth(), this.getHeight() - 28);
        this.tileLayer.draw(graphics);
        this.scene.drawAll(graphics);
    }

    /**
     * Draws frame number frame of a sheet of frameWidth x frameHeight frames, counted along the
     * rows from 0. last is taken as the callers pass it (2, and 99 for the player) and does not
     * change what is drawn.
     */
    public static void drawSprite(final Graphics graphics, final Image image, final int frameWidth, final int frameHeight, final int frame, final int x, final int y, final int last) {
        drawFrame(graphics, image, frameWidth, frameHeight, frame, x, y, last);
    }

    public static void drawFrame(final Graphics graphics, final Image image, final int frameWidth, final int frameHeight, final int frame, final int x, final int y, final int last) {
        // A 64 px wide sheet of 16 px frames has 4 columns, so frame 6 is taken from (32, 16).
        final int columns = image.getWidth() / frameWidth;
        graphics.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Pauses play and shows the pause menu. */
    public void openMenu() {
        // Settings.paused makes isPlaying false, so tick stops the clock and the actors.
        Settings.paused = true;
        Main.getInstance().showScreen(this.menu);
    }

    private void resume() {
        Settings.paused = false;
        Main.getInstance().showScreen(this);
    }

    /** The game's command opens the pause menu; the menu's entries and the level list. */
    public void commandAction(final Command command, final Displayable displayable) {
        // The canvas carries only the pause command.
        if (displayable == this) {
            this.openMenu();
        } else if (displayable == this.menu) {
            // The indices follow the order of the entries given to the menu in the constructor.
            switch (this.menu.getSelectedIndex()) {
                case 0:
                    this.resume();
                    break;
                case 1:
                    // Return to start costs 10 seconds, as the help text tells.
                    this.loadLevel(this.saveData.level);
                    this.timeLeft -= 10;
                    this.resume();
                    break;
                case 2:
                    // The levels from the first up to the highest open one.
                    this.levelList = new List("\u9009\u62e9\u5173\u5361", List.IMPLICIT);
                    // Limited by both bounds, so with unlocked = 1 the list shows levels 0 and 1.
                    for (int i = 0; i < this.levelCount && i <= this.saveData.unlocked; ++i) {
                        this.levelList.append("\u7b2c" + (i + 1) + "\u5173", null);
                    }
                    this.levelList.addCommand(this.back);
                    this.levelList.setCommandListener(this);
                    Main.getInstance().showScreen(this.levelList);
                    break;
                case 3:
                    Main.getInstance().showHelp(this.menu);
                    break;
                default:
                    Main.getInstance().exitApp();
                    break;
            }
        } else if (command == this.back) {
            Main.getInstance().showScreen(this.menu);
        } else {
            // Entries start at level 0, so the list index is the level number.
            this.saveData.level = this.levelList.getSelectedIndex();
            this.saveData.save();
            this.startLevel(this.saveData.level);
            this.resume();
        }
    }

    public int itemCount(final byte item) {
        // item must be 0 to 8, the size that loadLevel gives items.
        return this.items[item];
    }

    public void addItem(final byte item) {
        ++this.items[item];
    }

    public void useItem(final byte item) {
        --this.items[item];
    }
}
