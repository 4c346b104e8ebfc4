/*
 * Lets the user search phone contacts from the system provider and open a detail dialog for a
 * chosen contact. Typing in the search field calls performSearch, which stores the query and
 * restarts loader 12000. onCreateLoader then picks the filter URI or the full contacts URI, and
 * onLoadFinished binds a new cursor adapter with the query set as its filter. onCreateView must
 * run before any search, because performSearch and onLoadFinished use the search field and
 * recycler view it sets up. Touching the list or pressing the keyboard's search action moves focus
 * off the field and hides the keyboard, and onStop recycles the current adapter.
 */
package account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.helpers.StatusManager;
import com.talradex.worldphone.R;

import app.contacts.ContactsCursorAdapter;

import contacts.Contact;
import contacts.ContactViewHolder;

import org.linphone.mediastream.Version;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SearchContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static and replaced on each onCreate, so every instance shares the span built most recently
     * from the highlight style.
     */
    public static TextAppearanceSpan highlightSpan;
    private static final String[] SEARCH_PROJECTION = new String[]{"_id", "display_name", "lookup", "photo_thumb_uri"};
    private RecyclerView recyclerView;
    /**
     * null means no filter. An empty field is stored as null, never as "".
     */
    private String query;
    private EditText searchField;

    public interface ContactsQuery {
        Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
        Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
        @SuppressLint({"InlinedApi"})
        String SELECTION = buildSelection();
        @SuppressLint({"InlinedApi"})
        String SORT_KEY = Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30) ? "sort_key" : "display_name";
        @SuppressLint({"InlinedApi"})
        String[] PROJECTION = buildProjection();

        /**
         * Keeps contacts that have a non-empty name, belong to a visible group and have a phone
         * number. The values are written inline, so no selection arguments are needed.
         */
        private static String buildSelection() {
            StringBuilder sb = new StringBuilder();
            sb.append("display_name");
            sb.append("<>'' AND ");
            sb.append("in_visible_group");
            sb.append("=1 and ");
            sb.append("has_phone_number");
            sb.append(" = 1");
            return sb.toString();
        }

        /**
         * Reads SORT_KEY, which is declared earlier and so is already set when this initializer
         * runs. Slot 3 falls back to "_id" on older SDKs so the sort column stays at index 4.
         */
        private static String[] buildProjection() {
            String sortKey = SORT_KEY;
            String[] columns = new String[5];
            columns[0] = "_id";
            columns[1] = "display_name";
            columns[2] = "lookup";
            columns[3] = Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30) ? "photo_thumb_uri" : "_id";
            columns[4] = sortKey;
            return columns;
        }
    }

    /**
     * Clearing focus fires the focus listener, which hides the keyboard. Returning true consumes
     * the action.
     */
    private static boolean handleSearchAction(TextView v, int actionId, KeyEvent event) {
        // Any other editor action returns false, so the default handling still runs.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        v.clearFocus();
        return true;
    }

    /**
     * hasFocus is ignored, so the keyboard is hidden both when the field gains focus and when it
     * loses it.
     */
    private void hideKeyboard(View v, boolean hasFocus) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showContactDetails(Contact contact) {
        FragmentTransaction fragments = getFragmentManager().beginTransaction();
        ContactDetailFragment.newInstance(contact, ContactDetailFragment.CallingMode.Search).show(fragments, "contactDetailDialog");
    }

    /**
     * The adapter receives the same query the loader used, which is null when there is no filter.
     * A null cursor leaves the current adapter in place.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            ContactsCursorAdapter adapter = new ContactsCursorAdapter(getActivity(), data, new ContactViewHolder.ContactActionListener() {
                public void onContactSelected(Contact contact) {
                    showContactDetails(contact);
                }
            });
            adapter.setFilter(this.query);
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Typing "an" stores "an" and restarts loader 12000, which calls onCreateLoader again with the
     * new query. Text equal to the stored query returns without a reload.
     */
    public void performSearch() {
        String newQuery = this.searchField.getText().toString();
        if (newQuery.equals(this.query)) {
            return;
        }
        if (newQuery.isEmpty()) {
            this.query = null;
        } else {
            this.query = newQuery;
        }
        getLoaderManager().restartLoader(12000, null, this);
    }

    /**
     * setText fires the text watcher, which already runs performSearch. This second call then
     * finds the query unchanged and returns.
     */
    public void searchFor(String query) {
        this.searchField.setText(query);
        performSearch();
    }

    /**
     * Replaces the layout manager but keeps the first visible row; the first call scrolls to 0.
     */
    public void setupLayoutManager(RecyclerView view) {
        int firstItemPosition = 0;
        if (view.getLayoutManager() != null) {
            firstItemPosition = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
        }
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.scrollToPosition(firstItemPosition);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        // Uri.encode keeps the text inside one path segment, so "ann lee" becomes ann%20lee.
        if (this.query != null) {
            baseUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(this.query));
        } else {
            baseUri = ContactsQuery.CONTACTS_URI;
        }
        // Queries SEARCH_PROJECTION, and takes the selection and sort order from ContactsQuery.
        return new CursorLoader(getActivity(), baseUri, SEARCH_PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_KEY);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same id 12000 that performSearch restarts, so both refer to one loader.
        getLoaderManager().initLoader(12000, null, this);
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the span needs a context, so it is created here and not in a static
        // initializer.
        highlightSpan = new TextAppearanceSpan(getContext(), R.style.searchTextHiglight);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.new_contacts_list, container, false);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinphoneActivity.getInstance().setListScrollState(newState);
                // Statuses sync only after scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    WorldPhone.getInstance().getStatusManager().syncStatuses(StatusManager.SyncScope.WorldPhone);
                }
            }
        });
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) root.findViewById(R.id.fast_scroller);
        final SectionTitleIndicator sectionTitleIndicator = (SectionTitleIndicator) root.findViewById(R.id.fast_scroller_section_title_indicator);
        this.searchField = (EditText) root.findViewById(R.id.search_field);
        // Below Lollipop, the search field gets a grey bordered background drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.searchField.setBackgroundResource(R.drawable.edit_text_grey_border);
        }
        // The fast scroller follows the list through its own scroll listener and shows section
        // titles through the indicator.
        fastScroller.setRecyclerView(this.recyclerView);
        this.recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        fastScroller.setSectionIndicator(sectionTitleIndicator);
        setupLayoutManager(this.recyclerView);
        root.findViewById(R.id.new_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the add-contact flow, passing null for both arguments.
                LinphoneActivity.getInstance().addContact(null, null);
            }
        });
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only touch-down is handled. Moving focus to the list takes it away from the
                // search field.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                ((InputMethodManager) SearchContactsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(SearchContactsFragment.this.searchField.getWindowToken(), 0);
                SearchContactsFragment.this.recyclerView.requestFocus();
                return true;
            }
        });
        this.searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence chars, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Logs an analytics event on every text change, so each keystroke is recorded
                // before the search runs.
                WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", "search", 0.0);
                SearchContactsFragment.this.performSearch();
            }
        });
        this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return SearchContactsFragment.handleSearchAction(v, actionId, event);
            }
        });
        this.searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                SearchContactsFragment.this.hideKeyboard(v, hasFocus);
            }
        });
        return root;
    }

    public void onStop() {
        super.onStop();
        // Recycles only when the view exists and a load has already bound an adapter; before that
        // there is nothing to recycle.
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            ((ContactsCursorAdapter) this.recyclerView.getAdapter()).recycle();
        }
    }
}
