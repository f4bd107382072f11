import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row-major grid of 16-pixel tiles, so the cell at (col, row) is at index row*columns+col. Value 0
 * is empty, and a value v draws tileset frame v-1.
 */
public class TileLayer {

    public int[] tiles;
    public int columns;
    public int rows;
    public Image tileset;
    public int offsetX;
    public int offsetY;
    public int[] flags;

    public void draw(final Graphics graphics) {
        final int n = this.offsetX / 16;
        final int n2 = this.offsetY / 16;
        // With a width of 176, 176/16+1 is 12, and the <= test draws up to 13 columns, covering a
        // partly scrolled edge tile.
        final int n3 = Settings.width / 16 + 1;
        final int n4 = Settings.height / 16 + 1;
        int n5 = 0;
        for (int i = n; n5 <= n3 && i < this.columns; ++i, ++n5) {
            int n6 = 0;
            for (int j = n2; n6 <= n4 && j < this.rows; ++j, ++n6) {
                final int n7 = this.tiles[j * this.columns + i];
                if (n7 != 0) {
                    // Rows are drawn 28 pixels lower than their grid position.
                    GameCanvas.drawFrame(graphics, this.tileset, 16, 16, n7 - 1, i * 16 - this.offsetX, 28 + j * 16 - this.offsetY, 2);
                }
            }
        }
    }

    public int tileAt(final int n, final int n2) {
        // Coordinates outside the grid read as 0, the same as an empty tile.
        if (n > -1 && n < this.columns && n2 > -1 && n2 < this.rows) {
            return this.tiles[n2 * this.columns + n];
        }
        return 0;
    }

    public TileLayer(final Image tileset, final int[] tiles) {
        this.columns = 14;
        this.rows = 14;
        this.flags = new int[0];
        this.tileset = tileset;
        this.tiles = tiles;
    }
}
