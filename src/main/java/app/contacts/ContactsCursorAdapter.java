/*
 * Binds each row of a contacts cursor to a RecyclerView item and lets a fast scroller jump by the
 * first letter of the display name. Each row becomes a Contact object on its first bind and is
 * kept in a map keyed by row id. One photo cache, sized from the heap, is shared by every view
 * holder this adapter creates. The filter string is handed to each holder on bind, and views
 * leaving the window are passed on to their holders.
 */
package app.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.worldphone.R;

import account.SearchContactsFragment;

import contacts.Contact;
import contacts.ContactViewHolder;

import java.util.HashMap;

import androidx.collection.LruCache;

public class ContactsCursorAdapter extends RecyclerView.Adapter<ContactViewHolder> implements SectionIndexer {

    private Cursor cursor;
    private int nameColumn, idColumn;
    private ContactViewHolder.ContactActionListener listener;
    private String filter;
    private HashMap<String, Contact> contacts;
    private LruCache<String, Bitmap> photoCache;

    private boolean showSecondary = false;
    private Context context = null;

    public ContactsCursorAdapter(Context ctx, Cursor c, ContactViewHolder.ContactActionListener l) {
        this(ctx, c, l, false);
    }

    public ContactsCursorAdapter(Context ctx, Cursor c, ContactViewHolder.ContactActionListener l, boolean showSecondary) {
        cursor = c;
        context = ctx;

        // With a null cursor, the listener, columns, photo cache and contact map stay unset and
        // showSecondary stays false. getItemCount then reports 0, so no bind ever reads them.
        if (cursor != null) {
            nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            listener = l;
            this.showSecondary = showSecondary;

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            photoCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

            contacts = new HashMap<String, Contact>();
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // The cursor is moved before every read, so the columns below come from the row at this
        // adapter position; column 2 is read as the phone number.
        cursor.moveToPosition(position);

        String name = cursor.getString(nameColumn);
        long id = cursor.getLong(idColumn);
        String phone = cursor.getString(2);

        String hashMapId = Long.toString(id);

        Contact contact = contacts.get(hashMapId);
        // A contact already in the map is reused as it is, so its name, number and secondary text
        // stay those of the first row bound with that id.
        if (contact == null) {
            contact = new Contact(hashMapId, name);
            contact.setContactUri(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            contact.setPhoneNumber(phone);
            if (showSecondary) {
                contact.setSecondaryText(cursor.getString(6));
            }
            contacts.put(hashMapId, contact);
        }

        holder.setFilter(filter);
        holder.bind(contact, position);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_contact_item, parent, false);
        return new ContactViewHolder(view, listener, SearchContactsFragment.highlightSpan, showSecondary, photoCache, this.context);
    }

    public void recycle() {

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        holder.onDetached();
    }

    public void setFilter(String f) {
        // Null and empty both become null, so holders see a single "no filter" value.
        filter = f == null || f.isEmpty() ? null : f;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Positions past the end are clamped to the last row. With an empty cursor this gives -1,
        // and the method falls through to section 0.
        if (i >= cursor.getCount()) {
            i = cursor.getCount() - 1;
        }

        if (i >= 0) {
            cursor.moveToPosition(i);
            String name = cursor.getString(nameColumn).toLowerCase();
            // Indexes match getSections. "bob" gives 'B' and section 1, and "42nd" gives '4' and
            // section 27 ("#"). Any other first character, such as an accented letter, gives 26
            // ("*").
            char firstLetter = Character.toUpperCase(name.charAt(0));
            if ('A' <= firstLetter && firstLetter <= 'Z')
                return firstLetter - 'A';
            else if (Character.isDigit(firstLetter))
                return 27;

            return 26;
        } else {
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        return new String[]{
                "A", "B", "C", "D", "E", "F", "G", "H", "I",
                "J", "K", "L", "M", "N", "O", "P", "Q",
                "R", "S", "T", "U", "V", "W", "X", "Y",
                "Z", "*", "#"};
    }
}
