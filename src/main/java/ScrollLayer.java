/*
 * Draws a scrolling window onto a byte tile map through an off-screen buffer of viewCols by
 * viewRows tiles, addressed cyclically: a map column or row lands in the buffer slot given by its
 * index modulo the view size. setup sizes the buffer, and setTiles binds the map and forces a full
 * redraw. draw refills the whole buffer on the first call or after a jump of more than one tile.
 * After a one-tile step it redraws only the entering column or row. It then stitches the wrapped
 * buffer onto the screen with four blits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollLayer {
	private Image buffer;

	private Image tileImage;

	private int tileWidth;

	private int tileHeight;

	private int viewCols;

	private int viewRows;

	/**
	 * Tile column and row of the last draw; -1 forces a full refill.
	 */
	private int lastCol;

	private int lastRow;

	/**
	 * Tile numbers in row-major order, columns entries per row.
	 */
	private byte[] tiles;

	private int columns;

	private int rows;

	/**
	 * Both flags start true and nothing in this class changes them, so draw clamps the offset to
	 * the map.
	 */
	private boolean clampX = true;

	private boolean clampY = true;

	private Graphics bufferGraphics;

	public ScrollLayer() {
		super();
	}

	public void release() {
		tiles = null;
		tileImage = null;
		bufferGraphics = null;
		buffer = null;
	}

	public void setup(Image tileset, int tileWidth, int tileHeight, int viewCols, int viewRows) {
		try {
			tileImage = tileset;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			this.viewCols = viewCols;
			this.viewRows = viewRows;

			int w = this.viewCols * this.tileWidth;
			int h = this.viewRows * this.tileHeight;

			// A buffer of matching size is reused.
			if ((buffer == null) || buffer.getWidth() != w || buffer.getHeight() != h) {
				buffer = Image.createImage(w, h);
				bufferGraphics = buffer.getGraphics();
			}
		} catch (Exception e) {
		}
	}

	public void reset() {
		lastCol = -1;
		lastRow = -1;
	}

	public void draw(Graphics g, int x, int y, int w, int h, int tx, int ty) {
		if (this.clampX) {
			// Keeps tx within 0..columns * tileWidth - w; with 200 columns of 12 pixels and w 132,
			// the maximum is 2268.
			if (tx < 0) {
				tx = 0;
			} else if (tx >= columns * this.tileWidth - w) {
				tx = columns * this.tileWidth - w;
			}
		} else {
			if (tx < 0) {
				tx = (tx % (columns * this.tileWidth) + columns * this.tileWidth) % (columns * this.tileWidth);
			}
		}

		if (this.clampY) {
			if (ty < 0) {
				ty = 0;
			} else if (ty >= rows * this.tileHeight - h) {
				ty = rows * this.tileHeight - h;
			}			
		} else {
			if (ty < 0) {
				ty = (ty % (rows * this.tileHeight) + rows * this.tileHeight) % (rows * this.tileHeight);												
			}
		}

		int col = tx / this.tileWidth;
		int row = ty / this.tileHeight;

		int xoff = tx % this.tileWidth;
		int yoff = ty % this.tileHeight;

		int difCol = col - lastCol;
		int difRow = row - lastRow;

		if ((lastCol == -1) || (difCol > 1) || (difCol < -1) || (difRow > 1) || (difRow < -1)) {
			/*
			 * The incremental update only handles a move of one tile, so the first draw and larger jumps
			 * refill the whole buffer
			 */
			Graphics g2 = bufferGraphics;
			int bufx = tx - xoff;
			int bufy = ty - yoff;

			// With a 144-pixel buffer, tile-aligned world x 300 lands at buffer x 12.
			int bufxoff = bufx % buffer.getWidth();
			int bufyoff = bufy % buffer.getHeight();

			// The four fills cover the buffer from the slot of col and row to its far edges, then
			// the parts that wrap to its start; startCol 1 gives 11 columns, then 1.
			int startCol = col % viewCols;
			int startRow = row % viewRows;

			int cols = (viewCols - startCol);
			// This local shadows the map's row count, which fillTiles reads as this.rows.
			int rows = (viewRows - startRow);

			// Fill first
			fillTiles(g2, bufxoff, bufyoff, col, row, cols, rows);
			fillTiles(g2, bufxoff, bufyoff - (startRow * tileHeight), col, row + rows, cols, startRow);
			fillTiles(g2, bufxoff - (startCol * tileWidth), bufyoff, col + cols, row, startCol, rows);
			fillTiles(g2, bufxoff - (startCol * tileWidth), bufyoff - (startRow * tileHeight), col + cols, row + rows, startCol,
					startRow);
		} else {
			if ((difCol != 0) || (difRow != 0)) {
				Graphics g2 = bufferGraphics;
				int startX = 0;
				int startY = 0;
				int backupCol = -1;
				int backupRow = -1;

				/*
				 * Now all we do is put the "dropped" tiles into the correct position
				 */
				if (col < lastCol) {
					startX = tileWidth;
					backupCol = 0;
				} else if (col > lastCol) {
					startX = -tileWidth;
					backupCol = viewCols - 1;
				}

				if (row < lastRow) {
					startY = tileHeight;
					backupRow = 0;
				} else if (row > lastRow) {
					startY = -tileHeight;
					backupRow = viewRows - 1;
				}

				int bufx;
				int bufy;
				int bufxoff;
				int bufyoff;
				int index;
				int cols;
				int missingCols;
				int rows;
				int missingRows;
				if (backupCol != -1) {
					bufx = tx - xoff + (backupCol * tileWidth);
					bufy = ty - yoff;
					bufxoff = bufx % buffer.getWidth();
					bufyoff = bufy % buffer.getHeight();

					index = ((col + backupCol) % columns) + ((row) * columns);
					rows = viewRows;
					missingRows = 0;

					// When the view runs past the map's last row, rows counts only the rows that
					// exist.
					if ((row + viewRows) > this.rows) {
						rows = (this.rows - row);
						missingRows = viewRows - rows;
					}

					for (int i = 0; i < viewRows; i++) {
						if (!clampY) {
							index %= tiles.length;
						}

						int tile = tiles[index] * tileWidth;
						g2.setClip(bufxoff, bufyoff, tileWidth, tileHeight);
						g2.drawImage(tileImage, bufxoff - (tile % tileImage.getWidth()), bufyoff
								- ((tile / tileImage.getWidth()) * tileHeight), Graphics.LEFT + Graphics.TOP);

						index += columns;
						bufyoff += tileHeight;

						if (bufyoff >= buffer.getHeight()) {
							bufyoff = 0;
						}

						// After the last existing row, index wraps back to the map's first row.
						if (i == (rows - 1)) {
							index %= columns;
						}
					}
				}

				if (backupRow != -1) {
					bufx = tx - xoff;
					bufy = ty - yoff + (backupRow * tileHeight);
					bufxoff = bufx % buffer.getWidth();
					bufyoff = bufy % buffer.getHeight();
					index = col + (((row + backupRow) % this.rows) * columns);
					cols = viewCols;
					missingCols = 0;

					if ((col + viewCols) > columns) {
						cols = (columns - col);
						missingCols = viewCols - cols;
					}

					for (int i = 0; i < viewCols; i++) {
						if (!clampX) {
							index %= tiles.length;
						}

						int tile = tiles[index] * tileWidth;
						g2.setClip(bufxoff, bufyoff, tileWidth, tileHeight);
						g2.drawImage(tileImage, bufxoff - (tile % tileImage.getWidth()), bufyoff
								- ((tile / tileImage.getWidth()) * tileHeight), Graphics.LEFT + Graphics.TOP);

						index++;
						bufxoff += tileWidth;

						if (bufxoff >= buffer.getWidth()) {
							bufxoff = 0;
						}

						// After the last existing column, index steps back one map row so the next
						// slot takes the start of the same row.
						if (i == (cols - 1)) {
							index -= columns;
						}
					}
				}

			}
		}

		lastCol = col;
		lastRow = row;

		int bufx = tx - xoff;
		int bufy = ty - yoff;

		int bufxoff = bufx % buffer.getWidth();
		int bufyoff = bufy % buffer.getHeight();

		// The four copies, each offset by the buffer's width or height, join the wrapped parts and
		// place world pixel tx at screen x.
		g.drawImage(buffer, x - xoff - bufxoff, y - yoff - bufyoff, Graphics.LEFT + Graphics.TOP);
		g.drawImage(buffer, x - xoff - bufxoff, y - yoff - bufyoff + buffer.getHeight(), Graphics.LEFT + Graphics.TOP);
		g.drawImage(buffer, x - xoff - bufxoff + buffer.getWidth(), y - yoff - bufyoff, Graphics.LEFT + Graphics.TOP);
		g.drawImage(buffer, x - xoff - bufxoff + buffer.getWidth(), y - yoff - bufyoff + buffer.getHeight(), Graphics.LEFT
				+ Graphics.TOP);
	}

	private void fillTiles(Graphics g, int x, int y, int col, int row, int cols, int rows) {
		int origx = x;

		// A block that would run past the map's last column or row is trimmed by one.
		if ((col + cols) > columns) {
			cols--;
		}

		if ((row + rows) > this.rows) {
			rows--;
		}

		int index = col + (row * columns);

		for (int i = 0; i < rows; i++) {
			x = origx;

			int origindex = index;

			for (int j = 0; j < cols; j++) {
				// Tile n starts n * tileWidth pixels into the tileset read row by row: with a
				// 120-pixel tileset, tile 13 gives 156, so x 36 in tile row 1.
				int tile = tiles[index] * tileWidth;

				g.setClip(x, y, tileWidth, tileHeight);
				g.drawImage(tileImage, x - (tile % tileImage.getWidth()), y - ((tile / tileImage.getWidth()) * tileHeight),
						Graphics.LEFT + Graphics.TOP);
				x += tileWidth;
				index++;
			}

			y += tileHeight;
			index = origindex + columns;
		}
	}

	public void setTiles(byte[] tiles, int cols, int rows, int wrap) throws Exception {
		this.columns = cols;
		this.rows = rows;

		this.tiles = tiles;

		// The next draw refills the whole buffer from the new map.
		reset();
	}
}
