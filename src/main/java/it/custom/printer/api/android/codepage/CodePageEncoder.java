/*
 * Turns text into printer bytes: ASCII passes through unchanged, and other characters become code
 * page byte values found by reverse lookup in tables built from JDK charsets. encodeString is the
 * entry point. Depending on its mode, it uses one fixed table, encodes through a named charset via
 * encodeCharBytes and encodeCodePoint, or walks a caller-supplied list of pages and writes a
 * page-select command before each character it finds. lookupSequence maps a page constant to one
 * of the CodePageTables arrays and searches that array linearly; the arrays are built once, when
 * CodePageTables is first initialized.
 */
package it.custom.printer.api.android.codepage;

import it.custom.printer.api.android.util.ByteBuilder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class CodePageEncoder {

    /**
     * Mode value for encodeString's forcedPage that bypasses the tables and encodes with the named
     * charset instead.
     */
    public static final int NO_CODE_PAGE = -1;

    /**
     * The page constants are keys for lookupSequence, which maps them to tables out of numeric
     * order, for example CODE_PAGE_1 to table2 and CODE_PAGE_10 to table1.
     */
    public static final int CODE_PAGE_0 = 0;

    public static final int CODE_PAGE_1 = 1;

    public static final int CODE_PAGE_2 = 2;

    public static final int CODE_PAGE_3 = 3;

    public static final int CODE_PAGE_4 = 4;

    public static final int CODE_PAGE_5 = 5;

    public static final int CODE_PAGE_6 = 6;

    public static final int CODE_PAGE_7 = 7;

    public static final int CODE_PAGE_8 = 8;

    public static final int CODE_PAGE_9 = 9;

    public static final int CODE_PAGE_10 = 10;

    /**
     * Byte written for any character that no table or charset could encode, and returned by
     * lookupSequence for an unknown page constant.
     */
    private static final int REPLACEMENT_CHAR = 0x3F;

    /**
     * Written before a page byte to switch the printer's page; it is added through appendUnsigned.
     */
    private static final int[] SELECT_PAGE_PREFIX = {0x1B, 0x74};

    /**
     * Returns the bytes of codePoint on the given page, or null when that page's table lacks it.
     * An unknown page yields a builder holding only the replacement byte, which callers treat as
     * found.
     */
    private static ByteBuilder lookupSequence(int codePoint, int codePage) {

        ByteBuilder res = new ByteBuilder();
        int[][] table = null;

        if (codePage == CODE_PAGE_0) {
            table = CodePageTables.table0;
        } else if (codePage == CODE_PAGE_1) {
            table = CodePageTables.table2;
        } else if (codePage == CODE_PAGE_2) {
            table = CodePageTables.table6;
        } else if (codePage == CODE_PAGE_3) {
            table = CodePageTables.table8;
        } else if (codePage == CODE_PAGE_4) {
            table = CodePageTables.table9;
        } else if (codePage == CODE_PAGE_5) {
            table = CodePageTables.table5;
        } else if (codePage == CODE_PAGE_6) {
            table = CodePageTables.table10;
        } else if (codePage == CODE_PAGE_7) {
            table = CodePageTables.table4;
        } else if (codePage == CODE_PAGE_8) {
            table = CodePageTables.table3;
        } else if (codePage == CODE_PAGE_9) {
            table = CodePageTables.table7;
        } else if (codePage == CODE_PAGE_10) {
            table = CodePageTables.table1;
        } else {
            res.appendByte(REPLACEMENT_CHAR);
            return res;
        }

        for (int i = 0; i < table.length; ++i) {
            int[] row = table[i];
            if (codePoint == row[0]) {
                int v = row[1];
                // Emits row[1] low byte first and always at least one byte, so a value of 0 still
                // gives one zero byte. Rows from build hold a single value in 0x80..0xFF, so for
                // them this writes exactly one byte.
                do {
                    int lsb = v & 0xFF;
                    res.appendByte(lsb);
                    v >>= 8;
                }
                while (v != 0);
                return res;
            }
        }

        // Null tells encodeString to try another page or to fall back to the replacement byte.
        return null;
    }


    /**
     * Encodes one code point with the named charset. Any exception, such as one from an unknown
     * charset name or from Character.toChars on an invalid code point, becomes a null result.
     */
    public static byte[] encodeCodePoint(int codePoint, String charset) {
        try {
            Charset cs = Charset.forName(charset);
            ByteBuffer bb = cs.encode(new String(Character.toChars(codePoint)));
            if (bb == null) {
                return null;
            }
            // Only the first limit() bytes of the backing array hold the encoded output, because
            // the array can be larger than that.
            byte[] res = new byte[bb.limit()];
            for (int i = 0; i < bb.limit(); ++i) {
                res[i] = bb.array()[i];
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * forcedPage: CODE_PAGE_0 selects pages from codePageTable, CODE_PAGE_1..CODE_PAGE_5
     * force the fixed pages 6..10, NO_CODE_PAGE encodes with the given charset.
     */
    public static byte[] encodeString(String text, int[][] codePageTable, int forcedPage, String charset) {
        int currentPage = -1;
        ByteBuilder res = new ByteBuilder();
        ByteBuilder seq = new ByteBuilder();

        // Works per UTF-16 char, so a supplementary character is handled as two surrogate chars,
        // each looked up on its own.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // ASCII goes out as its own byte in every mode, and no page switch is written for it.
            if (ch <= 127) {
                res.appendByte(ch);
                continue;
            }

            // The fixed modes send CODE_PAGE_1..CODE_PAGE_5 to page constants 6..10, and they
            // write no page-select command.
            if (forcedPage != CODE_PAGE_0) {
                if (forcedPage == CODE_PAGE_1) {
                    seq = lookupSequence(ch, CODE_PAGE_6);
                    if (seq != null) {
                        res.appendBuilder(seq);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                } else if (forcedPage == CODE_PAGE_2) {
                    seq = lookupSequence(ch, CODE_PAGE_7);
                    if (seq != null) {
                        res.appendBuilder(seq);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                } else if (forcedPage == CODE_PAGE_3) {
                    seq = lookupSequence(ch, CODE_PAGE_8);
                    if (seq != null) {
                        res.appendBuilder(seq);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                } else if (forcedPage == CODE_PAGE_4) {
                    seq = lookupSequence(ch, CODE_PAGE_9);
                    if (seq != null) {
                        res.appendBuilder(seq);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                } else if (forcedPage == CODE_PAGE_5) {
                    seq = lookupSequence(ch, CODE_PAGE_10);
                    if (seq != null) {
                        res.appendBuilder(seq);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                } else if (forcedPage == NO_CODE_PAGE) {
                    ByteBuilder seq2 = encodeCharBytes(ch, charset);
                    if (seq2 != null) {
                        res.appendBuilder(seq2);
                    } else {
                        res.appendByte(REPLACEMENT_CHAR);
                    }
                    continue;
                }
                // unknown modes emit nothing for non-ASCII characters
                continue;
            }

            // A currentPage of -1 means no page has been selected yet, so the first non-ASCII
            // character selects the first row of codePageTable. Each row is {page constant for
            // lookupSequence, page byte sent to the printer}. An empty codePageTable makes the [0]
            // access throw.
            if (currentPage == -1) {
                res.appendUnsigned(SELECT_PAGE_PREFIX);
                res.appendByte(codePageTable[0][1]);
                currentPage = 0;
            }

            // try every page once, starting from the last one that matched
            boolean found = false;
            // With two rows, a character missing from row 0's table but present in row 1's fails
            // the first try, moves currentPage to 1 and succeeds on the second; the next character
            // then starts at row 1. After a full miss, currentPage has advanced length times and
            // is back where it started.
            for (int tries = 0; tries < codePageTable.length; ++tries) {
                seq = lookupSequence(ch, codePageTable[currentPage][0]);
                if (seq != null) {
                    found = true;
                    break;
                }
                if (++currentPage >= codePageTable.length) {
                    currentPage = 0;
                }
            }
            if (found) {
                // The select command is written before every found character, even when the page
                // has not changed.
                res.appendUnsigned(SELECT_PAGE_PREFIX);
                res.appendByte(codePageTable[currentPage][1]);
                res.appendBuilder(seq);
            } else {
                res.appendByte(REPLACEMENT_CHAR);
            }
        }

        return res.toByteArray();
    }

    /**
     * Copies encodeCodePoint's bytes into a ByteBuilder and passes null through, so the caller
     * writes the replacement byte.
     */
    private static ByteBuilder encodeCharBytes(int codePoint, String charset) {
        ByteBuilder res = new ByteBuilder();
        byte[] bytes;
        bytes = encodeCodePoint(codePoint, charset);
        if (bytes == null) {
            return null;
        }
        for (int i = 0; i < bytes.length; ++i) {
            res.append(bytes[i]);
        }
        return res;
    }

    /**
     * Reverse-lookup tables, one per JDK code page charset, built during class initialization. An
     * unsupported charset name makes Charset.forName throw there, which fails the initialization.
     */
    static final class CodePageTables {

        public static int[][] table0 = build("IBM437");

        public static int[][] table1 = build("x-IBM737");

        public static int[][] table2 = build("IBM850");

        public static int[][] table3 = build("IBM852");

        public static int[][] table4 = build("IBM857");

        public static int[][] table5 = build("IBM00858");

        public static int[][] table6 = build("IBM860");

        public static int[][] table7 = build("IBM862");

        public static int[][] table8 = build("IBM863");

        public static int[][] table9 = build("IBM865");

        public static int[][] table10 = build("IBM866");

        /**
         * The page's rows {code point, byte} for its bytes 0x80..0xFF, from the JDK charset of
         * that code page.
         */
        private static int[][] build(String charset) {
            // The row index is b - 0x80, so the 128 rows follow byte order and ASCII is left to
            // encodeString. A byte the charset cannot decode becomes U+FFFD, so several rows may
            // share that code point, and lookupSequence returns the first of them.
            int[][] table = new int[128][];
            for (int b = 0x80; b <= 0xFF; ++b) {
                String ch = new String(new byte[] {(byte) b}, Charset.forName(charset));
                table[b - 0x80] = new int[] {ch.codePointAt(0), b};
            }
            return table;
        }

    }

}
