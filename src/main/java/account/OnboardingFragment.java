/*
 * Shows one onboarding page. newInstance packs a title, a description, an image resource and a
 * layout resource into the arguments. onCreateView then inflates that layout and fills its title,
 * description and image views from them.
 */
package account;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.worldphone.R;

public class OnboardingFragment extends Fragment
{

    /**
     * The chosen layout must contain title, description and image views, because onCreateView
     * looks them up and uses them without checking for null.
     */
    public static OnboardingFragment newInstance(String title, String desc, int imageId, int layoutResId) {

        OnboardingFragment f = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", desc);
        args.putInt("image", imageId);
        args.putInt("layout", layoutResId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        View v = null;
        // Without arguments no view is inflated, and null is returned.
        if(args != null)
        {
            v = inflater.inflate(args.getInt("layout"), container, false);
            TextView titleTv = (TextView) v.findViewById(R.id.title);
            titleTv.setText(args.getString("title"));
            TextView descTv = (TextView) v.findViewById(R.id.description);
            descTv.setText(args.getString("description"));

            // The light bold typeface is applied only on Jelly Bean and later; older devices keep
            // the layout's font.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                titleTv.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            }

            ImageView image = (ImageView) v.findViewById(R.id.image);
            image.setImageResource(args.getInt("image"));
        }

        return v;
    }
}
