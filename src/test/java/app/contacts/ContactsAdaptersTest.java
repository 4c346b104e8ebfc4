/*
 * Feeds hand-built contact cursors to the two contacts adapters. The search list's fast-scroll
 * section comes from each name's first character, letters case-insensitively, with "#" for digits
 * and "*" for other characters. The favourites list puts headers among starred and frequent rows,
 * and a tap passes the contact back through the listener. A null cursor gives an empty adapter in
 * both.
 */
package app.contacts;

import static org.junit.Assert.*;

import android.database.MatrixCursor;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import contacts.Contact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts search list's fast-scroll sections and the favourites list's layout. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAdaptersTest {
    /**
     * Builds an in-memory cursor with the contact columns the adapters read, one row per array, in
     * the given order.
     */
    private static MatrixCursor cursor(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "lookup", "photo_id", "starred", "times_contacted", "last_time_contacted"});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Test
    public void searchListSectionsFollowTheFirstCharacter() {
        ContactsCursorAdapter adapter = new ContactsCursorAdapter(WorldPhone.getInstance(), cursor(
                new Object[]{1, "alice", "k1", 0, 0, 0, 0}, new Object[]{2, "Zed", "k2", 0, 0, 0, 0},
                new Object[]{3, "9 Lives", "k3", 0, 0, 0, 0}, new Object[]{4, "_Shop", "k4", 0, 0, 0, 0}), contact -> { });
        // Lower-case "alice" still falls in section 0, the A section, and "Zed" in 25, the Z
        // section.
        assertEquals(0, adapter.getSectionForPosition(0));
        assertEquals(25, adapter.getSectionForPosition(1));
        assertEquals("#", adapter.getSections()[adapter.getSectionForPosition(2)]);
        assertEquals("*", adapter.getSections()[adapter.getSectionForPosition(3)]);
        // Position 9 is past the four rows, yet it still maps to the "*" section rather than
        // failing.
        assertEquals("*", adapter.getSections()[adapter.getSectionForPosition(9)]);
        assertEquals(0, new ContactsCursorAdapter(WorldPhone.getInstance(), null, contact -> { }).getItemCount()); // no contacts to read
    }

    @Test
    public void favouritesShowStarredThenFrequentNewestLastRowFirst() {
        List<Contact> selected = new ArrayList<>();
        ContactsSectionAdapter adapter = new ContactsSectionAdapter(WorldPhone.getInstance(), cursor(
                new Object[]{1, "Ann", "k1", 0, 1, 5, 100}, new Object[]{2, "Ben", "k2", 0, 0, 3, 200},
                new Object[]{3, "Cat", "k3", 0, 0, 1, 300}), selected::add);
        // Three contacts give five items because two section headers are added, at positions 0 and
        // 2, both of view type 1.
        assertEquals(5, adapter.getItemCount());
        assertEquals(0, new ContactsSectionAdapter(WorldPhone.getInstance(), null, selected::add).getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(2));

        FrameLayout parent = new FrameLayout(WorldPhone.getInstance());
        String[] shown = new String[5];
        for (int position = 0; position < 5; position++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            // Headers have the same text view, so every position has some text to read.
            shown[position] = ((TextView) holder.itemView.findViewById(R.id.textView)).getText().toString();
            if (position == 3) {
                // Tapping the item at position 3, Cat, should hand Cat to the listener.
                holder.itemView.performClick();
            }
        }
        assertEquals("Ann", shown[1]);
        assertEquals("Cat", shown[3]);
        // Ann is starred and shows first. Of the frequent contacts, Cat (contacted at 300) shows
        // before Ben (contacted at 200).
        assertEquals("Ben", shown[4]);
        assertEquals("3", selected.get(0).getId());
    }
}
