/*
 * Draws and looks up a 14 by 14 map of 16-pixel tiles stored row-major in tiles, where 0 means
 * empty and a value v is frame v - 1 of tileset. offsetX and offsetY scroll the map. draw shows
 * only the tiles that fit the Settings screen size, shifted 28 pixels down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {

    public int[] tiles;
    public int columns;
    public int rows;
    public Image tileset;
    public int offsetX;
    public int offsetY;
    public int[] flags;

    public void draw(final Graphics graphics) {
        final int firstColumn = this.offsetX / 16;
        final int firstRow = this.offsetY / 16;
        // One extra column and row cover a partly visible tile, and since the loops test <=, one
        // more beyond that is drawn too. For example, a width of 240 gives 240 / 16 + 1 = 16 and
        // up to 17 columns, cut at the map edge.
        final int viewColumns = Settings.width / 16 + 1;
        final int viewRows = Settings.height / 16 + 1;
        int drawnColumns = 0;
        for (int i = firstColumn; drawnColumns <= viewColumns && i < this.columns; ++i, ++drawnColumns) {
            int drawnRows = 0;
            for (int j = firstRow; drawnRows <= viewRows && j < this.rows; ++j, ++drawnRows) {
                final int tile = this.tiles[j * this.columns + i];
                if (tile != 0) {
                    GameCanvas.drawFrame(graphics, this.tileset, 16, 16, tile - 1, i * 16 - this.offsetX, 28 + j * 16 - this.offsetY, 2);
                }
            }
        }
    }

    public int tileAt(final int column, final int row) {
        // Cells outside the grid read as 0, the same as an empty tile.
        if (column > -1 && column < this.columns && row > -1 && row < this.rows) {
            return this.tiles[row * this.columns + column];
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
