/*
 * Builds an onboarding tutorial as swipeable pages with a dot indicator. populateLists fills four
 * static parallel lists of resource IDs (title, description, icon, layout) for each page. Every
 * customer gets the same five opening pages; RAC and Visa customers get two more pages and
 * everyone else gets a single outro, for seven or six pages. TutorialPagerAdapter reads the lists
 * index by index to create OnboardingFragment pages, so the lists must be filled first and be
 * equally long. onCreateView ties the pager to the DotPager and shows the host activity's
 * get_started control only on the final page.
 */
package com.talradex.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.SipAccount;

import account.OnboardingFragment;

import com.talradex.WorldPhone;
import com.talradex.ui.DotPager;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends Fragment {

    private static final List<Integer> titles = new ArrayList<>();
    private static final List<Integer> descriptions = new ArrayList<>();
    private static final List<Integer> icons = new ArrayList<>();
    private static final List<Integer> layouts = new ArrayList<>();
    private DotPager dotPager;

    /**
     * The lists are static, so every instance shares them; clearing makes each view creation
     * rebuild them from the current account. add(index, …) works here only because each index
     * equals the current size; skipping one throws IndexOutOfBoundsException. The customer-type
     * tests differ per list but agree in outcome. For example, Visa gives page 6 the title rac1,
     * the description visa1, the icon getstarted_visa and the top layout.
     */
    private void populateLists() {
        titles.clear();
        titles.add(0, R.string.tutorial_title_intro);
        titles.add(1, R.string.tutorial_title_1);
        titles.add(2, R.string.tutorial_title_2);
        titles.add(3, R.string.tutorial_title_local_number);
        titles.add(4, R.string.tutorial_title_google_play);

        boolean isRacOrVisa = false;
        if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.RAC) || WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.Visa)) {
            isRacOrVisa = true;
        }
        if (isRacOrVisa) {
            titles.add(5, R.string.tutorial_title_rac0);
            titles.add(6, R.string.tutorial_title_rac1);
        } else {
            titles.add(5, R.string.tutorial_title_outro);
        }

        descriptions.clear();
        descriptions.add(0, R.string.tutorial_description_intro);
        descriptions.add(1, R.string.tutorial_description_1);
        descriptions.add(2, R.string.tutorial_description_2);
        descriptions.add(3, R.string.tutorial_description_local_number);
        descriptions.add(4, R.string.tutorial_description_google_play);

        // RAC and Visa share the page-5 description and differ only on page 6.
        if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.RAC)) {
            descriptions.add(5, R.string.tutorial_description_rac0);
            descriptions.add(6, R.string.tutorial_description_rac1);
        } else if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.Visa)) {
            descriptions.add(5, R.string.tutorial_description_rac0);
            descriptions.add(6, R.string.tutorial_description_visa1);
        } else {
            descriptions.add(5, R.string.tutorial_description_outro);
        }

        icons.clear();
        icons.add(0, R.drawable.tutorial_intro_screen_element);
        icons.add(1, R.drawable.s1_dialler);
        icons.add(2, R.drawable.s2_dialler);
        icons.add(3, R.drawable.s3_lease);
        icons.add(4, R.drawable.s4_credit);

        if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.RAC)) {
            icons.add(5, R.drawable.s4_2_ractravelno);
            icons.add(6, R.drawable.tutorial_rac_get_started);
        } else if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.Visa)) {
            icons.add(5, R.drawable.s4_2_ractravelno);
            icons.add(6, R.drawable.getstarted_visa);
        } else {
            icons.add(5, R.drawable.tutorial_intro_screen_element);
        }


        // The first and last pages use the top-page layout and the middle pages use the standard
        // one.
        layouts.clear();
        layouts.add(0, R.layout.fragment_tutorial_page_top);
        layouts.add(1, R.layout.fragment_tutorial_page);
        layouts.add(2, R.layout.fragment_tutorial_page);
        layouts.add(3, R.layout.fragment_tutorial_page);
        layouts.add(4, R.layout.fragment_tutorial_page);

        if (WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.RAC) || WorldPhone.getInstance().getActiveAccount().getCustomerType().equals(SipAccount.CustomerType.Visa)) {
            layouts.add(5, R.layout.fragment_tutorial_page);
            layouts.add(6, R.layout.fragment_tutorial_page_top);
        } else {
            layouts.add(5, R.layout.fragment_tutorial_page_top);
        }
    }

    /**
     * Creates every page up front in its constructor. titles decides the count, so the other lists
     * must be at least as long.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        final List<Fragment> pages;

        public TutorialPagerAdapter(FragmentManager fm, Context context) {
            super(fm);

            Resources resources = context.getResources();

            pages = new ArrayList<>();

            // Text resources are resolved to strings with the given context, while icon and layout
            // IDs are passed through as raw IDs.
            for (int i = 0 ; i< titles.size() ; i++) {
                pages.add(OnboardingFragment.newInstance(resources.getString(titles.get(i)),
                        resources.getString(descriptions.get(i)),
                        icons.get(i), layouts.get(i)
                ));
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Hands back the prebuilt instance instead of creating a new one whenever the base adapter
         * asks for this position.
         */
        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter is constructed, because the adapter sizes itself from these
        // lists.
        populateLists();

        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        ViewPager viewPager = view.findViewById(R.id.view_pager);

        // The child fragment manager makes this fragment the owner of the pages.
        final TutorialPagerAdapter tutorialPagerAdapter = new TutorialPagerAdapter(getChildFragmentManager(), getActivity());

        viewPager.setAdapter(tutorialPagerAdapter);

        // The last index is titles.size()-1: 6 for RAC or Visa, 5 otherwise. get_started is looked
        // up in the activity rather than this view, and INVISIBLE keeps its layout space.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dotPager.setCurrentPage(position);
                boolean lastPage = position == (titles.size()-1);
                getActivity().findViewById(R.id.get_started).setVisibility(lastPage ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Assigned after the listener is added, but the listener only runs on later page changes,
        // by which time this is set.
        dotPager = view.findViewById(R.id.dot_pager);
        dotPager.setPageCount(tutorialPagerAdapter.getCount());

        return view;
    }

}
