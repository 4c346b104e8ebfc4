/*
 * Lists contacts from a cursor under two headers. A favourites header sits at position 0, followed
 * by the rows before the first row whose column 4 is 0. A frequent header comes next, then the
 * remaining rows in reverse cursor order. The constructor finds the frequent header position once
 * by scanning the cursor, and every later position mapping, item count and view type depends on
 * it. Each contact row becomes a Contact object on its first bind and is kept in a map keyed by
 * row id, and all contact holders share one heap-sized photo cache.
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

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.WorldPhone;
import com.talradex.ui.SectionViewHolder;
import com.talradex.worldphone.R;

import account.SearchContactsFragment;

import contacts.Contact;
import contacts.ContactViewHolder;

import java.util.HashMap;

import androidx.collection.LruCache;

public class ContactsSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private int nameColumn, idColumn;
    private ContactViewHolder.ContactActionListener listener;
    private HashMap<String, Contact> contacts;
    private LruCache<String, Bitmap> photoCache;

    private Context context = null;

    private int favouritesHeaderPosition = 0;
    /**
     * -1 means there is no frequent header; otherwise this is the adapter position of that header,
     * one more than its cursor row.
     */
    private int frequentHeaderPosition = -1;

    public ContactsSectionAdapter(Context ctx, Cursor c, ContactViewHolder.ContactActionListener l) {
        context = ctx;
        cursor = c;

        if (cursor != null) {
            nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            listener = l;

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

            // Must run after the cursor is stored and before any count or bind, since both read
            // frequentHeaderPosition.
            locateFrequentHeader();
        }
    }

    // Maps an adapter position to a cursor position; rows after the frequent header are read in reverse order.
    private int cursorPosition(int sectionAdjusted) {
        int adjusted = 0;

        // Trace with 10 rows and the frequent header at 5: positions 1 to 4 map to rows 0 to 3,
        // and position 6 maps to 10 - (6 - 4) + 1 = 9. The last position, 11, maps to 4, so rows 4
        // to 9 appear as 9 down to 4.
        if (frequentHeaderPosition == -1 || sectionAdjusted <= frequentHeaderPosition) {
            adjusted = sectionAdjusted - 1;
        } else {
            adjusted = cursor.getCount() - (sectionAdjusted - (frequentHeaderPosition - 1)) + 1;
        }

        return adjusted;
    }

    private void locateFrequentHeader() {
        int frequentStartPosition = -1;

        // Rewinds so that moveToNext begins at row 0; the scan stops at the first row whose column
        // 4 reads 0.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(4);

            if (id == 0) {
                frequentStartPosition = cursor.getPosition();
                break;
            }
        }
        cursor.moveToPosition(-1);

        if (frequentStartPosition >= 0) {
            // Adds one for the favourites header at position 0. If no row matched, the frequent
            // header stays absent.
            frequentHeaderPosition = frequentStartPosition + 1;
        }
    }

    @Override
    public int getItemCount() {
        // One item per row, plus the favourites header, plus the frequent header when present.
        // Without a cursor the list is empty.
        if (cursor == null) return 0;
        // For example, 10 rows with a matching row gives 10 + 1 + 1 = 12 items.
        int count = cursor.getCount() + 1;

        if (frequentHeaderPosition >= 0) {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (position == favouritesHeaderPosition || position == frequentHeaderPosition) {
            // Type 1 is a header and type 0 a contact row, matching the layouts chosen in
            // onCreateViewHolder.
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == favouritesHeaderPosition || position == frequentHeaderPosition) {
            boolean favourite = position == favouritesHeaderPosition;
            String separatorText = (favourite) ?
                    WorldPhone.getInstance().getPreferences().getResourceString(R.string.favourites_separator) :
                    WorldPhone.getInstance().getPreferences().getResourceString(R.string.frequent_separator);

            ((SectionViewHolder) holder).bind(separatorText);
        } else {
            // position is replaced by the cursor row, and that row index, not the adapter
            // position, is what the holder receives.
            position = cursorPosition(position);
            cursor.moveToPosition(position);

            String name = cursor.getString(nameColumn);
            long id = cursor.getLong(idColumn);
            String phone = cursor.getString(2);

            String hashMapId = Long.toString(id);

            Contact contact = contacts.get(hashMapId);
            if (contact == null) {
                contact = new Contact(hashMapId, name);
                contact.setContactUri(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                contact.setPhoneNumber(phone);
                // Column 6 is always stored as secondary text here, matching the holders built
                // with showSecondary set to true.
                contact.setSecondaryText(cursor.getString(6));
                contacts.put(hashMapId, contact);
            }

            ((ContactViewHolder) holder).bind(contact, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_contact_item, parent, false);
            return new ContactViewHolder(view, listener, SearchContactsFragment.highlightSpan, true, photoCache, context);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_item, parent, false);

            return new SectionViewHolder(view);
        }
    }

}
