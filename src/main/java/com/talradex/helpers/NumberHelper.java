/*
 * Normalises phone numbers and names, then looks contacts up by name. getPhoneNumbersFromName
 * cleans the name with cleanName and queries the contacts provider's phone rows through the
 * application's content resolver. It then reduces each stored number with prettyPrintNumber, so
 * numbers that differ only in formatting collapse into one entry.
 */
package com.talradex.helpers;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.talradex.WorldPhone;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone number and contact name clean-up for lookups.
 */
public class NumberHelper {
    /**
     * Keeps the digits and a leading "+", dropping spaces, dashes, dots and brackets:
     * "+61 (4) 1234-5678" gives "+61412345678".
     */
    public static String prettyPrintNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        // Every non-digit is removed here, including a "+" in any position, so a "+" is added back
        // only when the trimmed text starts with one; " + 1-800" trims to "+ 1-800" and gives
        // "+1800".
        String digits = trimmed.replaceAll("[^0-9]", "");
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }

    /**
     * A spoken or typed name reduced to letters, digits, apostrophes and single spaces.
     */
    public static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        // Disallowed characters become spaces rather than vanishing, so "Mary-Ann" gives "Mary
        // Ann" instead of "MaryAnn", and runs of spaces then collapse to one.
        return name.replaceAll("[^\\p{L}\\p{N}' ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * The phone numbers of the contacts whose display name contains the cleaned name, without
     * repeats. Empty when nothing matches.
     */
    public static List<String> getPhoneNumbersFromName(String name) {
        List<String> numbers = new ArrayList<>();
        String cleaned = cleanName(name);
        // An empty cleaned name would make the pattern "%%", which matches every contact with a
        // name, so the method stops here with an empty list.
        if (cleaned.isEmpty()) {
            return numbers;
        }
        Cursor cursor = WorldPhone.getInstance().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[]{"%" + cleaned + "%"},
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = prettyPrintNumber(cursor.getString(0));
                    // A row whose number is null or has no digits gives "" and is skipped; the
                    // list check keeps numbers in the order the provider returned them.
                    if (!number.isEmpty() && !numbers.contains(number)) {
                        numbers.add(number);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                cursor.close();
            }
        }
        return numbers;
    }
}
