/*
 * Matches a phone number against the device contacts through the PhoneLookup filter URI. It
 * returns a display name and photo, the contact row id, or just the name. Each method reads only
 * the first matching row and closes its cursor. A null cursor or no match yields that method's
 * fallback value.
 */
package com.talradex.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import contacts.Contact;

public class ContactLookup {
    /**
     * The number goes through NumberHelper.prettyPrintNumber before the lookup, and that formatted
     * form is also the fallback name.
     */
    public static Contact lookupContact(Context context, String number) {

        number = NumberHelper.prettyPrintNumber(number);

        // With no match, the result carries the formatted number as its name and a null photo URI.
        Contact rtn = new Contact(null, null);
        String contactName = number;
        Uri photoUri = null;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor contact = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);

        if (contact != null) {

            if (contact.moveToFirst()) {
                contactName = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String photo = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                // A contact without a photo has a null PHOTO_URI, which stays a null Uri instead
                // of being parsed.
                if (photo != null) {
                    photoUri = Uri.parse(photo);
                }
            }
            contact.close();
        }

        rtn.setName(contactName);
        rtn.setPhotoUri(photoUri);

        return rtn;
    }

    /**
     * Returns -1 when the cursor is null or no contact matches.
     */
    public static long lookupContactId(Context context, String number) {
        number = NumberHelper.prettyPrintNumber(number);
        long rtn = -1;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor contact = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

        if (contact != null) {

            if (contact.moveToFirst()) {
                rtn = contact.getLong(contact.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
            contact.close();
        }

        return rtn;
    }

    /**
     * Unlike the other two lookups, this one encodes the number as given, without
     * prettyPrintNumber. It returns an empty string when nothing matches.
     */
    public static String lookupContactName(Context context, String number) {
        String rtn = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor contact = context.getContentResolver().query(uri, new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME, }, null, null, null);
        if (contact != null) {
            if (contact.moveToFirst()) {
                rtn = contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            contact.close();
        }

        return rtn;
    }
}
