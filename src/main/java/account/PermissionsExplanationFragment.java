/*
 * Explains why each requested permission is needed and offers two ways out. The keys passed to
 * newInstance reach onCreate through the fragment arguments. onCreateView then adds a
 * title-and-rationale row for each key found in a map built from string arrays. One button opens
 * this app's system settings page and the other goes back.
 */
package account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionsExplanationFragment extends Fragment {
    private View rootView = null;
    private ArrayList<String> permissionKeys;
    /**
     * Maps a permission key to a single-entry map of its title to its rationale. It is built
     * lazily, once.
     */
    Map<String, Map<String, String>> rationaleMap;

    /**
     * The three arrays are paired by index, so entry i gets key i, title i and rationale i. The
     * loop runs to the shorter length of the key and title arrays.
     */
    private Map<String, Map<String, String>> loadRationales() {
        if (rationaleMap == null) {
            rationaleMap = new HashMap<>();

            String[] arrayPermissionKeys = getResources().getStringArray(R.array.permissions_keys);
            String[] arrayNames = getResources().getStringArray(R.array.permissions_title_values);
            String[] arrayRationales = getResources().getStringArray(R.array.permissions_rationale_values);
            int minLength = Math.min(arrayPermissionKeys.length, arrayNames.length);
            for(int i = 0; i < minLength; i++) {
                Map<String, String> m = new HashMap<>();
                m.put(arrayNames[i], arrayRationales[i]);
                rationaleMap.put(arrayPermissionKeys[i], m);
            }
        }
        return rationaleMap;
    }

    public static PermissionsExplanationFragment newInstance(ArrayList<String> permissionList) {
        PermissionsExplanationFragment fragment = new PermissionsExplanationFragment();
        Bundle args = new Bundle();
        // The key string must match the one onCreate reads back.
        args.putStringArrayList("permisssionList", permissionList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the system app-details screen for this package. The flags start it in a new task and
     * keep it out of the back stack and the recents list.
     */
    public void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getActivity().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivity(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            permissionKeys = getArguments().getStringArrayList("permisssionList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_permissions_explanation, container, false);

        // permissionKeys comes from the arguments set in newInstance, so those must be present
        // before the view is built. Keys without a rationale entry are skipped.
        for (String key : permissionKeys) {
            if (loadRationales().containsKey(key)) {
                View v = inflater.inflate(R.layout.permission_rationale_item, (ViewGroup) rootView.findViewById(R.id.lay_rationale_list), false);

                // Each inner map holds exactly one entry, so its first entry is the title and
                // rationale pair.
                Map.Entry<String, String> entry = loadRationales().get(key).entrySet().iterator().next();
                String name = entry.getKey();
                String rationale = entry.getValue();

                ((TextView) v.findViewById(R.id.tv_permission_name)).setText(name);
                ((TextView) v.findViewById(R.id.tv_permission_rationale)).setText(rationale);

                ((LinearLayout) rootView.findViewById(R.id.lay_rationale_list)).addView(v);
            }
        }

        rootView.findViewById(R.id.btn_goto_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });

        rootView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry just goes back through the activity's back handling.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
