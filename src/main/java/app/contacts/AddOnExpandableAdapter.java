/*
 * Shows a list of titled groups whose children are ready-made views, with the titles kept in the
 * caller's list and the child views in a map keyed by title. Group rows are inflated from a layout
 * and coloured by position. Each child view is first requested from the account fragment and is
 * only taken from the map when that returns null. Group and child ids are simply their positions.
 */
package app.contacts;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import account.AccountFragment;

import java.util.HashMap;
import java.util.List;

/**
 * An ExpandableListAdapter implementation for displaying product add-ons.
 */

public class AddOnExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    /**
     * Every title in groups must have an entry here, because child lookups and counts fetch the
     * list by title and then index into it.
     */
    private HashMap<String, List<View>> children;

    private AccountFragment viewProvider = null;

    /**
     * Constructor.
     *
     * @param context      context used to inflate the group views
     * @param groups       group titles
     * @param children     child views keyed by group title
     * @param viewProvider supplies child views, falling back to {@code children} when it returns null
     */
    public AddOnExpandableAdapter(Context context, List<String> groups, HashMap<String, List<View>> children, AccountFragment viewProvider) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.viewProvider = viewProvider;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is never reused. The fragment is asked first, with the group title and child
        // index, and the prebuilt view from the map is used only when it returns null.
        View theView = viewProvider.getChildView((String) getGroup(groupPosition), parent, childPosition);

        if(theView == null)
            theView = this.children.get(this.groups.get(groupPosition)).get(childPosition);

        return theView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = (String) this.getGroup(groupPosition);
        // Drops everything before the first space but keeps the space itself, so "12 Extra data"
        // is shown as " Extra data". A title with no space, or one that starts with a space, is
        // left whole.
        if(groupTitle.indexOf(" ") > 0)
            groupTitle = groupTitle.substring(groupTitle.indexOf(" "));
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.product_list_add_on_group, parent, false);
        }
        // The row colour alternates with position: odd positions get the list_item_evens colour
        // and even positions get list_item_odds.
        convertView.setBackgroundColor(groupPosition % 2 == 1 ?
                            ContextCompat.getColor(WorldPhone.getInstance(), R.color.list_item_evens) :
                            ContextCompat.getColor(WorldPhone.getInstance(), R.color.list_item_odds));

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText(groupTitle);
        lblListHeader.setAllCaps(true);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they shift whenever groups or children change and cannot be
        // reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
}
