/*
 * Holds one immutable calling rate and formats it for display, always with two decimals and a dot
 * as separator.
 */
package com.talradex;

import java.util.Locale;

/**
 * A calling rate: destination name, dialling prefix and price per minute.
 */
public class Tariff {
    private final String name;
    private final String prefix;
    private final float price;

    public Tariff(String name, String prefix, float price) {
        this.name = name;
        this.prefix = prefix;
        this.price = price;
    }

    /**
     * The price per minute, e.g. "0.05/min".
     */
    public String getCostText() {
        // Locale.US keeps the decimal point a dot whatever the device locale, and %.2f rounds or
        // pads, so a price of 2.5f shows as "2.50/min".
        return String.format(Locale.US, "%.2f/min", price);
    }

    /**
     * The destination and its price, e.g. "United Kingdom (+44) 0.05/min".
     */
    public String getCostDisplay() {
        return name + " (+" + prefix + ") " + getCostText();
    }
}
