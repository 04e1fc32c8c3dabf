/*
 * Formats numbers as text with '.' as the decimal point, each pattern built on first use and then
 * reused by the instance. Fraction digits beyond a pattern's limit round half-even,
 * DecimalFormat's default mode.
 */
package com.lorletor.waiter.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class StringUtils {
    private DecimalFormat mDecimalFormat;
    private DecimalFormat mDecimalFormat1;
    private DecimalFormat mDecimalFormat2;
    private DecimalFormat mDecimalFormat3;

    public String getFormattedString(double value) {
        if (mDecimalFormat == null) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(' ');
            // Groups by three with a space and keeps at most two decimals: 1234567.891 gives "1
            // 234 567.89", and 5.0 gives "5".
            mDecimalFormat = new DecimalFormat("###,###.##", decimalFormatSymbols);
        }
        return mDecimalFormat.format(value);
    }

    public String getFormattedString2(double value) {
        if (mDecimalFormat1 == null) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(' ');
            // Same grouping with up to three decimals: 1234.5678 gives "1 234.568".
            mDecimalFormat1 = new DecimalFormat("###,###.###", decimalFormatSymbols);
        }
        return mDecimalFormat1.format(value);
    }

    public String getFormattedString3(double value) {
        if (mDecimalFormat2 == null) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(' ');
            mDecimalFormat2 = new DecimalFormat("####,####.###", decimalFormatSymbols);
        }
        // The pattern groups by four, but removing the spaces drops grouping entirely: 12345678.9
        // gives "12345678.9".
        return mDecimalFormat2.format(value).replace(" ", "");
    }

    public String getFormattedString4(float value) {
        if (mDecimalFormat3 == null) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(' ');
            // The 0 forces an integer digit, so 0.5f gives "0.5" where the # patterns above give
            // ".5"; widening 0.1f to double still rounds to "0.1".
            mDecimalFormat3 = new DecimalFormat("0.###", decimalFormatSymbols);
        }
        return mDecimalFormat3.format(value).replace(" ", "");
    }
}
