package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    
    /* TILED MAP */
    public short[] tileBanks;      // Tile bank base indices (bank << 8)
    public short originX;        // Top left X
    public short originY;        // Top left Y
    public short tileWidth;        // Tile width
    public short tileHeight;        // Tile height
    public short columns;        // Tiles horizontally
    public short rows;        // Tiles vertically
    public byte[] tiles;      // Tile data
    public short cellColumns;        // Number of columns in the collision grid
    public short cellRows;        // Number of rows in the collision grid
    public int cellWidth;        // Collision cell width
    public int cellHeight;        // Collision cell height
    public byte[] layerInfo;       // Per layer: type, flag
    public Vector mapLayers;      // Map layers
    public Vector listeners = new Vector();        // Notified when the collision cache is rebuilt
    public byte[] collisionBits;
    public GameView view;
    public static byte lastHitLayer;
    


    public final void loadLevel(int levelIndex) {
        System.gc();
        view = GameView.instance;
        
        try {
            final DataInputStream ds = new DataInputStream(ResourceManager.openResource(levelIndex));
            
            ds.readShort();             // Unused header value
            originX = ds.readShort();
            originY = ds.readShort();
            tileWidth = ds.readShort();
            tileHeight = ds.readShort();
            columns = ds.readShort();
            rows = ds.readShort();
            
            // Read in the tile banks
            tileBanks = new short[ds.readUnsignedByte()];
            for (int n = 0; n < tileBanks.length; n++) {
                final int u8 = ds.readUnsignedByte();
                // The bank is kept shifted into the high byte so that paint can OR a tile number
                // into the low bits.
                tileBanks[n] = (short) (u8 << 8);
                view.registerTile(u8);
            }
            
            // Read in the tile data
            tiles = new byte[columns * rows];
            ds.readFully(tiles);
            
            cellColumns = ds.readShort();
            cellRows = ds.readShort();
            cellWidth = ds.readInt();
            cellHeight = ds.readInt();
            
            // Read all the layers
            final byte numLayers;
            if ((numLayers = ds.readByte()) > 0
                    && cellColumns > 0 && cellRows > 0) {
                layerInfo = new byte[2 * numLayers];
                mapLayers = new Vector(numLayers);
                for (int i = 0; i < numLayers; i++) {
                    final int offset = i * 2;
                    
                    layerInfo[offset + 0] = ds.readByte(); // Layer Type
                    // A flag of 0 means the layer is included when the collision cache is built.
                    layerInfo[offset + 1] = 0;            // Layer Flag
                    
                    // Standard TID Data layer
                    if (layerInfo[offset + 0] == (byte) TMX_TILE_DATA &&
                            cellColumns > 0 && cellRows > 0) {
                        // Four 2-bit cells per byte, so a 10 by 10 grid reads 25 bytes. A cell
                        // count that is not a multiple of 4 rounds up: 5 by 5 reads 7 bytes.
                        final byte[] data = new byte[(cellColumns * cellRows + 3) >> 2];
                        ds.readFully(data);
                        mapLayers.addElement(data);
                    }
                    
                    // Flat Collision Rectangle
                    if (layerInfo[offset + 0] == (byte) TMX_COLLISION_BOUNDS) {
                        final short[] r = new short[4];
                        r[0] = ds.readShort(); // x
                        r[1] = ds.readShort(); // y
                        // Stored as an exclusive right and bottom so it can go straight to
                        // setCells as cell coordinates.
                        r[2] = (short) (r[0] + ds.readShort()); // right
                        r[3] = (short) (r[1] + ds.readShort()); // bottom
                        mapLayers.addElement(r);
                    }
                }
            }
            ds.close();
        } catch (Exception e) {
        }
        
        
        // Cache the cell size in the view
        view.cellWidth = cellWidth;
        view.cellHeight = cellHeight;
    }
    
    /**
     * Release all the Tile Images
     */
    public final void releaseTiles() {
        for (int n = 0; n < tileBanks.length; n++) {
            view.unregisterTile((tileBanks[n] >> 8) & 255);
        }
    }
    
    /**
     * Paint the tile layer of the map inside the clipping region of
     * <code>g</code>. Any other layer paints nothing.
     *
     * @param layer <strong>0</strong> - Tile Layer
     */
    public final void paint(final Graphics g, byte layer) {
        switch (layer) {
            case 0:
                final int clipLeft = Math.max(0, (g.getClipX() - originX) / tileWidth);
                final int clipTop = Math.max(0, (g.getClipY() - originY) / tileHeight);
                // Adds one extra column because the clip may start partway into a tile. For
                // example, width 16, clip x 20 and width 40 give columns 1 to 4, which covers
                // pixels 16 to 80.
                final int clipRight = Math.min(columns, clipLeft + (g.getClipWidth() + (tileWidth - 1)) / tileWidth + 1);
                final int clipBottom = Math.min(rows, clipTop + (g.getClipHeight() + (tileHeight - 1)) / tileHeight + 1);

                
                // Paint only within the specified clipping region
                for (int y = clipTop; y < clipBottom; y++) {
                    // For this row start at the clip left cell
                    int cell = (y * columns) + clipLeft;
                    int pixelX = originX + (tileWidth * clipLeft);
                    int pixelY = originY + (tileHeight * y);
                    for (int x = clipLeft; x < clipRight; x++) {
                        final byte index = tiles[cell];
                        if (index != -1) {
                            // Render with TileSet
                            view.drawTile(g, (tileBanks[((index >> 7) & 1)] & 0xffff) | (index & 127), pixelX, pixelY);
                        }
                        cell++;
                        pixelX += tileWidth;
                    }
                }
                break;
        }
    }
    
    /**
     * Check the collision cells in the square of half size
     * <code>distance</code> around the point. The first non-zero cell
     * value found is stored in <code>lastHitLayer</code>.
     *
     * @param distance half size of the tested square
     */
    public final boolean hitTestRadius(int pX, int pY, int distance) {
        // Reset first so that a miss or a map with no layers leaves 0.
        lastHitLayer = 0;
        if (null == mapLayers) {
            return false;
        } // Else... create the collisionBits layer
        else if (!hasCache()) {
            buildCache();
        }
        
        // Convert to Cell Indexes
        final int x = GameCanvas.toCell(pX - distance, cellWidth);
        final int r = GameCanvas.toCell(pX + distance, cellWidth);
        final int y = GameCanvas.toCell(pY - distance, cellHeight);
        final int b = GameCanvas.toCell(pY + distance, cellHeight);
        
        // Clip to the grid
        final int left   = x < 0 ? 0 : x;
        final int right  = r > cellColumns - 1 ? cellColumns - 1 : r;
        final int top    = y < 0 ? 0 : y;
        final int bottom = b > cellRows - 1 ? cellRows - 1 : b;
        
        for (int cx = left; cx <= right; cx++) {
            for (int cy = top; cy <= bottom; cy++) {
                lastHitLayer = cellAt(cx, cy);
                if (0 != lastHitLayer) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check whether the point <code>source</code> lies in a cell of value 1.
     * On a hit, <code>cell</code> is updated from <code>source</code> when
     * it is not <code>null</code>.
     */
    public final boolean hitTest(final int[] source, final int[] cell) {
        // Only cell value 1 counts as a hit here. Other nonzero values return false.
        if (hitTestRadius(source[0], source[1], 0) && 1 == lastHitLayer) {
            if (null != cell) {
                GameCanvas.copyPoint(cell, source);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Set the flag of a layer; only layers with flag 0 go into the
     * collisionBits layer.
     */
    public final void setLayerFlag(int index, byte value) {
        // A nonzero flag leaves the layer out of the cache. Clearing the cache makes the next hit
        // test rebuild it.
        layerInfo[index * 2 + 1] = value;
        invalidateCache();
    }
    
    /**
     * Get layer flag status
     */
    private byte getLayerFlag(int index) {
        return layerInfo[index * 2 + 1];
    }

    public final void addListener(final Actor mr) {
        listeners.addElement(mr);
        // Clearing the cache lets the new listener mark its cells at the next rebuild.
        invalidateCache();
    }
    
    /**
     * Invalidates the collisionBits layer cached for this map
     */
    public final void invalidateCache() {
        collisionBits = null;
    }
    
    /**
     * Is the collisionBits layer cached?
     */
    private boolean hasCache() {
        return collisionBits != null;
    }
    
    // Convenience
    private final static byte TMX_COLLISION_BOUNDS = 0x02;
    private final static byte TMX_TILE_DATA = 0x01;
    
    private void buildCache() {
        if (null == mapLayers) {
            return;
        }
        
        // Create the data layer
        final int size = (cellColumns * cellRows + 3) >> 2;
        collisionBits = new byte[size];
        
        // Bitmap Layer First
        for (int i = 0; i < mapLayers.size(); i++) {
            if (getLayerFlag(i) == 0 &&
                    layerInfo[(i * 2) + 0] == TMX_TILE_DATA) {
                final byte[] d = (byte[]) mapLayers.elementAt(i);
                // The layer is copied rather than shared, so later setCells calls leave the loaded
                // layer untouched. Only the first eligible tile layer is used.
                System.arraycopy(d, 0,
                                 collisionBits, 0, size);
                break;
            }
        }
        
        // Collidable Regions Over the Map
        for (int i = 0; i < mapLayers.size(); i++) {
            if (getLayerFlag(i) == 0 &&
                    layerInfo[i * 2 + 0] == TMX_COLLISION_BOUNDS) {
                final short[] r = ((short[]) mapLayers.elementAt(i));
                // Rectangles are applied after the bitmap so they overwrite it with 1.
                setCells(r[0], r[1], r[2], r[3], (byte) 1);
            }
        }
        
        // Update Map Listeners
        for (int i = 0; i < listeners.size(); i++) {
            ((Actor) listeners.elementAt(i)).occupyCells(this);
        }
    }
    
    /**
     * Set all the cells in the region to <code>value</code>.
     * <code>width</code> and <code>height</code> are the exclusive end
     * column and row.
     */
    public final void setCells(int startX, int startY,
                               int width, int height,
                               byte value) {
        // The ends are exclusive and nothing is clipped. The caller keeps the region inside the
        // grid, or writes land in the next row or go past the array.
        for (int i = startX; i < width; i++) {
            for (int j = startY; j < height; j++) {
                final int offset = i + (j * cellColumns);
                // Uses the same packing as cellAt. For example, offset 5 gives shift 4, bits 5 and
                // 4 of byte 1. The value must be 0 to 3, since it is not masked and a larger one
                // would spill into neighbouring cells.
                final int shift = 6 - ((offset & 3) << 1);
                collisionBits[offset >> 2] &= ~(3 << shift);
                collisionBits[offset >> 2] |= value << shift;
            }
        }
    }
    
    /**
     * Get the 2-bit value of the cell at <code>x</code>, <code>y</code>,
     * or 0 when there is no cache.
     */
    private byte cellAt(int x, int y) {
        if (!hasCache()) {
            return 0;
        } else {
            final int offset = x + (y * cellColumns);
            // Cells are packed four per byte as 2-bit values, the first cell in the top two bits.
            // For example, offset 5 reads byte 1: the shift of 2 drops cell 4, the mask drops the
            // sign bits, and the right shift by 6 leaves cell 5 as 0 to 3.
            return (byte) ((((int) ((collisionBits[offset >> 2]) << ((offset & 3) << 1))) & 0xff) >> 6);
        }
    }
}
