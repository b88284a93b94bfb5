/*
 * Turns an Android Bitmap, or a packed row of bits, into printer raster commands and writes them
 * to a PrinterConnection. printBitmap checks the width mode and margin, sizes the output, and
 * dithers the image into a BitMatrix with ditherToBits; printData builds the matrix with
 * unpackBits instead. Both hand the matrix to one of three send routines, chosen by
 * CompressionMode. Each send routine writes a command preamble, encodes each matrix row with its
 * matching encode method, and flushes a ByteBuilder to the connection once it reaches
 * MAX_BUFFER_SIZE. In the matrix a pixel value of 0 is black and becomes a set bit in the output,
 * most significant bit first.
 */
package it.custom.printer.api.android.raster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;

import java.io.ByteArrayOutputStream;

/**
 * Stateless helper: every member is static, and each print call builds its own matrix and output
 * buffer.
 */
public class RasterImageEncoder {
    /**
     * Rows of gap used when a caller passes a negative pageLengthPx; zero or positive values are
     * used as given.
     */
    private static final int DEFAULT_PAGE_GAP = 16;
    private static final int ZERO_VALUE = 0;

    /**
     * Chooses the row encoder and send routine. NONE pairs encodeRow with sendUncompressed, FE_RLE
     * pairs encodeRleRow with sendFeRle, and SINGLE_LINE pairs encodeSingleLineRow with
     * sendSingleLine.
     */
    public enum CompressionMode {
        NONE,
        FE_RLE,
        SINGLE_LINE
    }
    
    /**
     * Flush threshold for the output buffer. It is checked only after a row is appended, so one
     * write can exceed it by up to one encoded row.
     */
    private static final int MAX_BUFFER_SIZE = 204800; // 200KB

    /**
     * Command fragments that the send routines append, in a fixed order, around the row data.
     * CMD_BLANK_ROW is written whole in place of a row that encodeRow returns null for.
     */
    private static final int[] CMD_CANCEL = { 0x18 };
    private static final int[] CMD_GRAPHICS_MODE = { 0x1B, 0x2A, 0x74 }; //+ mode
    private static final int[] CMD_ROW_R = { 0x52 };
    private static final int[] CMD_PAGE_LENGTH = { 0x1B, 0x26, 0x6C }; //+ page length
    private static final int[] CMD_PAGE_P = { 0x50 };
    private static final int[] CMD_PAGE_LENGTH_CHECK = { 0x1B, 0x26, 0x6C };
    private static final int[] CMD_PAGE_T = { 0x54 };
    private static final int[] CMD_COMPRESS_NONE = { 0x1B, 0x2A, 0x62, 0x30, 0x4D };
    private static final int[] CMD_COMPRESS_FE_RLE = { 0x1B, 0x2A, 0x62, 0x32, 0x4D };
    private static final int[] CMD_DATA_START = { 0x1B, 0x2A, 0x70 };
    private static final int[] CMD_DATA_END = { 0x58 };
    private static final int[] CMD_SKIP_START = { 0x1B, 0x2A, 0x70 };
    private static final int[] CMD_SKIP_END = { 0x59 };
    private static final int[] CMD_RLE_HEADER = { 0x1B, 0x2A, 0x62 };
    private static final int[] CMD_RLE_TRAILER = { 0x57 };
    private static final int[] CMD_BLANK_ROW = { 0x1B, 0x2A, 0x62, 0x31, 0x57, 0x00 };
    private static final int[] CMD_PAGE_END = { 0x1B, 0x2A, 0x72, 0x42 };
    
    private static final int[] CMD_BYTE_DATA = { 0x1B, 0x41 }; // 'A'
    private static final int[] CMD_GS_W = { 0x1D, 0x57 };
    
    /**
     * Returns a 0..255 gray level for one pixel, where 0 is black. Alpha is not read, so a fully
     * transparent pixel is judged by its color channels alone.
     */
    public static int grayAt(final Bitmap src, final int x, final int y) {
        int pixel;
        try {
            pixel = src.getPixel(x, y);
        } catch (Exception ex) {
            // A coordinate that getPixel rejects reads as 0, which is black.
            pixel = 0;
        }
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        
        // Equal channels are already gray and are returned as they are, without rounding through
        // the weighted sum.
        if (r == g && g == b)
            return b;
        
        // Weighted luminance, truncated to int; for example pure red (255,0,0) gives 0.3*255 =
        // 76.5, which becomes 76.
        return (int) (0.3 * r + 0.59 * g + 0.11 * b);
    }
    
    /**
     * Encodes the bitmap with the given format and quality into memory, then decodes those bytes
     * into a new Bitmap, so the result carries whatever loss that format and quality introduce.
     */
    public static Bitmap recompress(final Bitmap input, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        input.compress(format, quality, stream);
        byte[] byteArray = stream.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, ZERO_VALUE, byteArray.length);
    }
    
    public static void printBitmap(final PrinterConnection c, final RasterImageEncoder.CompressionMode compression, final Bitmap src, final int mode, final int leftMarginP, final int widthMode, int widthP, final int pageWidthP, final boolean pageLengthCheck, final int pageLengthPx) throws CustomException {
        if (src == null) {
            throw new CustomException(1L, "image Null");
        }
        
        // Accepts widthMode 0 (original width), 1 (fit to page), 2 (scale to widthP) and 3. Mode 3
        // takes the default branch of the sizing switch below.
        if (widthMode < 0 || widthMode > 3) {
            throw new CustomException(2L);
        }
        
        // For mode 2, a non-positive widthP means the image's own width, which must still fit in
        // pageWidthP.
        if (widthMode == 2 && widthP <= 0) {
            widthP = src.getWidth(); //force full image width
            Logger.log("imgWidth = 0. Forced to Image Width: " + widthP);
        }
        
        if (widthMode == 2 && (widthP <= 0 || widthP > pageWidthP)) {
            throw new CustomException(2L);
        }
        
        // leftMarginP 0 means left, -1 center and -2 right; any other value is taken as a pixel
        // margin. For example, a 400-pixel image on a 640-pixel page in mode 0 centers at
        // (640-400)/2 = 120 and right-aligns at 240. With mode 3, -1 and -2 stay negative and are
        // rejected by the range check below.
        int lm = leftMarginP;
        if (lm == 0) {
            lm = 0;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: " + lm);
        } else if (lm == -1) {
            if (widthMode == 0) {
                lm = (pageWidthP - src.getWidth()) / 2;
            } else if (widthMode == 1) {
                lm = 0;
            } else if (widthMode == 2) {
                lm = (pageWidthP - widthP) / 2;
            }
            
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: " + lm);
        } else if (lm == -2) {
            if (widthMode == 0) {
                lm = pageWidthP - src.getWidth();
            } else if (widthMode == 1) {
                lm = 0;
            } else if (widthMode == 2) {
                lm = pageWidthP - widthP;
            }
            
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: " + lm);
        }
        
        // The margin must leave at least one pixel column on the page. A centered or right-aligned
        // image wider than the page produces a negative margin and fails here.
        if (lm < 0 || lm > pageWidthP - 1) {
            throw new CustomException(2L);
        }
        
        // For mode 2 the scaled image plus its margin must fit on the page, so the overflow branch
        // in the switch below does not run for this mode.
        if (widthMode == 2 && (widthP + lm) > pageWidthP) {
            throw new CustomException(2L);
        }
        
        int outWidthMax = 0;
        int outHeight = src.getHeight();
        int outWidth = src.getWidth();
        
        switch (widthMode) {
            case 0: // original width
                
                // The matrix keeps the full source width even when it overruns the page. Each row
                // encoder later cuts the row at pageWidthP minus the margin; for example a
                // 700-pixel image at margin 0 on a 640-pixel page sends 640 pixels per row.
                if ((outWidth + lm) > pageWidthP) {
                    outWidthMax = pageWidthP - lm;
                    outHeight = src.getHeight();
                    outWidth = src.getWidth();
                } else {
                    outHeight = src.getHeight();
                    outWidth = src.getWidth();
                    outWidthMax = outWidth;
                }
                
                break;
            // Height keeps the aspect ratio in integer math; for example a 400x300 source on a
            // 640-pixel page with margin 0 becomes 640 x (300*640/400) = 640 x 480.
            case 1: // fit to page
                outWidth = pageWidthP - lm;
                outHeight = (src.getHeight() * outWidth / src.getWidth());
                outWidthMax = outWidth;
                break;
            case 2: // scaled to widthP
                outWidth = widthP;
                outHeight = (src.getHeight() * outWidth / src.getWidth());
                if ((widthP + lm) > pageWidthP) {
                    outWidthMax = pageWidthP - lm;
                } else {
                    outWidthMax = outWidth;
                }
                
                break;
            // Mode 3 keeps the source width and height unscaled.
            default:
                outWidth = src.getWidth();
                break;
        }
        
        Logger.log("New Output Image : " + outWidth + " x " + outHeight);
        Logger.log("Left Margin: " + lm);
        
        BitMatrix matrix = ditherToBits(src, outWidth, outHeight, outWidthMax);
        Logger.log("Converted to BW");
        
        Logger.log("Start send data to printer");
        // A null compression matches no branch, so nothing is sent.
        if (compression == CompressionMode.NONE) {
            Logger.log("Compression : NONE");
            sendUncompressed(c, matrix, mode, lm, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        } else if (compression == CompressionMode.FE_RLE) {
            Logger.log("Compression : FE-RLE");
            sendFeRle(c, matrix, mode, lm, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        } else if (compression == CompressionMode.SINGLE_LINE) {
            Logger.log("Compression : NONE (SINGLE LINE)");
            sendSingleLine(c, matrix, mode, lm, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        }
        Logger.log("End send data to printer");
    }
    
    /**
     * Resamples src to outWidth x outHeight by nearest neighbor and thresholds it with
     * Floyd–Steinberg error diffusion into a BitMatrix, where 1 is white and 0 is black. The
     * pixels are set left to right, so each row's lastBlackRow ends at its rightmost black pixel.
     */
    public static BitMatrix ditherToBits(Bitmap src, int outWidth, int outHeight, int outWidthMax) {
        int width = src.getWidth();
        int height = src.getHeight();
        
        Logger.log("Create imageOutColors");
        BitMatrix imageOutColors = new BitMatrix(outWidth, outHeight);
        Logger.log("Create imageOutColors End");
        
        Logger.log("Create dErr");
        // Error buffer per column: index 0 holds error for the current row and index 1 collects
        // error for the next row.
        int[][] dErr = new int[outWidth][2];
        for (int x = 0; x < outWidth; ++x) {
            dErr[x][1] = 0;
            dErr[x][0] = 0;
        }
        Logger.log("Create dErr End");
        
        final int THRESHOLD = 128;
        Logger.log("Threshold: " + THRESHOLD);
        
        //Rapporto Scala
        double rapX = (double) width / (double) outWidth;
        double rapY = (double) height / (double) outHeight;
        Logger.log("rapX: " + rapX);
        Logger.log("rapY: " + rapY);
        
        int err;
        
        Logger.log("Start Dithering");
        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < (outWidth); ++x) {
                // Moves the next-row error into the current row and clears the slot for the row
                // about to be diffused into.
                dErr[x][0] = dErr[x][1];
                dErr[x][1] = 0;
            }
            
            int yp = (int) (y * rapY);
            
            for (int x = 0; x < outWidth; ++x) {
                // Nearest-neighbor sampling: with a 400-pixel-wide source and outWidth 200, rapX
                // is 2.0 and output x=10 reads source x=20.
                int xp = (int) (x * rapX);
                int ci = grayAt(src, xp, yp);
                // Pure black and pure white ignore the carried error, so solid areas print without
                // scattered dots.
                if (ci == ZERO_VALUE || ci == 0xFF) {
                    err = ci;
                } else {
                    err = ci + dErr[x][0];
                }
                
                byte color;
                
                // A white pixel keeps err-255 as its (negative) error, and a black pixel keeps err
                // unchanged. For example gray 100 with no carried error turns black and pushes
                // 700>>4 = 43 to the right, 300>>4 = 18 below-left, 500>>4 = 31 below and 100>>4 =
                // 6 below-right.
                if (err >= THRESHOLD) {
                    color = 1;
                    err -= 255;
                } else {
                    color = 0;
                }
                
                imageOutColors.set(x, y, color);
                
                // Error is spread with the weights 7, 3, 5 and 1 sixteenths. The shift rounds
                // toward negative infinity, so a negative error of -55 sends (-385)>>4 = -25 to
                // the right. Each neighbor is skipped at the image edge so the array indexes stay
                // in range.
                if (x < (outWidth - 1)) {
                    dErr[x + 1][0] += (err * 7) >> 4;
                }
                
                if ((x > 0) && (y < (outHeight - 1))) {
                    dErr[x - 1][1] += (err * 3) >> 4;
                }
                
                if (y < (outHeight - 1)) {
                    dErr[x][1] += (err * 5) >> 4;
                }
                
                if ((x < (outWidth - 1)) && (y < (outHeight - 1))) {
                    dErr[x + 1][1] += err >> 4;
                }
            }
        }
        Logger.log("End Dithering");
        
        return imageOutColors;
    }
    
    /**
     * Expands each source byte into 8 columns, most significant bit first, and repeats the same
     * column values down all rows. A set bit becomes black (0) and a clear bit white (0xFF), so
     * the byte 0xA0 makes columns 0 and 2 black in every row.
     */
    public static BitMatrix unpackBits(final ByteBuilder src, final int rows) {
        int width = src.size() << 3;
        
        Logger.log("Create imageOutColors");
        BitMatrix dst = new BitMatrix(width, rows);
        Logger.log("Create imageOutColors End");
        
        Logger.log("Start Dithering");
        for (int i = 0; i < src.size(); ++i) {
            int value = ByteUtils.toUnsigned(src.getByte(i));
            int mask = 0x80;
            
            for (int j = 0; j < 8; ++j) {
                int trasparent = 0xFF; // opaco
                if ((value & mask) != 0) {
                    trasparent = 0x00; // trasparente
                }
                
                byte c = ByteUtils.toByte(trasparent);
                // Columns are filled in increasing order, so each row's lastBlackRow ends at its
                // rightmost black column.
                for (int k = 0; k < rows; ++k) {
                    dst.set((i << 3) + j, k, c);
                }
                
                mask >>= 1;
            }
        }
        Logger.log("End Dithering");
        
        return dst;
    }
    
    /**
     * Packs one matrix row into bytes after lm blank margin bits, run-length encodes those bytes,
     * and returns header, length, trailer and data. It returns null only when no pixel position is
     * left to encode, for example a zero-width matrix with no margin.
     */
    public static ByteBuilder encodeRleRow(final BitMatrix pixels, final int y, final int width, final int lm) {
        ByteBuilder out = new ByteBuilder();
        
        ByteBuilder data = new ByteBuilder();
        
        // maxLineRow ends up as the number of matrix pixels read after the margin. When the matrix
        // fits, it is pixels.width + lm, and the positions past the matrix width read white from
        // BitMatrix.get.
        int maxLineRow = pixels.width;
        // Caps the row's pixels at the page width less the margin.
        if ((maxLineRow + lm) > width) {
            maxLineRow = width - lm;
        } else {
            maxLineRow += lm;
        }
        
        // getLastBlackRow is the rightmost black x plus one, so the row stops after its last black
        // pixel; for example a last black pixel at x=299 leaves 300 pixels. A row with no black
        // still yields 1, so one white pixel is encoded and the row is not null.
        int lastBlackRow = pixels.getLastBlackRow(y);
        
        if (lastBlackRow <= maxLineRow) {
            maxLineRow = lastBlackRow;
        }
        
        if (maxLineRow > 0) {
            // Sized to the page width in pixels, which is at least the number of bytes the margin
            // and pixels can fill.
            int[] bitoutdata = new int[width];
            int value = 0;
            int mask = 0x80;
            int pos = 0;
            
            // Margin pixels add only zero bits. With lm=12 one zero byte is stored and the first
            // image pixel lands in bit 0x08 of the next byte.
            for (int x = 0; x < lm; ++x) {
                mask >>= 1;
                if (mask == 0) {
                    bitoutdata[pos] = value;
                    ++pos;
                    value = 0;
                    mask = 0x80;
                }
            }
            
            for (int x = 0; x < maxLineRow; ++x) {
                if (pixels.get(x, y) == 0) {
                    value |= mask;
                }
                mask >>= 1;
                
                if (mask == 0) {
                    bitoutdata[pos] = value;
                    ++pos;
                    value = 0;
                    mask = 0x80;
                }
            }
            
            // Stores a partly filled last byte; its unused low bits stay zero (white).
            if (mask != 0x80) {
                bitoutdata[pos] = value;
                ++pos;
            }
            
            // Repeated bytes become symbol, symbol, count, and single bytes are copied once. For
            // example 00 00 00 FF encodes as 00 00 03 FF with rledata 4. A run is cut at 250, so
            // 300 equal bytes become s s 250 s s 50.
            int count = 0;
            int lastsym = -1;
            int sym;
            
            int rledata = 0;
            
            for (int i = 0; i < pos; ++i) {
                sym = bitoutdata[i];
                
                // skip the first sym
                if (lastsym != -1) {
                    // increase the count if both syms are the same
                    // and we have not reached the maximum count
                    if (lastsym == sym && count < 250) {
                        ++count;
                        continue;
                    }

                    // rledata counts the bytes written to data.
                    // the previous symbol is always written once.
                    data.appendByte(lastsym);

                    // a run of more than one is written as symbol, symbol, count
                    if (count == 1) {
                        // already in array
                        ++rledata;
                    } else {
                        // store the run symbol
                        data.appendByte(lastsym);
                        // store the run count
                        data.appendByte(count);
                        rledata += 2;
                        rledata += 1;
                    }
                } // lastsym!=-1
                count = 1;
                lastsym = sym;
            } // for i...
            
            // Flushes the final run. maxLineRow > 0 guarantees at least one packed byte, so
            // lastsym is a real symbol here and not -1.
            data.appendByte(lastsym);
            if (count == 1) {
                ++rledata;
            } else {
                data.appendByte(lastsym);
                data.appendByte(count);
                rledata += 2;
                rledata += 1;
            }
            
            // build header
            out.appendUnsigned(CMD_RLE_HEADER);
            // The header carries the encoded length, which equals data.size() since every appended
            // byte is counted.
            out.appendInt(rledata);

            // build trailer
            out.appendUnsigned(CMD_RLE_TRAILER);
            
            //build line
            out.appendBuilder(data);
        } else {
            out = null;
        }
        return out;
        
    }
    
    /**
     * Same bit packing and trimming as encodeRleRow, but the packed bytes go out as they are, with
     * their byte count in the header. Returns null under the same condition.
     */
    public static ByteBuilder encodeRow(final BitMatrix pixels, final int y, final int width, final int lm) {
        ByteBuilder out = new ByteBuilder();
        ByteBuilder data = new ByteBuilder();
        
        int maxLineRow = pixels.width;
        if ((maxLineRow + lm) > width) {
            maxLineRow = width - lm;
        } else {
            maxLineRow += lm;
        }
        
        int lastBlackRow = pixels.getLastBlackRow(y);
        
        if (lastBlackRow <= maxLineRow) {
            maxLineRow = lastBlackRow;
        }
        
        if (maxLineRow > 0) {
            int value = 0;
            int mask = 0x80;
            
            // Margin bits are zeros, and each full group of 8 appends a zero byte straight to
            // data.
            for (int x = 0; x < lm; ++x) {
                mask >>= 1;
                if (mask == 0) {
                    data.appendByte(value);
                    value = 0;
                    mask = 0x80;
                }
            }
            
            for (int x = 0; x < maxLineRow; ++x) {
                if (pixels.get(x, y) == 0) {
                    value |= mask;
                }
                mask >>= 1;
                
                if (mask == 0) {
                    data.appendByte(value);
                    value = 0;
                    mask = 0x80;
                }
            }
            
            if (mask != 0x80) {
                data.appendByte(value);
            }
            
            // build header
            out.appendUnsigned(CMD_RLE_HEADER);
            out.appendInt(data.size());
            // build trailer
            out.appendUnsigned(CMD_RLE_TRAILER);
            
            //build line
            out.appendBuilder(data);
        } else {
            out = null;
        }
        return out;
    }
    
    /**
     * Same packing and trimming as encodeRow, but prefixed with CMD_GS_W and a single length byte,
     * with no trailer. Returns null under the same condition.
     */
    public static ByteBuilder encodeSingleLineRow(final BitMatrix pixels, final int y, final int width, final int lm) {
        ByteBuilder out = new ByteBuilder();
        ByteBuilder data = new ByteBuilder();
        
        int maxLineRow = pixels.width;
        if ((maxLineRow + lm) > width) {
            maxLineRow = width - lm;
        } else {
            maxLineRow += lm;
        }
        
        int lastBlackRow = pixels.getLastBlackRow(y);
        
        if (lastBlackRow <= maxLineRow) {
            maxLineRow = lastBlackRow;
        }
        
        if (maxLineRow > 0) {
            int value = 0;
            int mask = 0x80;
            
            for (int x = 0; x < lm; ++x) {
                mask >>= 1;
                if (mask == 0) {
                    data.appendByte(value);
                    value = 0;
                    mask = 0x80;
                }
            }
            
            for (int x = 0; x < maxLineRow; ++x) {
                if (pixels.get(x, y) == 0) {
                    value |= mask;
                }
                mask >>= 1;
                
                if (mask == 0) {
                    data.appendByte(value);
                    value = 0;
                    mask = 0x80;
                }
            }
            
            if (mask != 0x80) {
                data.appendByte(value);
            }
            
            // build header
            out.appendUnsigned(CMD_GS_W);
            out.appendByte(data.size());
            
            //build line
            out.appendBuilder(data);
        } else {
            out = null;
        }
        return out;
    }
    
    /**
     * Sends the matrix as one page of uncompressed rows: graphics mode, a page length of height
     * plus the gap, an optional page-length check, an initial skip of pageLengthPx rows, each row,
     * and then the page end. Rows are sent in order from 0 to height-1.
     */
    public static void sendUncompressed(final PrinterConnection c, final BitMatrix matrix, final int mode, final int lm, final int height, final int imageWidthP, final boolean pageLengthCheck, int pageLengthPx) throws CustomException {
        ByteBuilder out = new ByteBuilder();
        if(pageLengthPx < 0){
            pageLengthPx = DEFAULT_PAGE_GAP;
        }
        // The page holds the leading gap plus every image row; for example 480 rows with the
        // default gap make 496.
        int realHeightForm = height + pageLengthPx;

        // graphics mode
        out.appendUnsigned(PrinterCommands.PROBE_EPOS_TAG);
        out.appendUnsigned(CMD_GRAPHICS_MODE);
        out.appendInt(mode);
        // row
        out.appendUnsigned(CMD_ROW_R);
        
        // form
        out.appendUnsigned(CMD_PAGE_LENGTH);
        out.appendInt(realHeightForm);
        out.appendUnsigned(CMD_PAGE_P);
        
        // conditional page length verification
        if (pageLengthCheck) {
            out.appendUnsigned(CMD_PAGE_LENGTH_CHECK);
            // The check value is the page width plus 16.
            out.appendInt(imageWidthP + 16);
            out.appendUnsigned(CMD_PAGE_T);
        }

        // no compression
        out.appendUnsigned(CMD_COMPRESS_NONE);
        
        // data start
        // skip pageLengthPx rows
        out.appendUnsigned(CMD_SKIP_START);
        out.appendInt(pageLengthPx);
        out.appendUnsigned(CMD_SKIP_END);
        out.appendUnsigned(CMD_DATA_START);
        out.appendInt(ZERO_VALUE);
        out.appendUnsigned(CMD_DATA_END);
        
        // images
        Logger.log("Send GAM Page");
        
        // Every row from 0 to height-1 is written, so row positions on the page need no explicit
        // skips.
        for (int i = 0; i < height; ++i) {
            ByteBuilder line = encodeRow(matrix, i, imageWidthP, lm);
            // A null row is replaced by CMD_BLANK_ROW so that later rows keep their vertical
            // position.
            if (line == null) {
                // all space
                out.appendUnsigned(CMD_BLANK_ROW);
            } else {
                out.appendBuilder(line);
                
                // Flushing writes everything so far, including the preamble on the first flush,
                // and reset starts a fresh buffer. The trailing commands always go out in the
                // final write.
                if (out.size() >= MAX_BUFFER_SIZE) {
                    c.write(out.toByteArray());
                    out.reset();
                }
            }
        }
        Logger.log("Send GAM Page End");
        // end page
        out.appendUnsigned(CMD_COMPRESS_NONE);
        out.appendUnsigned(CMD_PAGE_END);
        
        // blit it out
        c.write(out.toByteArray());
    }
    
    /**
     * Same page framing as sendUncompressed, but rows are FE-RLE encoded and null rows are left
     * out and replaced by a skip to the next row that has data.
     */
    public static void sendFeRle(final PrinterConnection c, final BitMatrix matrix, final int mode, final int lm, final int height, final int imageWidthP, final boolean pageLengthCheck, int pageLengthPx) throws CustomException {
        ByteBuilder out = new ByteBuilder();
        if(pageLengthPx < 0){
            pageLengthPx = DEFAULT_PAGE_GAP;
        }
        int realHeightForm = height + pageLengthPx;
        
        // set graphics mode
        out.appendUnsigned(PrinterCommands.PROBE_EPOS_TAG);
        out.appendUnsigned(CMD_GRAPHICS_MODE);
        out.appendInt(mode);
        // row
        out.appendUnsigned(CMD_ROW_R);
        
        out.appendUnsigned(CMD_PAGE_LENGTH);
        out.appendInt(realHeightForm);
        out.appendUnsigned(CMD_PAGE_P);
        
        if (pageLengthCheck) {
            out.appendUnsigned(CMD_PAGE_LENGTH_CHECK);
            out.appendInt(imageWidthP + 16);
            out.appendUnsigned(CMD_PAGE_T);
        }

        // fe-rle compression
        out.appendUnsigned(CMD_COMPRESS_FE_RLE);
        
        // skip pageLengthPx rows
        out.appendUnsigned(CMD_SKIP_START);
        out.appendInt(pageLengthPx);
        out.appendUnsigned(CMD_SKIP_END);
        out.appendUnsigned(CMD_DATA_START);
        out.appendInt(ZERO_VALUE);
        out.appendUnsigned(CMD_DATA_END);
        
        // images
        Logger.log("Send GAM Page");
        
        // Counts consecutive null rows since the last row that was written. Null rows at the
        // bottom of the image produce no command at all.
        int emptyRows = 0;
        
        for (int i = 0; i < height; ++i) {
            ByteBuilder line = encodeRleRow(matrix, i, imageWidthP, lm);
            if (line == null) {
                emptyRows++;
            } else {
                if (emptyRows != 0) {
                    // jump past the skipped empty rows
                    out.appendUnsigned(CMD_SKIP_START);
                    // The skip target is absolute: the row index plus the leading gap. For
                    // example, with gap 16, rows 5 to 9 null and row 10 holding data, the skip
                    // goes to row 26.
                    out.appendInt(i + pageLengthPx);
                    out.appendUnsigned(CMD_SKIP_END);
                    emptyRows = 0;
                }
                
                out.appendBuilder(line);
                
                if (out.size() >= MAX_BUFFER_SIZE) {
                    c.write(out.toByteArray());
                    out.reset();
                }
            }
        }
        Logger.log("Send GAM Page End");
        
        // end page
        out.appendUnsigned(CMD_COMPRESS_NONE);
        out.appendUnsigned(CMD_PAGE_END);
        
        // blit it out
        c.write(out.toByteArray());
    }
    
    /**
     * Sends rows in the single-line form: a cancel byte, graphics mode, the gap as a row feed,
     * then each encoded row. Gaps of null rows are folded into row feeds. Unlike the other two
     * routines, it sets no page length and writes no page-end or compression command.
     */
    public static void sendSingleLine(final PrinterConnection c, final BitMatrix matrix, final int mode, final int lm, final int height, final int imageWidthP, final boolean pageLengthCheck, int pageLengthPx) throws CustomException {
        ByteBuilder out = new ByteBuilder();
        if(pageLengthPx < 0){
            pageLengthPx = DEFAULT_PAGE_GAP;
        }
        
        // cancel with CAN
        out.appendUnsigned(CMD_CANCEL);
        // set graphics mode
        out.appendUnsigned(CMD_GRAPHICS_MODE);
        out.appendInt(mode);

        // row
        out.appendUnsigned(CMD_ROW_R);
        
        // gap of pageLengthPx rows
        out.appendUnsigned(CMD_BYTE_DATA);
        // Gap as two bytes, high byte first; the default 16 becomes 0x00 0x10. Only the low 16
        // bits are sent.
        out.appendByte((pageLengthPx >> 8) & 0xFF);
        out.appendByte(pageLengthPx & 0xFF);
        
        // images
        Logger.log("Send Data");
        // The feed here counts rows relative to the last printed row, unlike the absolute skip in
        // sendFeRle; for example 300 empty rows send 0x01 0x2C. Empty rows at the end send
        // nothing.
        int emptyRows = 0;
        for (int i = 0; i < height; ++i) {
            ByteBuilder line = encodeSingleLineRow(matrix, i, imageWidthP, lm);
            if (line == null) {
                emptyRows++;
            } else {
                if (emptyRows != 0) {
                    out.appendUnsigned(CMD_BYTE_DATA);
                    out.appendByte((emptyRows >> 8) & 0xFF);
                    out.appendByte(emptyRows & 0xFF);
                    emptyRows = 0;
                }
                
                out.appendBuilder(line);
                
                if (out.size() >= MAX_BUFFER_SIZE) {
                    c.write(out.toByteArray());
                    out.reset();
                }
            }
        }
        Logger.log("Send Data End");

        // blit it out
        c.write(out.toByteArray());
    }
    
    /**
     * Prints a single packed row of bits repeated height times: each byte of in gives 8 pixel
     * columns, unpacked by unpackBits, and then sent like printBitmap's matrix.
     */
    public static void printData(final PrinterConnection c, final CompressionMode compression, final ByteBuilder in, final int mode, final int height, final int lm, final int pageWidthP, final boolean pageLengthCheck, final int pageLengthPx) throws CustomException {
        if (in == null) {
            throw new CustomException(10L, "Data Null");
        }
        
        // Same alignment codes as printBitmap, measured on in.size()*8 pixels; for example 40
        // bytes (320 pixels) on a 640-pixel page center at 160 and right-align at 320.
        int lefMarginP = lm;
        if (lefMarginP == 0) {
            lefMarginP = 0;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: " + lefMarginP);
        } else if (lefMarginP == -1) {
            lefMarginP = (pageWidthP - (in.size() << 3)) / 2;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: " + lefMarginP);
        } else if (lefMarginP == -2) {
            lefMarginP = pageWidthP - (in.size() << 3);
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: " + lefMarginP);
        }
        
        // Only the margin is range-checked here. A pattern wider than the page minus the margin is
        // cut by the row encoders at the page width.
        if (lefMarginP < 0 || lefMarginP > pageWidthP - 1) {
            throw new CustomException(2L);
        }
        
        int outWidth = (in.size() << 3);
        int outHeight = height;
        
        
        Logger.log("New Output Image : " + outWidth + " x " + outHeight);
        Logger.log("Left Margin: " + lefMarginP);
        
        BitMatrix matrix = unpackBits(in, outHeight);
        Logger.log("Converted to BW");
        
        Logger.log("Start send data to printer");
        // As in printBitmap, a null compression sends nothing.
        if (compression == CompressionMode.NONE) {
            Logger.log("Compression : NONE");
            sendUncompressed(c, matrix, mode, lefMarginP, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        } else if (compression == CompressionMode.FE_RLE) {
            Logger.log("Compression : FE-RLE");
            sendFeRle(c, matrix, mode, lefMarginP, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        } else if (compression == CompressionMode.SINGLE_LINE) {
            Logger.log("Compression : NONE (SINGLE LINE)");
            sendSingleLine(c, matrix, mode, lefMarginP, outHeight, pageWidthP, pageLengthCheck, pageLengthPx);
        }
        Logger.log("End send data to printer");
        
    }
}
