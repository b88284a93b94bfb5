package it.custom.printer.api.android.raster;

import it.custom.printer.api.android.util.ByteUtils;

/**
 * Holds one bit-level pixel per cell, indexed bits[x][y], with 0 meaning black, and tracks per row
 * the rightmost black column.
 */
final class BitMatrix {
    
    public int width;
    public int height;
    public byte[][] bits = null;
    public int[] lastBlackRow = null;
    
    /**
     * Creates a matrix of the given size with all pixels cleared.
     *
     * @param width  matrix width
     * @param height matrix height
     */
    BitMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new byte[width][height];
        this.lastBlackRow = new int[this.height];
        
        this.clear();
    }
    
    /**
     * <p>Gets the requested pixel value, where 0 means black.</p>
     *
     * @param x The horizontal component (i.e. width)
     * @param y The vertical component (i.e. height)
     * @return value of given pixel in matrix
     */
    byte get(int x, int y) {
        // Reads outside the matrix report white instead of throwing, so encoders may read past the
        // width; negative indices still throw.
        if (x < width && y < height) {
            return this.bits[x][y];
        } else {
            return ByteUtils.toByte(1); //white pixel
        }
    }
    
    /**
     * Returns a column count: one past the rightmost black pixel, so a row whose last black pixel
     * is at x=9 gives 10.
     */
    int getLastBlackRow(int y) {
        return this.lastBlackRow[y] + 1;
    }
    
    /**
     * After clearing, every pixel is 0, which reads as black, and each row's rightmost black
     * column is 0.
     */
    void clear() {
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bits[x][y] = 0;
            }
            
            lastBlackRow[y] = 0;
        }
    }
    
    /**
     * <p>Sets the given pixel value; a value of 0 marks it black.</p>
     *
     * @param x The horizontal component (i.e. width)
     * @param y The vertical component (i.e. height)
     */
    void set(int x, int y, byte value) {
        this.bits[x][y] = value;
        // Only black writes move the marker, and a later write at a smaller x overwrites it, so
        // the marker is the last black x written, not the largest.
        if (value == 0) {
            this.lastBlackRow[y] = x;
        }
    }
}
