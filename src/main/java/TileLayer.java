import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world's ground: a grid of tiles of TILE_WIDTH x TILE_HEIGHT pixels. Tile k is the k-th
 * tile from the left of the tile image.
 */
public class TileLayer {

    public static final int TILE_WIDTH = 24;
    public static final int TILE_HEIGHT = 12;

    private Image tiles;
    private int columns;
    private int rows;
    private byte[] map;

    public TileLayer(Image tiles, int columns, int rows, byte[] map) {
        this.tiles = tiles;
        this.columns = columns;
        this.rows = rows;
        this.map = map;
    }

    /** Draws the part of the layer that starts at (srcX, srcY) into the screen box x, y, w, h. */
    public void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int perRow = Math.max(tiles.getWidth() / TILE_WIDTH, 1);
        int firstColumn = Math.max(srcX / TILE_WIDTH, 0);
        int firstRow = Math.max(srcY / TILE_HEIGHT, 0);
        int lastColumn = Math.min((srcX + w - 1) / TILE_WIDTH, columns - 1);
        int lastRow = Math.min((srcY + h - 1) / TILE_HEIGHT, rows - 1);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tile = map[row * columns + column] % perRow;
                int dx = x + column * TILE_WIDTH - srcX;
                int dy = y + row * TILE_HEIGHT - srcY;
                // transform 0: the region as it is
                g.drawRegion(tiles, tile * TILE_WIDTH, 0, TILE_WIDTH, TILE_HEIGHT, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
