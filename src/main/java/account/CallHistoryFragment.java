/*
 * Shows the core's call logs as a list and lets the user call back or delete an entry. onResume
 * reads the logs from LinphoneManager into callLogs. updateEmptyState narrows that list to missed
 * calls when missedOnly is set, then shows either the list or an empty message. CallLogAdapter
 * builds each row from the same shared callLogs field: a contact lookup gives the name, phone-type
 * label and photo, and the name is coloured by connection status. A tap places a call to the other
 * party unless the credit check stops it, and a long press opens a one-item delete menu.
 */
package account;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.helpers.AvatarBitmaps;
import com.talradex.helpers.Consts;
import com.talradex.helpers.CountryCallingCodes;
import com.talradex.model.CreditManager;
import com.talradex.ui.CircleTransform;
import com.talradex.worldphone.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import navigation.MainTab;

import sip.SipUtils;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

public class CallHistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private TextView noCallHistoryView;
	private TextView noMissedCallView;
	private CallLogAdapter adapter = null;
	/**
	 * Shared by the adapter and both click handlers, whose positions index into it. It is replaced
	 * with a new list each time, never changed in place, because Arrays.asList gives a fixed-size
	 * list.
	 */
	private List<LinphoneCallLog> callLogs;
	/**
	 * onCreateView resets this to false. When true, updateEmptyState keeps only missed calls.
	 */
	private boolean missedOnly;
	private LayoutInflater inflater;
	/**
	 * While false, the adapter returns rows unfilled. refreshList is the only place in this class
	 * that sets it.
	 */
	private boolean showDetails = false;

	/**
	 * Returns true when nothing is left to show, so callers skip setting the adapter. For example,
	 * with missedOnly set and three logs of which none are Missed, the filtered list is empty,
	 * noMissedCallView is shown and the result is true.
	 */
	private boolean updateEmptyState() {
		filterMissedCalls();

		boolean empty = callLogs == null || callLogs.isEmpty();
		if (empty) {
			(missedOnly ? noMissedCallView : noCallHistoryView).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return true;
		}

		noCallHistoryView.setVisibility(View.GONE);
		noMissedCallView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Online uses the primary colour, Offline the offline colour, and Unknown or Unchecked black.
	 * Any other status returns early and leaves the text colour as it was. This touches a view, so
	 * it is reached through applyStatusColor on the UI thread.
	 */
	private static void setStatusColor(View v, Consts.ConnectionStatus status) {
		TextView textview = v.findViewById(R.id.textView);
		if (textview != null) {
			int color;
			switch (status) {
				case Online:
					color = ContextCompat.getColor(WorldPhone.getInstance(), com.mikepenz.materialize.R.color.primary);
					break;
				case Offline:
					color = ContextCompat.getColor(WorldPhone.getInstance(), R.color.offline);
					break;
				case Unknown:
				case Unchecked:
					color = Color.BLACK;
					break;
				default:
					return;
			}
			textview.setTextColor(color);
		}
	}

	/**
	 * Builds a new list of the Missed-status entries in their original order and swaps it into
	 * callLogs. It does nothing when not in missed-only mode or when there is nothing to filter.
	 */
	private void filterMissedCalls() {
		if (!missedOnly || callLogs == null || callLogs.isEmpty()) {
			return;
		}

		List<LinphoneCallLog> filteredLogs = new ArrayList<>();
		for (LinphoneCallLog callLog : callLogs) {
			if (callLog.getStatus() == LinphoneCallLog.CallStatus.Missed) {
				filteredLogs.add(callLog);
			}
		}
		callLogs = filteredLogs;
	}

	/**
	 * Needed because getView also calls this from a background thread. It posts to the UI thread
	 * and drops the update once the fragment has no activity.
	 */
	private void applyStatusColor(View v, Consts.ConnectionStatus status) {
		if (v == null || getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(() -> setStatusColor(v, status));
	}

	/**
	 * Creates the adapter if needed even before the view exists; in that case it returns after
	 * storing the flag. Otherwise it re-attaches the adapter and, when details are on, asks for a
	 * redraw.
	 */
	public void refreshList(boolean showDetails) {
		this.showDetails = showDetails;
		if (adapter == null) {
			adapter = new CallLogAdapter();
		}
		if (getView() == null) {
			return;
		}
		if (listView == null) {
			listView = getView().findViewById(R.id.historyList);
		}
		if (listView != null) {
			listView.setAdapter(adapter);
		}
		if (showDetails && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position must refer to the same callLogs that the list was showing when it was
		// long-pressed.
		LinphoneCallLog log = callLogs.get(info.position);
		LinphoneManager.getLc().removeCallLog(log);

		// Reloads from the core after the removal so the list matches it. updateEmptyState then
		// applies the missed filter again.
		callLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());

		if (!updateEmptyState()) {
			if (adapter == null) {
				adapter = new CallLogAdapter();
			}
			// Setting the adapter again makes the list re-read getCount and its rows from the new
			// callLogs.
			listView.setAdapter(adapter);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// This is the menu's only item, so getItem(0) fetches it back to give it a black title
		// through a span.
		menu.add(0, v.getId(), 0, getString(R.string.delete));
		MenuItem item = menu.getItem(0);
		if (item != null) {
			SpannableString s = new SpannableString(getString(R.string.delete));
			s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
			item.setTitle(s);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.new_history_simple, container, false);

		noCallHistoryView = (TextView) view.findViewById(R.id.noCallHistory);
		noMissedCallView = (TextView) view.findViewById(R.id.noMissedCallHistory);

		listView = (ListView) view.findViewById(R.id.historyList);
		listView.setOnItemClickListener(this);
		// Enables the long-press delete menu handled by onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(listView);

		missedOnly = false;

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (LinphoneActivity.isInstanceCreated()) {
			LinphoneAddress address;
			LinphoneCallLog log = callLogs.get(position);
			// Picks the other party: the caller on incoming calls and the callee on outgoing ones.
			if (log.getDirection() == CallDirection.Incoming) {
				address = log.getFrom();
			} else {
				address = log.getTo();
			}
			String displayableUsername = SipUtils.getNumber(address);
			if (address != null) {
				CreditManager accountModel = WorldPhone.getInstance().getAccountModel();

				// The credit alert appears only when all four hold: no credit, not an app-to-app
				// call, the party is not Online, and the account is not Business. For example, a
				// user with no credit tapping an Online contact still places the call.
				if (!accountModel.hasAnyCredit()
						&& !LinphoneManager.getInstance().getIsApp2AppCall()
						&& !WorldPhone.getInstance().getStatusManager().queryStatus(address.getUserName(),
						false).equals(Consts.ConnectionStatus.Online)
						&& WorldPhone.getInstance().getActiveAccount().getAccountType() != Consts.AccountType.Business) {
					accountModel.showCreditAlert(getContext());
				} else {
					WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", "dial_history", 0.0);
					LinphoneActivity.getInstance().placeCall(displayableUsername, address.getDisplayName(), null);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanceCreated()) {
			LinphoneActivity.getInstance().setCurrentPage(MainTab.HISTORY);
		}
		// Any RuntimeException from reading the logs or setting up the list is swallowed, so the
		// screen keeps what it showed before.
		try {
			callLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
			if (!updateEmptyState()) {
				if (adapter == null) {
					adapter = new CallLogAdapter();
				}
				listView.setAdapter(adapter);
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Reads the outer callLogs field on every call, so it follows the list after each replacement
	 * once it is re-set or notified.
	 */
	class CallLogAdapter extends BaseAdapter {
		private void updateStatusColor(String number, View v) {
			Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().queryStatus(number, false);
			applyStatusColor(v, status);
		}

		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return callLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change when entries are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Context context = getContext();
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.new_contact_item, parent, false);
			}

			if (showDetails) {
				LinphoneCallLog log = callLogs.get(position);

				long time = log.getTimestamp();
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(time);
				Calendar previousDate;
				if (position > 0) {
					LinphoneCallLog previous = callLogs.get(position - 1);
					long previousTime = previous.getTimestamp();
					previousDate = Calendar.getInstance();
					previousDate.setTimeInMillis(previousTime);
				} else {
					previousDate = null;
				}
				LinphoneAddress address;
				String relativeTime;

				// Depending on the call direction, display on screen the caller or the callee
				if (log.getDirection() == CallDirection.Incoming) {
					address = log.getFrom();
				} else {
					address = log.getTo();
				}

				String displayableUsername = SipUtils.getNumber(address);

				String normalized = SipUtils.normalize(displayableUsername);
				int callingCodeLength;
				TextView nameView = (TextView) view.findViewById(R.id.textView);
				nameView.setSelected(true);
				TextView subtitle = ((TextView) view.findViewById(R.id.subtitleView));
				subtitle.setVisibility(View.VISIBLE);
				ImageView pictureView = (ImageView) view.findViewById(R.id.rounded_profile);

				// Local numbers are rewritten with a leading 0 when the device's country calling
				// code matches. For example, with calling code "44", "+447911123456" fails the
				// first test, matches "+44", loses three characters and becomes "07911123456".
				String cc = WorldPhone.getInstance().getCountryCode();
				if (cc != null && cc.length() != 0) {
					String callingCode = CountryCallingCodes.getCallingCode(context, cc);
					if (callingCode != null && !callingCode.isEmpty()) {
						callingCodeLength = callingCode.length();
						if (normalized.startsWith(callingCode)) {
							normalized = '0' + normalized.substring(callingCodeLength);
						} else if (normalized.startsWith('+' + callingCode)) {
							normalized = '0' + normalized.substring(callingCodeLength + 1);
						}
					}
				}

				// Gives minute-resolution text such as "5 minutes ago".
				relativeTime =
						(String) DateUtils.getRelativeTimeSpanString(
								log.getTimestamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
				// displayName and picture
				Uri picture = null;
				String contactName = null;
				String phoneType = null;
				boolean photoExists = false;

				// Looks up a contact by the localised number. On a match the contact's stored
				// number replaces normalized, and the name, contact id and type are read.
				Uri numberFilterUri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
				String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup._ID,
						ContactsContract.PhoneLookup.TYPE};

				Cursor cursor = context.getContentResolver().query(numberFilterUri, projection, null, null, null);

				long personId = -1;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						normalized = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
						personId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
						int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
						// The type becomes a readable label, such as Mobile, for the subtitle.
						if (type > -1) {
							phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null);
						}
					}

					cursor.close();
				}

				// -1 means no contact matched, so the photo is only queried for a match.
				// photoExists is set only when the photo blob is non-null.
				if (personId != -1) {
					Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
					picture = Uri.withAppendedPath(personUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					Cursor imageCursor = context.getContentResolver().query(
							picture,
							new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
							null,
							null,
							null);
					if (imageCursor != null && imageCursor.moveToFirst()) {
						byte[] data = imageCursor.getBlob(0);
						if (data != null) {
							photoExists = true;
						}
					}
					imageCursor.close();
				}

				if (contactName != null) {
					nameView.setText(contactName);
				} else {
					nameView.setText(normalized);
				}

				// With a type label the subtitle is "Mobile, 5 minutes ago". A contact without a
				// type shows its number and the time, and an unknown number shows only the time.
				String activity;
				if (phoneType != null) {
					activity = phoneType + ", " + relativeTime;
				} else if (contactName != null) {
					activity = normalized + ", " + relativeTime;
				} else {
					activity = relativeTime.toString();
				}
				subtitle.setText(activity);
				if (photoExists) {
					Picasso.get().load(picture).fit().centerCrop().transform(new CircleTransform()).into(pictureView);
				} else {
					// Without a photo a letter avatar is drawn from contactName, which is null
					// when no contact matched.
					pictureView.setImageBitmap(AvatarBitmaps.createLetterAvatar(context, 40.0F, contactName));
				}

				// The tag keeps the raw number taken from the address, before any localisation or
				// contact lookup.
				view.setTag(displayableUsername);

				// The number is first registered as pending and coloured with the status known
				// now. A fresh thread then queries it again and applies that result through the UI
				// thread.
				if (normalized != null && !normalized.isEmpty()) {
					WorldPhone.getInstance().getStatusManager().addPendingNumber(normalized);
					Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().queryStatus(normalized, false);
					applyStatusColor(view, status);
					final String numberCopy = normalized;
					final View viewCopy = view;
					new Thread(() -> updateStatusColor(numberCopy, viewCopy)).start();
				}
			}
			return view;
		}
	}
}
