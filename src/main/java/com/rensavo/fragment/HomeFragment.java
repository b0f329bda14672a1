package com.rensavo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rensavo.R;
import com.rensavo.activity.MainActivity;

/**
 * Home screen of MainActivity: one tab per category, each a QuoteFragment of type "1". It expects
 * a "name" argument, which becomes the title.
 */
public class HomeFragment extends Fragment {

    View view;
    String name;
    TabLayout tabLayout;
    ViewPager viewPager;
    // Same order as the categories of AddSmsFragment and the notification settings.
    final String[] tabs_name = {"Love", "Friendship", "Funny", "Broken Heart", "Celebration", "Festival", "Shayari", "Emotional", "Motivational", "Leadership", "Achievement", "Attitude", "Character", "Opportunity", "Ability", "Inspirational", "Passion"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        name = getArguments().getString("name");
        getActivity().setTitle(name);
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar_coins.setVisibility(View.VISIBLE);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    class TabsAdapter extends FragmentStatePagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * QuoteFragment sets the screen title from "name", so every tab passes this screen's name;
         * the category goes in "cname".
         */
        @Override
        public Fragment getItem(int position) {
            QuoteFragment mFragment = new QuoteFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", "1");
            bundle.putString("name", name);
            bundle.putString("cname", tabs_name[position]);
            mFragment.setArguments(bundle);
            return mFragment;
        }

        @Override
        public int getCount() {
            return tabs_name.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs_name[position];
        }
    }
}
