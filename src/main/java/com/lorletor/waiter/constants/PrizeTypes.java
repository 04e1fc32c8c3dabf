/*
 * Prize kinds as strings, with the same text as the IntentConstants keys of the same names.
 */
package com.lorletor.waiter.constants;

public class PrizeTypes {
    public final static String DISCOUNT = "discount";
    public final static String ACCUMULATION = "accumulation";
    public final static String PRICE = "price";
}
