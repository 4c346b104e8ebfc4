/*
 * Lists favourite and frequently contacted phone contacts from the system contacts provider, and
 * opens a detail dialog for the contact the user taps. onActivityCreated starts a cursor loader,
 * and onCreateLoader supplies its query. When the loader delivers a cursor, onLoadFinished wraps
 * it in a section adapter and shows either the list or the empty text. onCreateView must run
 * before any cursor arrives, because onLoadFinished writes to the recycler and empty views that
 * onCreateView finds. Scrolling reports its state to the main activity and triggers a status sync
 * once the list comes to rest.
 */
package account;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talradex.helpers.CallStarter;
import com.talradex.helpers.StatusManager;
import com.talradex.worldphone.R;

import app.contacts.ContactsSectionAdapter;

import contacts.Contact;
import contacts.ContactViewHolder;

import org.linphone.mediastream.Version;

public class FavouritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String[] FAVOURITES_PROJECTION = new String[]{"_id", "display_name", "lookup", "photo_thumb_uri"};
    private RecyclerView recyclerView;
    private CallStarter callStarter;
    private TextView emptyView;

    public interface FavouritesQuery {
        Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
        Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
        @SuppressLint({"InlinedApi"})
        String[] PROJECTION = buildProjection();

        /**
         * Builds the seven column names in a fixed order so each column keeps its index. On SDKs
         * below the photo thumbnail column, slot 3 repeats "_id" instead of shifting the later
         * columns down.
         */
        static String[] buildProjection() {
            String[] columns = new String[7];
            columns[0] = "_id";
            columns[1] = "display_name";
            columns[2] = "lookup";
            columns[3] = Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30) ? "photo_thumb_uri" : "_id";
            columns[4] = "starred";
            columns[5] = "times_contacted";
            columns[6] = "last_time_contacted";
            return columns;
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current adapter and both views as they were.
        if (data != null) {
            ContactsSectionAdapter adapter = new ContactsSectionAdapter(getActivity(), data, new ContactViewHolder.ContactActionListener() {
                public void onContactSelected(Contact contact) {
                    // Each tap builds a fresh detail dialog in Favourites mode and shows it under
                    // the same tag.
                    FragmentTransaction fragments = FavouritesFragment.this.getFragmentManager().beginTransaction();
                    ContactDetailFragment.newInstance(contact, ContactDetailFragment.CallingMode.Favourites).show(fragments, "contactDetailDialog");
                }
            });
            this.recyclerView.setAdapter(adapter);
            // Exactly one of the list and the empty text is shown.
            if (adapter.getItemCount() == 0) {
                this.recyclerView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.VISIBLE);
                return;
            }
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps in a new vertical layout manager but keeps the first visible row. The first call finds
     * no manager and scrolls to 0; a later call with row 12 at the top scrolls back to row 12.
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
        Uri baseUri = FavouritesQuery.CONTACTS_URI;

        // Joins the starred and contacted tests with the phone-number and non-empty-name tests
        // into one selection string. The values are written inline, so no selection arguments are
        // passed.
        String where = "";
        where += "starred='1' OR (";
        where += "starred='0' AND ";
        where += "times_contacted >= 1) AND ";
        where += "has_phone_number";
        where += " AND ";
        where += "display_name";
        where += " != ''";

        // Starred contacts sort first. The CASE yields a different column for each group, so
        // starred rows sort by display name and the rest by last contact time.
        String order = "starred DESC";
        order += ", CASE WHEN ";
        order += "starred='1' THEN ";
        order += "display_name";
        order += " ELSE ";
        order += "last_time_contacted";
        order += " END";

        return new CursorLoader(
                getActivity(),
                baseUri, FavouritesQuery.PROJECTION,
                where,
                null,
                order
        );
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 15000 names this query; initLoader reuses an existing loader with that id
        // rather than creating another.
        getLoaderManager().initLoader(15000, null, this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.callStarter = new CallStarter(getContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.new_favourites_list, parent, false);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change goes to the activity, not only the idle state.
                LinphoneActivity.getInstance().setListScrollState(newState);
                // Statuses sync only after scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    WorldPhone.getInstance().getStatusManager().syncStatuses(StatusManager.SyncScope.WorldPhone);
                }
            }
        });
        this.emptyView = (TextView) root.findViewById(R.id.no_favourites);
        setupLayoutManager(this.recyclerView);
        return root;
    }
}
