/*
 * Fixed colors: the int fields are opaque 0xAARRGGBB values ready for use, while the long fields
 * hold the same layout in a long and are turned into ints by getColor.
 */
package com.lorletor.waiter.constants;

import android.graphics.Color;

public class ConstantColor {
    public final static int gray = 0xffffffff;
    public final static int orange = 0xffffa500;
    public final static int red = 0xffff0000;
    public final static int green = 0xff008000;
    public final static int magenta = 0xff0000ff;
    public final static int yellow = 0xffffff00;
    public final static int purple = 0xffee82ee;


    public final static long DEFAULT_CATEGORY_BTN_COLOR = 0xff000000L;
    public final static long DEFAULT_COURSE_BTN_COLOR = 0xff3bc118L;
    public final static long DEFAULT_CATEGORY_TEXT_COLOR = 0xff419affL;
    public final static long DEFAULT_COURSE_TEXT_COLOR = 0xffffffffL;

    /**
     * Keeps only the low 24 bits as red, green and blue and drops the alpha byte, and Color.rgb
     * makes the result opaque; 0xff3bc118L gives r 0x3b, g 0xc1, b 0x18.
     */
    public static int getColor(long value) {
        int r = (int) ((value >> 16) & 0xff);
        int g = (int) ((value >> 8) & 0xff);
        int b = (int) ((value) & 0xff);
        return Color.rgb(r, g, b);

    }
}
