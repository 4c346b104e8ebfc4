// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric doesn't have: answers the app's contact queries from rows it holds.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Holds contacts and their phone numbers in an in-memory database and answers the queries the app
 * makes: the contacts list (optionally filtered by name), phone numbers (Phone.CONTENT_URI),
 * PhoneLookup by number and a contact's photo (none is held). Selection, arguments and sort order
 * are applied as given, as the real provider does. Register it for ContactsContract.AUTHORITY
 * (tests: Robolectric.setupContentProvider) and fill it with addContact / addPhone.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_FILTER = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int PHONES = 4;
    private static final int PHONE_LOOKUP = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, lookup text,"
                + " sort_key text, photo_uri text, photo_thumb_uri text, starred integer default 0, times_contacted integer default 0,"
                + " last_time_contacted integer default 0, in_visible_group integer default 1, has_phone_number integer default 0)");
        database.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer, data1 text, data2 integer,"
                + " data3 text, digits text)");
        database.execSQL("create view phone_view as select phones._id as _id, contact_id, data1, data2, data3, digits,"
                + " data1 as number, data2 as type, data3 as label, display_name, photo_uri, photo_thumb_uri, starred, lookup"
                + " from phones join contacts on contacts._id = contact_id");
        return true;
    }

    /** Adds a contact and returns its id. */
    public long addContact(String name, boolean starred, int timesContacted, long lastTimeContacted) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", name);
        values.put("lookup", "lookup" + name.hashCode());
        values.put("starred", starred ? 1 : 0);
        values.put("times_contacted", timesContacted);
        values.put("last_time_contacted", lastTimeContacted);
        return database.insert("contacts", null, values);
    }

    /** Adds a phone number of the given ContactsContract Phone.TYPE_* to a contact. */
    public void addPhone(long contactId, String number, int type) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("data1", number);
        values.put("data2", type);
        values.put("digits", number.replaceAll("[^0-9]", ""));
        database.insert("phones", null, values);
        database.execSQL("update contacts set has_phone_number = 1 where _id = ?", new Object[]{contactId});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_FILTER: {
                // Like the device: a name matches when one of its words starts with the filter.
                String filter = uri.getLastPathSegment();
                return database.query("contacts", projection, and(selection, "(display_name like ? or display_name like ?)"),
                        append(selectionArgs, filter + "%", "% " + filter + "%"), null, null, sortOrder);
            }
            case PHONES:
                return database.query("phone_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP: {
                // Numbers are equal when their last (up to) seven digits are.
                String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
                if (digits.isEmpty()) {
                    return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
                }
                String tail = digits.substring(Math.max(0, digits.length() - 7));
                String[] columns = projection == null ? null : projection.clone();
                if (columns != null) {
                    for (int i = 0; i < columns.length; i++) {
                        if (columns[i].equals(ContactsContract.PhoneLookup._ID)) {
                            columns[i] = "contact_id as _id";
                        }
                    }
                }
                return database.query("phone_view", columns, and(selection, "substr(digits, -length(?)) = ?"),
                        append(selectionArgs, tail, tail), null, null, sortOrder);
            }
            case CONTACT_PHOTO:
                // This is always an empty cursor, whatever the contact, whereas the device's
                // contacts provider gives the row of a stored photo.
                return new MatrixCursor(projection == null ? new String[]{ContactsContract.Contacts.Photo.PHOTO} : projection);
            default:
                return null;
        }
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") and " + clause;
    }

    private static String[] append(String[] selectionArgs, String... more) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[count + more.length];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, all, 0, count);
        }
        System.arraycopy(more, 0, all, count, more.length);
        return all;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas the device's contacts provider answers each of its
        // URIs with a MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts through the resolver are dropped and give null here, unlike the device's
        // provider, which stores them. Rows come only from addContact and addPhone.
        return null;
    }

    /**
     * Deletes, and the updates below, change nothing and report 0 rows, unlike the device's
     * contacts provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
