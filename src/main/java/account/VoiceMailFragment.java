/*
 * Lists stored voicemails and keeps them in sync with the server. onCreateView creates the
 * VoicemailManager store, marks everything notified, shows what is stored and starts a
 * GetVoicemail request for each account. Each request callback reloads the list on the UI thread.
 * Every reload builds a new adapter and refreshes the clear-all and mark-all buttons. A tap on a
 * row opens a ContactDetailDialog and marks the row read, a long press offers mark-read or delete,
 * and each confirmed action updates the store before reloading.
 */
package account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import api.BaseRequest;
import api.GetVoicemail;

import app.account.SipAccount;
import app.voicemail.AudioFileSource;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.helpers.VoicemailManager;
import com.talradex.worldphone.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import responses.Response;

public class VoiceMailFragment extends ListFragment implements ContactDetailDialog.WaveformListener {
    /**
     * Replaced on each load and wrapped by a new adapter rather than changed in place.
     */
    List<AudioFileSource> voiceMails;
    View rootView = null;
    /**
     * Created in onCreateView and used by every action, so nothing here works before the view
     * exists.
     */
    VoicemailManager voiceMailStore = null;
    VoiceMailAdapter adapter = null;

    /**
     * A button gets its listener and is shown only when there is something to act on; otherwise
     * it is hidden.
     */
    private void updateButtons() {
        // Clear all button
        if (this.voiceMails != null && this.voiceMails.size() > 0) {
            // The clear-all check uses the loaded list, while the mark-all check below asks the
            // store for its unread count.
            rootView.findViewById(R.id.btn_clear_all_messages).setOnClickListener(this::showClearAllDialog);
            rootView.findViewById(R.id.btn_clear_all_messages).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_clear_all_messages).setVisibility(View.INVISIBLE);
        }

        // Mark All Read
        if (this.voiceMailStore.countUnread() > 0) {
            rootView.findViewById(R.id.btn_mark_all_read).setOnClickListener(this::showMarkAllReadDialog);
            rootView.findViewById(R.id.btn_mark_all_read).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_mark_all_read).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After deleting everything, the reload rebuilds the adapter and hides both buttons that have
     * nothing left to act on.
     */
    private void onClearAllConfirmed(DialogInterface dialog, int which) {
        this.voiceMailStore.deleteAll();
        this.loadVoiceMails();
    }

    /**
     * Does nothing; the cancel button dismisses the dialog by itself.
     */
    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private void showClearAllDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        SpannableString zapMessage = new SpannableString(this.getResources().getString(R.string.message_clear_all_records));
        // The span runs the full length of the message, so all of its text is black.
        zapMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.getResources().getString(R.string.message_clear_all_records).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(zapMessage);

        builder.setPositiveButton(this.getResources().getString(R.string.delete), this::onClearAllConfirmed);
        builder.setNegativeButton(this.getString(R.string.button_cancel), VoiceMailFragment::ignoreDialog);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onMarkAllConfirmed(DialogInterface dialog, int which) {
        this.voiceMailStore.markAllRead();
        this.loadVoiceMails();
    }

    private static void dismissMarkAllDialog(DialogInterface dialog, int which) {

    }

    private void showMarkAllReadDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        SpannableString s = new SpannableString(this.getResources().getString(R.string.messages_mark_all_messages_read));
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.getResources().getString(R.string.messages_mark_all_messages_read).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(s);

        builder.setPositiveButton(this.getResources().getString(R.string.messages_mark_read), this::onMarkAllConfirmed);
        builder.setNegativeButton(this.getString(R.string.button_cancel), VoiceMailFragment::dismissMarkAllDialog);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onDataChanged() {
        loadVoiceMails();
    }

    /**
     * Runs once for each account request, whatever its status. The result can arrive off the UI
     * thread, so the reload is posted there, unless the screen has been left in the meantime.
     */
    private void onVoiceMailEvent(BaseRequest.Status status, Response response) {
        // Runs once per account request, whatever its status. The result can arrive off the UI
        // thread, so the reload is posted there, unless the screen has been left meanwhile.
        if (getActivity() != null) getActivity().runOnUiThread(this::onDataChanged);
    }

    /**
     * A fresh adapter is built on every load instead of notifying the old one, because voiceMails
     * is a new list each time.
     */
    private void setupAdapter() {
        adapter = new VoiceMailAdapter(getActivity(), voiceMails, this);
        setListAdapter(adapter);
        updateButtons();
    }

    public static VoiceMailFragment newInstance() {
        return new VoiceMailFragment();
    }

    /**
     * The single reload path, used by the dialogs, row deletion, onRefresh and the request
     * callbacks.
     */
    public void loadVoiceMails() {
        voiceMails = voiceMailStore.getVoicemails();
        setupAdapter();
    }

    /**
     * Callback from the waveform listener interface; it simply reloads from the store.
     */
    @Override
    public void onRefresh() {
        loadVoiceMails();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_voice_mail, container, false);

        this.voiceMailStore = new VoicemailManager();


        // Everything stored counts as notified once this screen opens.
        this.voiceMailStore.markAllNotified();

        this.voiceMails = voiceMailStore.getVoicemails();

        // With nothing stored, neither the adapter nor the buttons are set here; a later request
        // callback does it on reload.
        if (this.voiceMails.size() > 0) {
            this.setupAdapter();
        }

        for (Map.Entry<Consts.AccountType, SipAccount> entry : WorldPhone.getInstance().getAccounts().entrySet()) {
            // One GetVoicemail is created for each account, each reporting back to
            // onVoiceMailEvent.
            new GetVoicemail(entry.getValue(), this::onVoiceMailEvent);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class VoiceMailAdapter extends ArrayAdapter<AudioFileSource> {
        private final Context context;
        /**
         * The same fragment as VoiceMailFragment.this, kept for the reload after a delete.
         */
        VoiceMailFragment parentFragment;

        public VoiceMailAdapter(Context context, List<AudioFileSource> list, VoiceMailFragment parentFragment) {
            // The resource id is -1 because getView inflates its own row layout.
            super(context, -1, list);
            this.context = context;
            this.parentFragment = parentFragment;
        }

        /**
         * The store id is read back from the row's hidden tv_id text. The row then hides its new
         * badge and rewrites tv_is_read from the item.
         */
        private void markAsRead(View rowView, int position, DialogInterface dialog, int which) {
            // Mark as read
            VoiceMailFragment.this.voiceMailStore.markRead(Integer.parseInt(((TextView) rowView.findViewById(R.id.tv_id)).getText().toString()));
            rowView.findViewById(R.id.tv_new).setVisibility(View.GONE);
            ((TextView) rowView.findViewById(R.id.tv_is_read)).setText(String.valueOf(getItem(position).isRead()));
        }

        private void deleteVoiceMail(View rowView, DialogInterface dialog, int which) {
            // Deletes by the row's stored id, then reloads so the list and buttons reflect the
            // removal.
            VoiceMailFragment.this.voiceMailStore.deleteById(Integer.parseInt(((TextView) rowView.findViewById(R.id.tv_id)).getText().toString()));
            parentFragment.loadVoiceMails();
        }

        /**
         * Mark-read is offered only when the row's tv_is_read text parses as false. Returning
         * true consumes the long click, so the row's click listener does not also run on release.
         */
        private boolean showItemOptions(int position, View rowView) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VoiceMailFragment.this.getActivity());

            SpannableString message = new SpannableString(getResources().getString(R.string.message_select_action));
            message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getResources().getString(R.string.message_select_action).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setMessage(message);

            // Mark As Read
            if (!Boolean.parseBoolean(((TextView) rowView.findViewById(R.id.tv_is_read)).getText().toString())) {
                // Mark-read uses the negative slot and delete the positive slot, so both can
                // appear in the same dialog.
                builder.setNegativeButton(VoiceMailFragment.this.getResources().getString(R.string.messages_mark_read),
                        (dialog, which) -> markAsRead(rowView, position, dialog, which));
            }

            // Delete
            builder.setPositiveButton(VoiceMailFragment.this.getString(R.string.delete),
                    (dialog, which) -> deleteVoiceMail(rowView, dialog, which));


            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        private void openContactDetail(int position, View rowView) {
            // The fragment itself is passed in as the dialog's listener.
            ContactDetailDialog detailDialog = ContactDetailDialog.newInstance(VoiceMailFragment.this, this.getItem(position));
            detailDialog.show(VoiceMailFragment.this.getFragmentManager().beginTransaction(), "contactDetailDialog");

            VoiceMailFragment.this.voiceMailStore.markRead(Integer.parseInt(((TextView) rowView.findViewById(R.id.tv_id)).getText().toString()));
            ((TextView) rowView.findViewById(R.id.tv_is_read)).setText(String.valueOf(this.getItem(position).isRead()));
            rowView.findViewById(R.id.tv_new).setVisibility(View.GONE);

            // Refreshed so that the mark-all button hides once no unread voicemails remain.
            VoiceMailFragment.this.updateButtons();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.voice_mail_list_item, parent, false);
            }

            ((TextView) rowView.findViewById(R.id.tv_id)).setText(String.valueOf(getItem(position).getId()));
            ((TextView) rowView.findViewById(R.id.tv_from)).setText(getItem(position).getFrom());

            // Attempt to contact lookup
            Uri numberFilterUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(getItem(position).getFrom()));
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.TYPE};
            Cursor cursor = context.getContentResolver().query(numberFilterUri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ((TextView) rowView.findViewById(R.id.tv_from)).setText(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                }

                cursor.close();
            }


            ((TextView) rowView.findViewById(R.id.tv_is_read)).setText(String.valueOf(getItem(position).isRead()));

            // Day, abbreviated month, two-digit year and 24-hour time with seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy HH:mm:ss");
            ((TextView) rowView.findViewById(R.id.tv_recieved_date)).setText(sdf.format(getItem(position).getReceivedDate()));

            if (getItem(position).isRead()) {
                rowView.findViewById(R.id.tv_new).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.tv_new).setVisibility(View.VISIBLE);
            }

            // Listeners are set again on each bind, so a recycled row acts on the position it now
            // shows.
            rowView.setOnLongClickListener((v)
                    -> showItemOptions(position, v));

            rowView.setOnClickListener((View v) -> this.openContactDetail(position, v));

            return rowView;
        }

    }
}
