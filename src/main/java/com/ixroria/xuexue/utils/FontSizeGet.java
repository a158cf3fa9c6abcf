/*
 * Converts a font setting of 0, 1 or 2 (big, mid, small) into a text size for list rows and for
 * detail screens, with each detail size four above the matching list size.
 */
package com.ixroria.xuexue.utils;

public class FontSizeGet {

    private static final int BIG = 0;
    private static final int MID = 1;
    private static final int SMALL = 2;

    public static int listInfoSize(int fontType) {
        // Starts at the MID size, so any fontType other than 0, 1 or 2 falls back to 15.
        int fontSize = 15;
        switch (fontType) {
            case BIG:
                fontSize = 16;
                break;
            case MID:
                fontSize = 15;
                break;
            case SMALL:
                fontSize = 14;
                break;
        }
        return fontSize;
    }

    public static int detailInfoSize(int fontType) {

        int fontSize = 19;
        switch (fontType) {
            case BIG:
                fontSize = 20;
                break;
            case MID:
                fontSize = 19;
                break;
            case SMALL:
                fontSize = 18;
                break;
        }
        return fontSize;
    }
}
