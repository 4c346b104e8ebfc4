/*
 * Shows stored messages in a list backed by a MessageDao. Each row can open an embedded link, be
 * marked read or be deleted, and header buttons clear all messages or mark them all read.
 * onCreateView creates the store, marks every message as notified, loads the list and wires the
 * buttons. Later changes go through the store and then reloadMessages, which fetches a fresh list
 * and binds a new adapter. The inner adapter reads each row's id and read flag back from its text
 * views, so getView must fill those before the long-click handlers read them.
 */
package account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.talradex.helpers.MessageDao;
import com.talradex.worldphone.R;

import app.voicemail.MessageRecord;

import java.text.SimpleDateFormat;
import java.util.List;

public class MessageListFragment extends ListFragment {
    /**
     * Row adapter over a message list held by reference. It keeps its owning fragment so that a
     * delete can ask the fragment to reload.
     */
    private class MessageAdapter extends ArrayAdapter<MessageRecord> {

        private final Context context;
        private final List<MessageRecord> messageList;
        MessageListFragment owner;

        public MessageAdapter(Context context, List<MessageRecord> messageList, MessageListFragment owner) {
            // Passes -1 as the layout id, because getView inflates every row itself and the base
            // class's default row layout is never used.
            super(context, -1, messageList);
            this.context = context;
            this.messageList = messageList;
            this.owner = owner;
        }

        /**
         * Reuses convertView when one is given. Recycled rows keep their old listeners and
         * visibility, so the branches below reset the click handler and the new badge for the
         * current record.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.message_list_item, parent, false);
            }
            ((TextView) rowView.findViewById(R.id.tv_id)).setText(String.valueOf(this.messageList.get(position).getId()));
            ((TextView) rowView.findViewById(R.id.tv_title)).setText(this.messageList.get(position).getTitle());
            ((TextView) rowView.findViewById(R.id.tv_message)).setText(Html.fromHtml(this.messageList.get(position).getMessage()));
            // The final copy lets the click listener reach this record after getView returns.
            final MessageRecord message = this.messageList.get(position);
            // Only messages whose text contains "http", in any letter case, get a click handler.
            if (this.messageList.get(position).getMessage().toLowerCase().contains("http")) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // If the cut below throws IndexOutOfBoundsException, the exception is
                        // swallowed and the tap does nothing.
                        try {
                            String mes = message.getMessage();
                            // Take the quoted value of the first href attribute as the link target
                            String url = mes.substring(mes.indexOf("href=") + "href=".length() + 1, mes.indexOf(">", mes.indexOf("href=")) - 1);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            MessageListFragment.this.startActivity(intent);
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                });
            } else {
                // Clearing matters for a recycled row that still carries another message's link
                // handler.
                rowView.setOnClickListener(null);
            }
            ((TextView) rowView.findViewById(R.id.tv_is_read)).setText(String.valueOf(this.messageList.get(position).isRead()));
            ((TextView) rowView.findViewById(R.id.tv_recieved_date)).setText(new SimpleDateFormat("dd MMM yy HH:mm Z").format(this.messageList.get(position).getDate()));
            // The new badge shows only for unread messages.
            if (this.messageList.get(position).isRead()) {
                rowView.findViewById(R.id.tv_new).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.tv_new).setVisibility(View.VISIBLE);
            }
            // A long press always offers Delete, and offers Mark read only when the row's read
            // flag text is not "true". Returning true consumes the press.
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MessageListFragment.this.getActivity());
                    SpannableString msg = new SpannableString(MessageListFragment.this.getResources().getString(R.string.message_select_action));
                    // The span covers the whole prompt and colours it black.
                    msg.setSpan(new ForegroundColorSpan(Color.BLACK), 0, MessageListFragment.this.getResources().getString(R.string.message_select_action).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    alert.setMessage(msg);
                    // Boolean.parseBoolean accepts "true" in any letter case and treats all other
                    // text as false, so the flag that getView wrote decides which buttons appear.
                    if (!Boolean.parseBoolean(((TextView) v.findViewById(R.id.tv_is_read)).getText().toString())) {
                        alert.setNegativeButton(MessageListFragment.this.getResources().getString(R.string.messages_mark_read), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The id is taken from the row's id text and parsed back to an int
                                // for the store.
                                MessageListFragment.this.messageStore.markRead(Integer.parseInt(((TextView) v.findViewById(R.id.tv_id)).getText().toString()));
                                // The row and its record change in place; the list is not reloaded
                                // after marking read.
                                v.findViewById(R.id.tv_new).setVisibility(View.GONE);
                                // position is the value bound when this listener was attached, and
                                // it matches the row v at that moment.
                                MessageAdapter.this.messageList.get(position).setRead(true);
                                ((TextView) v.findViewById(R.id.tv_is_read)).setText("true");
                            }
                        });
                    }
                    alert.setPositiveButton(MessageListFragment.this.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After the store deletes the message, the whole list is fetched again
                            // and a new adapter is bound.
                            MessageListFragment.this.messageStore.deleteMessage(Integer.parseInt(((TextView) v.findViewById(R.id.tv_id)).getText().toString()));
                            MessageAdapter.this.owner.reloadMessages();
                        }
                    });
                    alert.create().show();
                    return true;
                }
            });
            return rowView;
        }
    }

    List<MessageRecord> messages;
    MessageDao messageStore = null;
    View rootView = null;

    /**
     * Each call replaces the list adapter, so the list shows whatever the messages field holds
     * now.
     */
    private void bindAdapter() {
        setListAdapter(new MessageAdapter(getActivity(), this.messages, this));
    }

    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }

    /**
     * Relies on onCreateView having created messageStore; until then the field is null.
     */
    public void reloadMessages() {
        this.messages = this.messageStore.getMessages();
        bindAdapter();
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        // A new store is made each time the view is built, and every message is marked notified at
        // that point.
        this.messageStore = new MessageDao();
        this.messageStore.markAllNotified();
        this.messages = this.messageStore.getMessages();
        // With no messages, no adapter is bound here.
        if (this.messages.size() > 0) {
            bindAdapter();
        }
        // Hidden as INVISIBLE, so the button keeps its space. Button visibility is decided only
        // here, and later reloads do not change it.
        if (this.messages == null || this.messages.size() <= 0) {
            this.rootView.findViewById(R.id.btn_clear_all_messages).setVisibility(View.INVISIBLE);
        } else {
            this.rootView.findViewById(R.id.btn_clear_all_messages).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MessageListFragment.this.getActivity());
                    SpannableString msg = new SpannableString(MessageListFragment.this.getResources().getString(R.string.message_clear_all_records));
                    msg.setSpan(new ForegroundColorSpan(Color.BLACK), 0, MessageListFragment.this.getResources().getString(R.string.message_clear_all_records).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    alert.setMessage(msg);
                    alert.setPositiveButton(MessageListFragment.this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing removes every message from the store and then reloads,
                            // which leaves an empty list. Neither button changes state.
                            MessageListFragment.this.messageStore.clearMessages();
                            MessageListFragment.this.reloadMessages();
                        }
                    });
                    // Cancel's handler does nothing; the dialog simply closes.
                    alert.setNegativeButton(MessageListFragment.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.create().show();
                }
            });
        }
        // The mark-all button is wired only if the store reports unread messages when the view is
        // built. Otherwise it is hidden but keeps its space.
        if (this.messageStore.countUnread() > 0) {
            this.rootView.findViewById(R.id.btn_mark_all_read).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MessageListFragment.this.getActivity());
                    SpannableString msg = new SpannableString(MessageListFragment.this.getResources().getString(R.string.messages_mark_all_messages_read));
                    msg.setSpan(new ForegroundColorSpan(Color.BLACK), 0, MessageListFragment.this.getResources().getString(R.string.messages_mark_all_messages_read).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    alert.setMessage(msg);
                    alert.setPositiveButton(MessageListFragment.this.getResources().getString(R.string.messages_mark_read), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MessageListFragment.this.messageStore.markAllRead();
                            MessageListFragment.this.reloadMessages();
                        }
                    });
                    alert.setNegativeButton(MessageListFragment.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.create().show();
                }
            });
        } else {
            this.rootView.findViewById(R.id.btn_mark_all_read).setVisibility(View.INVISIBLE);
        }
        return this.rootView;
    }

    public void onDetach() {
        super.onDetach();
    }
}
