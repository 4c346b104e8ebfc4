/*
 * Inflates a layout with one text view and, every time the view is created, fills it with raw text
 * read through LicenseFragment.readRawText.
 */
package documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import account.LicenseFragment;

/**
 * Shows one legal document: the raw text resource whose id the host passes under "CONTENT".
 */
public class DocumentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_fragment, container, false);
        TextView text = view.findViewById(R.id.document_text);
        // The arguments bundle must be set: without it getArguments returns null and this throws,
        // while a missing "CONTENT" key reads as 0.
        text.setText(LicenseFragment.readRawText(getContext(), getArguments().getInt("CONTENT")));
        return view;
    }
}
