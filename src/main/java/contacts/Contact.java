/*
 * Holds one address-book contact's identity and display data in Serializable text fields, with Uri
 * values converted through toString and Uri.parse. getNumbers fills its list lazily on the first
 * call, querying the contacts provider by contact id through the application's content resolver.
 * Every later call returns that same list, and the list is serialized with the contact once it has
 * been loaded.
 */
package contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talradex.WorldPhone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone-book contact as the lists, the detail screen and the status checks see it. Uris are kept
 * as text so the contact can travel in a Bundle.
 */
public class Contact implements Serializable {
    private String id;
    private String name;
    private String contactUri;
    private String photoUri;
    private String phoneNumber;
    private String secondaryText;
    /**
     * Null means not loaded yet. After the first getNumbers call this is a list, possibly empty,
     * so later changes in the address book are not picked up.
     */
    private List<String> numbers = null;

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getContactUri() {
        // A fresh Uri is parsed from the stored text on every call.
        return contactUri == null ? null : Uri.parse(contactUri);
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri == null ? null : contactUri.toString();
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri == null ? null : photoUri.toString();
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * Every phone number the address book holds for this contact id, as "number:type" (for example
     * "555 123-4567:Mobile"), read once. A contact without an id has only the number it was given.
     */
    public List<String> getNumbers() {
        if (numbers == null) {
            numbers = new ArrayList<>();
            if (id != null) {
                Cursor cursor = WorldPhone.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // getTypeLabel turns the numeric phone type into a readable label from the
                        // app's resources, using the LABEL column's text when the type is a custom
                        // one.
                        CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(WorldPhone.getInstance().getResources(), cursor.getInt(1), cursor.getString(2));
                        numbers.add(cursor.getString(0) + ":" + type);
                    }
                    cursor.close();
                }
            } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
                // A number given through setPhoneNumber is returned as it is, without a ":type"
                // suffix; setting it after the first getNumbers call has no effect.
                numbers.add(phoneNumber);
            }
        }
        return numbers;
    }
}
