/*
 * A RecyclerView row whose bind sets the highlighted name, the secondary line, a cached photo or
 * letter avatar, and the status. Photo loads and status updates arrive later on other threads and
 * come back through a main-looper Handler. Each of them checks that the holder still shows the
 * same Contact object before touching any view. onDetached clears that field and unregisters the
 * status listener, so the adapter needs to call it when a row goes away.
 */
package contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.WorldPhone;
import com.talradex.helpers.AvatarBitmaps;
import com.talradex.helpers.Consts;
import com.talradex.worldphone.R;

import java.io.InputStream;

/**
 * One contact row: name (the filter text highlighted), optional secondary text and the photo, or a
 * letter avatar when the contact has none. Photos load off the UI thread into the shared cache.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {

    public interface ContactActionListener {
        void onContactSelected(Contact contact);
    }

    private final ContactActionListener listener;
    private final TextAppearanceSpan highlightSpan;
    private final boolean showSecondary;
    private final LruCache<String, Bitmap> photoCache;
    private final Context context;
    private final TextView nameView;
    private final TextView secondaryView;
    private final ImageView pictureView;
    private final ImageView statusView;
    /**
     * Background photo threads and status callbacks post here, since views may only be changed on
     * the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String filter;
    /**
     * This is compared by reference in late callbacks, so rebinding to a different but equal
     * Contact still drops stale results.
     */
    private Contact contact;

    public ContactViewHolder(View view, ContactActionListener listener, TextAppearanceSpan highlightSpan, boolean showSecondary, LruCache<String, Bitmap> photoCache, Context context) {
        super(view);
        this.listener = listener;
        this.highlightSpan = highlightSpan;
        this.showSecondary = showSecondary;
        this.photoCache = photoCache;
        this.context = context;
        nameView = view.findViewById(R.id.textView);
        secondaryView = view.findViewById(R.id.subtitleView);
        pictureView = view.findViewById(R.id.rounded_profile);
        statusView = view.findViewById(R.id.iv_wp_status);
        view.setOnClickListener(v -> {
            if (this.listener != null && contact != null) {
                this.listener.onContactSelected(contact);
            }
        });
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void bind(Contact contact, int position) {
        this.contact = contact;
        String name = contact.getName() == null ? "" : contact.getName();

        SpannableString text = new SpannableString(name);
        // The match is case-insensitive on the first occurrence: filter "an" in "Joanna" starts at
        // 2 and highlights "an". The end uses the filter's length, which is correct when
        // lower-casing keeps the text's length.
        int start = filter == null ? -1 : name.toLowerCase().indexOf(filter.toLowerCase());
        if (start >= 0 && highlightSpan != null) {
            // wrap gives this row its own span object, since one CharacterStyle can be attached to
            // only one region of a text.
            text.setSpan(TextAppearanceSpan.wrap(highlightSpan), start, start + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        nameView.setText(text);

        if (showSecondary && contact.getSecondaryText() != null && !contact.getSecondaryText().isEmpty()) {
            secondaryView.setText(contact.getSecondaryText());
            secondaryView.setVisibility(View.VISIBLE);
        } else {
            secondaryView.setVisibility(View.GONE);
        }

        Bitmap photo = photoCache.get(contact.getId());
        if (photo != null) {
            pictureView.setImageBitmap(photo);
        } else {
            // Until a photo arrives, an avatar of size 40 shows the name's first letter,
            // upper-cased, or "#" for an empty name. loadPhoto then fetches the photo in the
            // background.
            pictureView.setImageBitmap(AvatarBitmaps.createLetterAvatar(context, 40, name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase()));
            loadPhoto(contact);
        }

        // The presence syncs (StatusManager) tell the row when the contact's status is known.
        showStatus(contact);
        // The callback can run on another thread, so it posts back and redraws only if this row
        // still shows the same contact.
        WorldPhone.getInstance().getStatusManager().addListener(contact, () -> uiHandler.post(() -> {
            if (this.contact == contact) {
                showStatus(contact);
            }
        }));
    }

    /** As the contact's detail shows a number: the WorldPhone icon, and the name in the status colour. */
    private void showStatus(Contact shown) {
        Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().getStatusForContact(shown, false);
        // Every status other than Online shows the inactive icon.
        statusView.setImageResource(status == Consts.ConnectionStatus.Online ? R.drawable.wp_active_icon : R.drawable.wp_inactive_icon);
        statusView.setVisibility(View.VISIBLE);
        nameView.setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
    }

    /**
     * A photo or status that arrives after the row was detached or rebound to another contact is
     * not shown.
     */
    public void onDetached() {
        if (contact != null) {
            WorldPhone.getInstance().getStatusManager().removeListener(contact);
        }
        contact = null;
    }

    private void loadPhoto(final Contact requested) {
        // Without a contact Uri there is no photo to open, so the letter avatar stays.
        if (requested.getContactUri() == null) {
            return;
        }
        // Each call starts its own thread. The decoded photo goes into the shared cache even if
        // the row has moved on, so the next bind of that contact finds it at once.
        new Thread(() -> {
            Bitmap photo = null;
            try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), requested.getContactUri())) {
                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                }
            } catch (Exception e) {
            }
            // A failure to open or decode leaves photo null, which keeps the letter avatar in
            // place.
            if (photo != null) {
                photoCache.put(requested.getId(), photo);
                final Bitmap loaded = photo;
                uiHandler.post(() -> {
                    if (contact == requested) {
                        pictureView.setImageBitmap(loaded);
                    }
                });
            }
        }).start();
    }
}
