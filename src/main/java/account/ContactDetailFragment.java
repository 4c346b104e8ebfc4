/*
 * Shows one contact as a full-screen, white, untitled dialog with a photo or generated avatar, the
 * name, and one row per distinct phone number. The header and avatar color reflect whether the SIP
 * service reports a successful registration. Each row shows the number as formatted by a shared
 * as-you-type formatter, an online or offline icon, and either a free label or a tariff cost.
 * Tapping a row starts a call to that formatted number and closes the dialog. The contact and
 * calling mode travel through the arguments bundle built by newInstance and are read back in
 * onCreate, before onCreateView draws anything.
 */
package account;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.talradex.GanymedeManager;
import com.talradex.Tariff;
import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.helpers.AvatarBitmaps;
import com.talradex.helpers.CallStarter;
import com.talradex.helpers.Consts;
import com.talradex.services.LinphoneService;
import com.talradex.ui.CircleTransform;
import com.talradex.worldphone.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import contacts.Contact;

import org.linphone.core.LinphoneCore;

public class ContactDetailFragment extends AppCompatDialogFragment {

    /**
     * Numbers that already have a row, kept after spaces and dashes are removed, so "555 1234" and
     * "555-1234" produce a single row.
     */
    private List<String> addedNumbers = new ArrayList<>();
    private Contact contact = null;
    /**
     * Used only to pick the analytics source tag when a call starts, either "dial_search" or
     * "dial_fav".
     */
    private CallingMode callingMode = CallingMode.Search;
    // Layout
    private View rootView = null;
    // Listener
    private OnContactNumberClickListener listener;

    /**
     * Declares no methods, so it only works as a marker that onAttach checks the host activity
     * for.
     */
    public interface OnContactNumberClickListener {
    }

    public enum CallingMode
    {
        Favourites,
        Search
    }

    /* Factories */
    public static ContactDetailFragment newInstance(Contact contact, CallingMode callingMode) {
        // The contact is stored as a Serializable and the mode by its enum name, so onCreate can
        // rebuild the mode with valueOf.
        ContactDetailFragment fragment = new ContactDetailFragment();

        // Pass through parameters
        Bundle args = new Bundle();
        args.putSerializable("contactParm", contact);
        args.putString("callingModeParm", callingMode.name());
        fragment.setArguments(args);

        return fragment;
    }

    /* Lifecycle callbacks */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
        if (context instanceof OnContactNumberClickListener) {
            listener = (OnContactNumberClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnContactNumberClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance always writes both keys together, so checking for the contact key is enough
        // before reading the mode. The fragment must be built through newInstance, because
        // populateContact reads contact.
        if (getArguments() != null && getArguments().containsKey("contactParm")) {
            // Get parm
            contact = (Contact)getArguments().getSerializable("contactParm");
            callingMode = CallingMode.valueOf(getArguments().getString("callingModeParm"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty RelativeLayout is a placeholder. DialogFragment later sets the view returned
        // by onCreateView as the dialog content.
        RelativeLayout viewGroup = new RelativeLayout(getActivity());
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, because the platform rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(viewGroup);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Sizing the window after the content is set makes the dialog fill the screen instead of
        // wrapping its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog fragment gets a null container, so inflate returns the inflated layout itself.
        rootView = inflater.inflate(R.layout.fragment_contact_detail, container);

        // Both helpers look views up through rootView, so they run only after the inflate above.
        populateContact();
        setupEditButton();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity so the detached fragment no longer calls into
        // it.
        listener = null;
    }

    private void populateContact() {
        // Stays offline unless the service exists, has a registration state, and that state equals
        // RegistrationOk. Only in that case does it switch to the primary color.
        int connColorId = R.color.offline;

        if(LinphoneService.getInstance() != null) {
            if (LinphoneService.getInstance().getRegistrationState() != null) {
                connColorId = LinphoneService.getInstance().getRegistrationState().equals(LinphoneCore.RegistrationState.RegistrationOk) ? com.mikepenz.materialize.R.color.primary : R.color.offline;
            }
        }

        // This one resolved color is used both for the header background and as the fill of any
        // generated avatar.
        int connColorIdResolved = ContextCompat.getColor(getActivity(), connColorId);
        rootView.findViewById(R.id.lay_contact_pic).setBackgroundColor(connColorIdResolved);

        final ImageView avatar = (ImageView) rootView.findViewById(R.id.iv_contact_pic);
        avatar.setAdjustViewBounds(true);

        // Generate bitmap for the avatar
        boolean hasPhoto = false;
        boolean isDefault = false;
        // Points at the full-size display photo. The contact id string is parsed as a long, so a
        // non-numeric id throws NumberFormatException.
        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId())),
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        FileInputStream input = null;

        try {
            // When the contact has no display photo, openAssetFileDescriptor throws
            // FileNotFoundException, which is an IOException. input then stays null and the
            // thumbnail fallback below runs.
            input = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r").createInputStream();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (input != null) {
            hasPhoto = true;
        } else {
            // Here isDefault marks the thumbnail fallback, which Picasso later crops into a
            // circle.
            isDefault = true;
            photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId())),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String[] projection = {
                    ContactsContract.Contacts.Photo.PHOTO
            };

            // The blob is read only to check that a thumbnail exists. Picasso then loads the image
            // again from photoUri.
            Cursor cursor = getActivity().getContentResolver().query(photoUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    hasPhoto = true;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        Resources resources = getActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // There are three outcomes: a display photo is shown whole, a thumbnail is shown cropped
        // and round, and no photo at all gives a generated avatar using the name and the
        // connection color.
        if(hasPhoto) {
            // Load with Picasso if photo exists; only the thumbnail is made round
            RequestCreator pic = Picasso.get().load(photoUri).fit();
            pic = isDefault ? pic.centerCrop().transform(new CircleTransform()) : pic.centerInside();
            pic.into(avatar);
        } else {
            // The view has not been measured yet when this runs from onCreateView, so
            // getMeasuredWidth is normally 0 and the screen width is used.
            avatar.setImageBitmap(AvatarBitmaps.createColorAvatar(getActivity(),
                    avatar.getMeasuredWidth() > 0 ? avatar.getMeasuredWidth() : metrics.widthPixels,
                    contact.getName(),
                    connColorIdResolved));
        }

        // Set name
        TextView name = (TextView) rootView.findViewById(R.id.tv_contact_name);
        name.setText(contact.getName());

        // Add each number to the individual numbers view
        LinearLayout numbersView = (LinearLayout) rootView.findViewById(R.id.ll_contact_numbers);

        // Each entry is either "number" or "number:type".
        for (String numberAndType : contact.getNumbers()){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View numberLineItem = inflater.inflate(R.layout.new_contact_item, null);
            View profileImage = numberLineItem.findViewById(R.id.rounded_profile);
            profileImage.setVisibility(View.GONE);

            String number;
            String type = "";

            // For example, "555 12-34:Mobile" splits into number "555 12-34" and type "Mobile".
            // Any text after a second colon is ignored.
            if(numberAndType.contains(":")) {
                String[] parts = numberAndType.split(":");
                number = parts[0];
                type = parts[1];
            } else {
                number = numberAndType;
            }

                // Strip spaces and dashes so the same number is only listed once
                number = number.replace(" ", "");
                // Following the example, "555 12-34" becomes "5551234", and that string is the key
                // used for de-duplication, tariff lookup and status lookup.
                number = number.replace("-", "");

            // The comparison is plain string equality, so the same line written with and without a
            // country prefix still gets two rows.
            if(!addedNumbers.contains(number)) {
                addedNumbers.add(number);

                String numberFormatted = "";
                // The formatter is a shared singleton. It is cleared before use so digits from the
                // previous row do not carry over, and cleared again afterwards for the next
                // caller. Each inputDigit call returns the whole text typed so far, so the last
                // return value is the fully formatted number.
                GanymedeManager.getInstance().getAsYouTypeFormatter().clear();

                // The tariff may be null. In that case an offline row shows no cost text.
                Tariff tariff = WorldPhone.getInstance().getAccountModel().lookupTariff(number);
                for (char letter : number.toCharArray()) {
                    numberFormatted = GanymedeManager.getInstance().getAsYouTypeFormatter().inputDigit(letter);
                }
                GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
                Consts.ConnectionStatus status = WorldPhone.getInstance().getStatusManager().queryStatus(number, false);

                int resource;

                ImageView statusView = numberLineItem.findViewById(R.id.iv_wp_status);

                // An Online number always shows the free label, even when a tariff exists.
                // Offline, Unchecked and Unknown all show the inactive icon and, when available,
                // the tariff cost.
                switch (status) {
                    case Online:
                        resource = R.drawable.wp_active_icon;
                        statusView.setImageResource(resource);
                        TextView tv_cost = (TextView) numberLineItem.findViewById(R.id.tv_cost);
                        tv_cost.setText(getString(R.string.free));

                        break;
                    case Offline:
                    case Unchecked:
                    case Unknown:
                        resource = R.drawable.wp_inactive_icon;
                        statusView.setImageResource(resource);
                        if(tariff != null) {
                            TextView costView = (TextView) numberLineItem.findViewById(R.id.tv_cost);
                            costView.setText(tariff.getCostText());
                        }
                        break;
                }
                statusView.setVisibility(View.VISIBLE);

                TextView contactName = (TextView) numberLineItem.findViewById(R.id.textView);
                // The type label, which is empty when the entry had no colon, goes in the title
                // slot, and the number goes beneath it.
                contactName.setText(type);
                contactName.setTextAppearance(getActivity(), R.style.ContactDetailNumberType);

                TextView contactNumber = (TextView) numberLineItem.findViewById(R.id.subtitleView);
                contactNumber.setText(numberFormatted);
                contactNumber.setVisibility(View.VISIBLE);
                contactNumber.setTextAppearance(getActivity(), R.style.ContactDetailNumber);
                // The number's text color follows its connection status.
                int conColor = WorldPhone.getInstance().getStatusManager().getStatusColor(status);
                contactNumber.setTextColor(conColor);

                numbersView.addView(numberLineItem);

                // Add start call listener
                numberLineItem.setOnClickListener((View view) -> {
                    // Taps do nothing unless a LinphoneActivity instance exists.
                    if (LinphoneActivity.isInstanceCreated()) {
                        String source = "dial_search";

                        // Only Favourites changes the source, and every other mode keeps
                        // "dial_search".
                        switch (callingMode)
                        {
                            case Favourites:
                                source = "dial_fav";
                                break;
                        }

                        WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", source, 0);
                        CallStarter starter = new CallStarter(getActivity());

                        TextView numberButton = (TextView) view.findViewById(R.id.subtitleView);
                        // The call uses the formatted text read back from the tapped row, not the
                        // stripped number.
                        String displayedNumber = numberButton.getText().toString();
                        starter.startCall(displayedNumber, contact.getName());
                        // Closes the detail dialog once the call has been handed to CallStarter.
                        dismiss();
                    }
                });

                // Add separator
                // A separator follows every added row, including the last one.
                View view = inflater.inflate(R.layout.contact_list_seperator, null);
                numbersView.addView(view);
            }
        }
    }

    private void setupEditButton() {
        // The click handler casts the host to LinphoneActivity, so any other host throws
        // ClassCastException when the button is tapped.
        rootView.findViewById(R.id.btn_edit_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity)getActivity()).openContactDetails(contact);
            }
        });
    }
}
