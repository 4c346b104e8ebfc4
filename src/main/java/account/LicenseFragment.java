/*
 * Shows the bundled license text: onCreateView inflates the license layout, reads the raw license
 * resource through readRawText and puts it in a scrollable TextView.
 */
package account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseFragment extends Fragment {

    /**
     * Reads the raw resource line by line, adding a newline after each line so the text always
     * ends with one. An IOException makes it return null instead of partial text.
     */
    public static String readRawText(Context context, int resourceID){
        Resources res = context.getResources();
        InputStream in_s = res.openRawResource(resourceID);
        InputStreamReader reader = new InputStreamReader(in_s);
        BufferedReader buffered = new BufferedReader(reader);

        StringBuilder builder = new StringBuilder();

        String line;
        try {
            while ((line = buffered.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }

        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.license, container, false);

        TextView textView = (TextView)fragmentView.findViewById(R.id.licenseText);

        String text = LicenseFragment.readRawText(fragmentView.getContext(), R.raw.license);

        // ScrollingMovementMethod lets the TextView scroll its own content.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(text);

        return fragmentView;
    }
}
