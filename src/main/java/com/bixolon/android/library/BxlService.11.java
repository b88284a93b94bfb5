package com.bixolon.android.library;
import java.nio.ByteBuffer;
import java.util.Random;

public class BxlService {
    private static final byte[] ESC_CR = { 0x0D };
    private static final byte[] ESC_LF = { 0x0A };
    private static final byte[] ESC_AlignNormal; /* Align left */
    private static final byte[] ESC_AlignCenter; /* Align center */
    private static final byte[] ESC_AlignRight; /* Align right */
    private static final byte[] GS_B_Enabled; /* White/Black Reverse Print ON */
    private static final byte[] GS_B_Disabled; /* Reverse Print OFF */
    private static byte[] GS_FontSize; /* font size */
    private static byte[] ESC_FontChar; /* font type */

    private boolean mIsPageMode = false;
    private int m_cCodePage = 0;
    private int m_cInterCharSet = 0;
    private byte[] iImage1 = null;
    private byte[] iImage2 = null;
    private int iImage1Size = 0;
    private int iImage2Size = 0;

    /**
     * Expands text with "ESC |" markup into printer bytes and queues them through inputOutBuffer.
     * It returns 0 when the appended NUL terminator is reached. A NUL inside buf also ends output
     * at that point.
     */
    private int ptrPrintEscText(byte[] buf, int iLen) {
        final byte[] ESC_FontUnderline = { 0x1B, 0x2D, 0x00 }; /* ESC - n : underline */
        final byte[] SaveGS_FontSize = new byte[3];
        int iCurPrn = 0;
        int iAddr = 0;
        int iSave_num2 = 0;
        int iOffset = 0;
        byte cChar = 0;
        byte cChar1 = 0;
        byte cChar2 = 0; /* sub command of the previous escape sequence */
        byte cChar3 = 0; /* command of the previous escape sequence */
        byte cCmd = 0;
        byte[] byBufBoth;
        // Twelve bytes hold exactly ESC_INIT (6) plus ESC t n (3) plus ESC ! 0 (3).
        byte[] setCharsetFeed = new byte[12];
        byte cBit = 0;
        byte cSave_num1 = 0;
        boolean bChSize = false;
        boolean bESC_OK = true;
        byte[] ESC_INIT = { 0x1B, 0x3D, 0x01, 0x1B, 0x61, 0x00 };
        byte[] ESC_PrintMode = { 0x1B, 0x21, 0x00 };

        byte[] SecurityCode = new byte[128];
        for (int i = 0; i < 128; i++) {
            SecurityCode[i] = 0;
        }

        // The MakeSecurityCode bytes are queued before any text. In page mode nothing is added.
        iOffset = MakeSecurityCode(SecurityCode);
        inputOutBuffer(SecurityCode, iOffset);

        // The copy gets one trailing zero so the loop below always meets a NUL and stops, even
        // when buf has none.
        byBufBoth = ByteBuffer.allocate(buf.length + 1).array();
        for (int i = 0; i < buf.length; i++) {
            byBufBoth[i] = buf[i];
        }
        byBufBoth[buf.length] = 0;

        iAddr = ESC_INIT.length;
        for (int i = 0; i < iAddr; i++) {
            setCharsetFeed[i] = ESC_INIT[i];
        }

        if (0 <= m_cCodePage) {
            setCharsetFeed[iAddr++] = (byte) 0x1B;
            setCharsetFeed[iAddr++] = (byte) 0x74;
            setCharsetFeed[iAddr++] = (byte) (m_cCodePage & 0xFF);
        }
        int iPrintModeSize = ESC_PrintMode.length;
        for (int i = 0; i < iPrintModeSize; i++) {
            setCharsetFeed[iAddr + i] = ESC_PrintMode[i];
        }
        iAddr += iPrintModeSize;

        // The same setup sequence is sent again at the terminator and on "N", so iOffset keeps its
        // length.
        inputOutBuffer(setCharsetFeed, iAddr);
        iOffset = iAddr;
        iAddr = 0;
        do {
            cChar = byBufBoth[iCurPrn];
            if (cChar == 0x00) {
                /* ----- Check Null char ----- */
                inputOutBuffer(setCharsetFeed, iOffset);

                inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);
                return 0;
            } else if (cChar == 0x0a) {
                /* ----- Check LF char ----- */
                if (cBit != cSave_num1) {
                    // ESC_FontChar is a shared static array. Its third byte is overwritten on each
                    // use.
                    ESC_FontChar[2] = (byte) cBit;
                    inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    cSave_num1 = cBit;
                }
                if (bChSize) {
                    bChSize = false;
                    inputOutBuffer(SaveGS_FontSize, 3);
                }
                inputOutBuffer(ESC_LF, ESC_LF.length);
                iCurPrn++;
                continue;
            } else if (cChar == 0x0d) {
                /* ----- Check CR char ----- */
                if (cBit != cSave_num1) {
                    ESC_FontChar[2] = (byte) cBit;
                    inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    cSave_num1 = cBit;
                }
                if (bChSize) {
                    bChSize = false;
                    inputOutBuffer(SaveGS_FontSize, 3);
                }
                inputOutBuffer(ESC_CR, ESC_CR.length);
                iCurPrn++;
                continue;
            }

            // Markup has the form ESC | [digits] [lower-case sub command] upper-case command. For
            // example "ESC|3lF" parses to number 3, sub command 'l' and command 'F', which prints
            // three line feeds.
            if (cChar == 0x1B) {
                /* ----- Check ESC CMD ----- */
                if (byBufBoth[iCurPrn + 1] != 0x7C) {
                    bESC_OK = false;
                }

                if (bESC_OK) {
                    /* ESC | [number] [sub command] command */
                    cChar1 = byBufBoth[iCurPrn + 2];
                    /* ----- Check Number ----- */
                    if ((cChar1 >= 0x30 && cChar1 <= 0x39)) {
                        iSave_num2 = 0;
                        iAddr = 0;
                        do {
                            // Decimal digits build the argument, so "12" gives 1*10 + 2 = 12.
                            iSave_num2 = iSave_num2 * 10 + (byBufBoth[(iCurPrn + 2) + iAddr] - 0x30);
                            iAddr++;
                            cChar1 = byBufBoth[(iCurPrn + 2) + iAddr];
                        } while ((cChar1 >= 0x30 && cChar1 <= 0x39));

                        // 45 is '-', the "no sub command" marker. Character style tests this value
                        // to tell the size form ("ESC|nC") from the lettered forms.
                        cChar2 = 45;
                        cChar3 = 45;
                    } else {
                        iSave_num2 = 0;
                        cChar2 = 45;
                        cChar3 = 45;
                        iAddr = 0;
                    }
                }

                if (bESC_OK) {
                    cChar1 = byBufBoth[(iCurPrn + 2) + iAddr];
                    if ((cChar1 >= 0x61 && cChar1 <= 0x7a)) {
                        /* lower-case sub command followed by the command letter */
                        cCmd = byBufBoth[(iCurPrn + 2) + iAddr + 1];
                        if ((cCmd >= 0x41 && cCmd <= 0x5a) || (cCmd >= 0x61 && cCmd <= 0x7a)) {
                            iAddr += 2;
                        } else {
                            iAddr++;
                            cCmd = cChar3;
                            bESC_OK = false;
                        }
                    } else if ((cChar1 >= 65 && cChar1 <= 90)) {
                        /* command letter only, the sub command is kept */
                        iAddr++;
                        cCmd = cChar1;
                        cChar1 = cChar2;
                    } else if (cChar1 == 0x76) {
                        cChar1 = cChar2;
                        cCmd = cChar3;
                    } else {
                        cChar1 = cChar2;
                        cCmd = cChar3;
                        bESC_OK = false;
                    }
                } else {
                    cChar1 = cChar2;
                    cCmd = cChar3;
                }

                if (bESC_OK) {
                    /* Let's String process */
                    iCurPrn += iAddr + 2;
                    switch (cCmd) {
                    case 0x46:
                        /* ----- Line feeds ----- */
                        if (iSave_num2 < 1) {
                            iSave_num2 = 1;
                        }
                        if (iSave_num2 != 0) {
                            if (cChar1 == 0x6c) {
                                inputOutBuffer_uiCount(ESC_LF, ESC_LF.length, iSave_num2);
                            } else {
                                bESC_OK = false;
                            }
                        }
                        break;

                    case 0x4E:
                        /* ----- Back to normal ----- */
                        inputOutBuffer(setCharsetFeed, iOffset);
                        GS_FontSize[2] = 0;
                        inputOutBuffer(GS_FontSize, GS_FontSize.length);
                        inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);
                        cBit = 0;
                        break;

                    case 0x41:
                        /* ----- Alignment ----- */
                        if (cChar1 == 0x63) {
                            inputOutBuffer(ESC_AlignCenter, ESC_AlignCenter.length);
                        } else if (cChar1 == 0x6C) {
                            inputOutBuffer(ESC_AlignNormal, ESC_AlignNormal.length);
                        } else if (cChar1 == 0x72) {
                            inputOutBuffer(ESC_AlignRight, ESC_AlignRight.length);
                        }
                        break;

                    /* ----- Print BMP file ----- */
                    case 0x42:
                        if (iSave_num2 == 1) {
                            if (iImage1 != null) {
                                inputOutBuffer(iImage1, iImage1Size);
                            }
                        } else if (iSave_num2 == 2) {
                            if (iImage2 != null) {
                                inputOutBuffer(iImage2, iImage2Size);
                            }
                        }
                        break;

                    /* ----- Character style ----- */
                    case 0x43:
                        if (cChar1 != 0x2D) {
                            if (cChar1 == 0x62) {
                                if (iSave_num2 == 0) {
                                    cBit |= 0x08;
                                }
                            } else if (cChar1 == 0x68) {
                                if (1 <= iSave_num2 && iSave_num2 <= 8) {
                                    // Height goes in the high nibble as n-1 and width stays in the
                                    // low nibble. For example, 'h' with 3 gives 0x20 | width.
                                    GS_FontSize[2] &= 0x0F;
                                    // The size is only saved here and sent before the next printed
                                    // character, CR or LF (see bChSize).
                                    GS_FontSize[2] += (byte) (((iSave_num2 - 1) * 16) & 0xff);

                                    int k = 0;
                                    for (k = 0; k < GS_FontSize.length; k++) {
                                        SaveGS_FontSize[k] = GS_FontSize[k];
                                    }

                                    bChSize = true;
                                }
                            } else if (cChar1 == 0x72) {
                                /* ----- White/Black Reverse Print ----- */
                                if (iSave_num2 == 0) {
                                    inputOutBuffer(GS_B_Enabled, GS_B_Enabled.length);
                                }
                            } else if (cChar1 == 0x75) {
                                /* ----- Underline ----- */
                                if (iSave_num2 == 0) {
                                    cBit |= 0x80;
                                } else if (iSave_num2 == 1) {
                                    ESC_FontUnderline[2] = 1;
                                    inputOutBuffer(ESC_FontUnderline, ESC_FontUnderline.length);
                                } else if (iSave_num2 == 2) {
                                    ESC_FontUnderline[2] = 2;
                                    inputOutBuffer(ESC_FontUnderline, ESC_FontUnderline.length);
                                }
                            } else if (cChar1 == 0x76) {
                                if (1 <= iSave_num2 && iSave_num2 <= 8) {
                                    // Width goes in the low nibble as n-1 and height stays.
                                    GS_FontSize[2] &= 0xF0;
                                    GS_FontSize[2] += (byte) ((iSave_num2 - 1) & 0xff);

                                    int k = 0;
                                    for (k = 0; k < GS_FontSize.length; k++) {
                                        SaveGS_FontSize[k] = GS_FontSize[k];
                                    }

                                    bChSize = true;
                                }
                            }
                        } else if ((1 <= iSave_num2 && iSave_num2 <= 4)) {
                            /* ----- Character Size ----- */
                            cBit &= 0xCF;
                            if (iSave_num2 == 2 || iSave_num2 == 4) {
                                cBit |= 0x20;
                            }
                            if (iSave_num2 >= 3) {
                                cBit |= 0x10;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // The command and sub command are remembered so a later sequence can omit
                    // them.
                    cChar3 = cCmd;
                    cChar2 = cChar1;
                    if (bESC_OK) {
                        continue;
                    }
                } else {
                    cChar3 = cCmd;
                    cChar2 = cChar1;
                }
            }

            // A sequence that was not recognised falls through here, and its ESC byte is printed
            // as plain data.
            bESC_OK = true;

            // A pending style change is flushed just before the next data byte, so consecutive
            // style sequences produce one ESC ! command.
            if (cSave_num1 != cBit) {
                ESC_FontChar[2] = (byte) cBit;
                inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                cSave_num1 = cBit;
            }

            if (bChSize) {
                bChSize = false;
                inputOutBuffer(SaveGS_FontSize, 3);
            }

            byte[] short_buf = new byte[1];
            short_buf[0] = byBufBoth[iCurPrn];
            iCurPrn++;
            inputOutBuffer(short_buf, 1);

        } while (true);

    }

    /**
     * Returns a value in [iStart, iRange]. For example, (0, 300) gives nextInt % 301, so 0..300.
     */
    private int RandomFun(int iStart, int iRange) {
        int iResult;

        Random r = new Random();
        iResult = r.nextInt(32767);

        if (iResult < 0) {
            iResult = iResult * -1;
        }

        iResult = iResult % (iRange - iStart + 1) + iStart;

        return iResult;
    }

    /**
     * make security random securitycode
     * 
     * @param buf
     *            - buf
     * @return number of bytes written to buf
     */
    private int MakeSecurityCode(byte[] buf) {
        if (mIsPageMode) {
            return 0;
        }
        byte[] ESC_Underline = { 0x1B, 0x21, 0x10 };
        byte[] ESC_Invert = { 0x1B, 0x61, 0x02 };
        byte[] ESC_DoubleH = { 0x1D, 0x21, 0x10 };
        byte[] ESC_HalfCut = { 0x1D, 0x56, 0x42 };
        byte[] ESC_ScaleUnderline = { 0x1C, 0x71, 0x01 };
        byte[] ESC_BlackMark = { 0x42, 0x49, 0x58, 0x4F, 0x4C, 0x4F, 0x4E, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x45, 0x52,
                0x44, 0x52, 0x49, 0x56, 0x45, 0x52, 0x53, 0x52, 0x50, 0x06, 0x33, 0x35, 0x30, 0x50, 0x6C, 0x75 };

        int siSize = 0;
        int iSize = 0;
        int iCount = 0;
        int j = 0;
        int iDot = 0;
        int iResult;
        int iMod;

        do {
            // iSize ends up in 81..99.
            iSize = RandomFun(0, 300) % 100;
        } while (!(iSize >= 81 && iSize < 100));

        iDot = RandomFun(0, 300) % 30;

        // iDot is kept in 1..29 so the modulo below never divides by zero.
        while (iDot <= 0 || iDot >= 30)
            iDot = RandomFun(0, 300) % 30;

        iResult = iSize % iDot;

        /* draw a new divisor until the remainder is not zero */
        while (iResult == 0) {
            iDot = RandomFun(0, 300) % 30;
            while (iDot <= 0 || iDot >= 30) {
                iDot = RandomFun(0, 300) % 30;
            }
            iResult = iSize % iDot;
        }

        iMod = iResult % 5;
        // The remainder is in 1..28, so iCount is in 1..8 (for example 24 gives 4 + 4). That makes
        // siSize always 20-iCount, in 12..19. The total of 18..25 bytes fits the caller's 128-byte
        // buffer.
        iCount = iResult / 5 + iMod;

        if (iCount < 10) {
            // Worked example: iSize 90 and iDot 7 give remainder 6, iMod 1, iCount 2 and siSize
            // 18. That writes 24 bytes.
            siSize = 20 - iCount;
        } else {
            siSize = iCount;
        }

        byte[] securityCodeHeader = new byte[6];

        securityCodeHeader[0] = (byte) 0x1b;
        securityCodeHeader[1] = (byte) 0x1d;
        securityCodeHeader[2] = (byte) (iSize & 0xFF);
        securityCodeHeader[3] = (byte) 0x1c;
        securityCodeHeader[4] = (byte) 0x7a;
        securityCodeHeader[5] = (byte) (iDot & 0xFF);

        for (int i = 0; i < securityCodeHeader.length; i++) {
            buf[j++] = securityCodeHeader[i];
        }

        for (int i = 0; i < 2 + iMod; i++) {
            buf[j++] = ESC_BlackMark[i];
        }

        switch (iMod) {
        case 0:
            for (int i = 0; i < ESC_Underline.length; i++) {
                buf[j++] = ESC_Underline[i];
            }
            break;
        case 1:
            for (int i = 0; i < ESC_Invert.length; i++) {
                buf[j++] = ESC_Invert[i];
            }
            break;
        case 2:
            for (int i = 0; i < ESC_DoubleH.length; i++) {
                buf[j++] = ESC_DoubleH[i];
            }
            break;
        case 3:
            for (int i = 0; i < ESC_HalfCut.length; i++) {
                buf[j++] = ESC_HalfCut[i];
            }
            break;

        case 4:
            for (int i = 0; i < ESC_ScaleUnderline.length; i++) {
                buf[j++] = ESC_ScaleUnderline[i];
            }
            break;
        default:
            for (int i = 0; i < ESC_Underline.length; i++) {
                buf[j++] = ESC_Underline[i];
            }
            break;
        }

        // The highest index read is siSize-4, at most 15, which stays inside ESC_BlackMark.
        for (int i = 5 + iMod; i < siSize; i++) {
            buf[j++] = ESC_BlackMark[i - 3];
        }

        return j;
    }

    /**
     * Converts a 2-byte-per-pixel RGB565 image (high byte first) to 1-bit raster rows with a 3x3
     * ordered dither. Each row is padded to whole bytes. byOutBuff must start zeroed because bits
     * are added, not assigned. Out_Print_Code[0] receives the byte count, including the 8-byte
     * header when bPrintcom is false.
     */
    private final void Mono_Gsv(byte[] imgSrc, byte[] byOutBuff, int width, int height, int[] Out_Print_Code,
            int iLight, boolean bPrintcom) {
        int i, j;
        int div_i;
        int mod_j;
        int org_index;
        int bin_index;
        int iBitCount;
        byte iBit;
        byte[] pRGB = new byte[3];
        int[] gray_matrix = new int[9];
        boolean bit_val;
        int imgW;
        int tempval;

        gray_matrix[0] = 1;
        gray_matrix[1] = 5;
        gray_matrix[2] = 8;
        gray_matrix[3] = 7;
        gray_matrix[4] = 9;
        gray_matrix[5] = 3;
        gray_matrix[6] = 4;
        gray_matrix[7] = 2;
        gray_matrix[8] = 6;

        // Bytes per row, rounded up. For example, width 100 gives 13.
        if (0 == (width % 8)) {
            imgW = width / 8;
        } else
            imgW = width / 8 + 1;

        if (!bPrintcom) {
            bin_index = 8; /* room for the GS v 0 raster header */
        } else {
            bin_index = 0;
        }

        // iLight is scaled from 0..99 down to a threshold of 0..9. A threshold cell prints where
        // its value exceeds iLight, so a higher iLight prints fewer dots.
        if ((iLight / 10) > 9)
            iLight = 9;
        else if ((iLight / 10) < 0)
            iLight = 0;
        else
            iLight = iLight / 10;

        for (i = 0; i < height; i++) {
            iBitCount = 0;
            for (j = 0; j < width; j++) {
                org_index = width * i * 2 + j * 2;

                tempval = (imgSrc[org_index] & 0xff) * 256 + (imgSrc[org_index + 1] & 0xff);

                pRGB[0] = (byte) ((tempval & 0xF800) >> 11);
                pRGB[1] = (byte) ((tempval & 0x07E0) >> 5);
                pRGB[2] = (byte) ((tempval & 0x001F));

                div_i = i;
                mod_j = j;

                if (gray_matrix[(mod_j) % 3 + ((div_i) % 3) * 3] > iLight)
                    bit_val = true;
                else
                    bit_val = false;

                // Pure white (31, 63, 31) is never printed. Every other colour is placed only by
                // the dither pattern.
                if ((bit_val) && ((pRGB[0] == 31) && (pRGB[1] == 63) && (pRGB[2] == 31))) {
                    bit_val = false;
                } else if (!bit_val)
                    bit_val = false;
                else
                    bit_val = true;

                iBit = (byte) (7 - j % 8);
                byOutBuff[bin_index] += (((bit_val) ? 1 : 0) << iBit);

                if (iBitCount == 7) {
                    bin_index++;
                    iBitCount = 0;
                } else {
                    iBitCount++;
                }
            }
            if (iBitCount != 0) {
                bin_index++;
            }
        }

        if (!bPrintcom) {
            byOutBuff[0] = 0x1D;
            byOutBuff[1] = 0x76;
            byOutBuff[2] = 0x30;
            byOutBuff[3] = 0x00;

            // Width in bytes and height in dots are written as little-endian 16-bit values.
            byOutBuff[4] = (byte) (imgW % 256);
            byOutBuff[5] = (byte) (imgW / 256);

            byOutBuff[6] = (byte) (height % 256);
            byOutBuff[7] = (byte) (height / 256);
        }
        Out_Print_Code[0] = bin_index;
    }

    /**
     * Copies the alignment command for 0 = left, 1 = center or 2 = right. Any other ID returns 201
     * and writes nothing.
     */
    private int prnAlignMode(int nID, byte[] Out_Print_Code) {
        int i = 0;

        switch (nID) {
        case 0:
            for (i = 0; i < ESC_AlignNormal.length; i++) {
                Out_Print_Code[i] = ESC_AlignNormal[i];
            }
            break;

        case 1:
            for (i = 0; i < ESC_AlignCenter.length; i++) {
                Out_Print_Code[i] = ESC_AlignCenter[i];
            }
            break;

        case 2:
            for (i = 0; i < ESC_AlignRight.length; i++) {
                Out_Print_Code[i] = ESC_AlignRight[i];
            }
            break;

        default:
            return 201;
        }

        return 0;
    }

    /**
     * Returns 201 for an ID outside 0..15. Otherwise it writes 2 zero bytes, ESC_FontChar, the
     * reverse on/off command, ESC t and ESC R. Out_Print_Code must hold all of these.
     */
    private int prnBaseMode(int ID, byte[] Out_Print_Code) {
        byte[] ESC_Mode = new byte[2];
        byte temp = 0;
        int i;

        if (ID < 0 || 15 < ID) {
            return 201;
        }

        for (i = 0; i < ESC_Mode.length; i++) {
            Out_Print_Code[i] = ESC_Mode[i];
        }

        // Bit 0 sets mode bit 0x01, bit 1 sets 0x08 and bit 2 sets 0x80. Bit 3 chooses reverse
        // printing.
        if ((ID & 0x01) == 0x01) {
            temp = 0x01;
        }
        if ((ID & 0x02) == 0x02) {
            temp |= 0x08; // Emphasized Mode
        }
        if ((ID & 0x04) == 0x04) {
            temp |= 0x80; // Underline Mode
        }

        ESC_FontChar[2] = temp;
        for (i = 0; i < ESC_FontChar.length; i++) {
            Out_Print_Code[i + ESC_Mode.length] = ESC_FontChar[i];
        }

        int size = ESC_Mode.length + ESC_FontChar.length;
        int j = size;

        if ((ID & 0x08) == 0x08) {
            for (i = 0; i < GS_B_Enabled.length; i++) {
                Out_Print_Code[i + j] = GS_B_Enabled[i]; // Reverse Mode
            }
            j += GS_B_Enabled.length;
        } else {
            for (i = 0; i < GS_B_Disabled.length; i++) {
                Out_Print_Code[i + j] = GS_B_Disabled[i]; // Reverse Mode
            }
            j += GS_B_Disabled.length;
        }

        /* ESC t n : code page */
        byte[] ESC_CharSet1 = { 0x1B, 0x74, (byte) (m_cCodePage & 0xFF) };
        /* ESC R n : international character set */
        byte[] ESC_CharSet2 = { 0x1B, 0x52, (byte) (m_cInterCharSet & 0xFF) };

        for (i = 0; i < ESC_CharSet1.length; i++) {
            Out_Print_Code[j + i] = ESC_CharSet1[i];
        }
        j += ESC_CharSet1.length;
        for (i = 0; i < ESC_CharSet2.length; i++) {
            Out_Print_Code[j + i] = ESC_CharSet2[i];
        }
        return 0;
    }

    private int prnTextSizeMode(int ID, byte[] Out_Print_Code) {
        // Accepts only IDs whose high and low nibbles are each 0..7, which are the height and
        // width steps. The rest return 201.
        if ((0 <= ID && ID <= 7) || (16 <= ID && ID <= 23) || (32 <= ID && ID <= 39) || (48 <= ID && ID <= 55)
                || (64 <= ID && ID <= 71) || (80 <= ID && ID <= 87) || (96 <= ID && ID <= 103)
                || (112 <= ID && ID <= 119)) {
            GS_FontSize[2] = (byte) (ID & 0xFF);
        } else {
            return 201;
        }

        int i = 0;
        for (i = 0; i < GS_FontSize.length; i++) {
            Out_Print_Code[i] = GS_FontSize[i];
        }
        return 0;
    }
    /**
     * Decodes one RGB565 pixel at (x, y) using the same layout as Mono_Gsv.
     */
    private void GetPixel(byte[] imgSrc, int width, int height, byte[] pRGB, int x, int y) {
        int org_index;
        int tempval;
        org_index = width * y * 2 + x * 2;

        tempval = (imgSrc[org_index] & 0xff) * 256 + (imgSrc[org_index + 1] & 0xff);

        pRGB[0] = (byte) ((tempval & 0xF800) >> 11);
        pRGB[1] = (byte) ((tempval & 0x07E0) >> 5);
        pRGB[2] = (byte) ((tempval & 0x001F));
    }
}
