package app.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.map.MapFragment;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * The stations screen: a pager holding the map tab (page 0) and the list tab (page 1), opened on
 * the list. The map hands station taps to the list page it gets from the pager's adapter.
 */
public class StationsTabsFragment extends Fragment {

    /**
     * Index of StationsFragment in PagesAdapter.pages. It must change along with that array's
     * order.
     */
    public static final int LIST_PAGE = 1;

    private PagesAdapter pagesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate rather than onCreateView, so the same pages outlive the view being made
        // again.
        pagesAdapter = new PagesAdapter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_stations_tabs, container, false);
        ViewPager pager = view.findViewById(ViewIds.stations_pager);
        TabLayout tabs = view.findViewById(ViewIds.stations_tabs);
        pager.setAdapter(pagesAdapter);
        tabs.setupWithViewPager(pager);
        // Only on first creation. After that the pager restores the tab the user left open.
        if (savedInstanceState == null) {
            pager.setCurrentItem(LIST_PAGE, false);
        }
        return view;
    }

    /**
     * Makes each page once per screen, so that the map and the pager hold the same list fragment
     * when the view is made again.
     */
    private static class PagesAdapter extends FragmentPagerAdapter {
        /**
         * The array order sets the page index (map 0, list 1), which LIST_PAGE relies on.
         */
        private final Fragment[] pages = {new MapFragment(), new StationsFragment()};
        private final String[] titles;

        PagesAdapter(Fragment host) {
            super(host.getChildFragmentManager());
            // Titles are in the same order as pages and are read from the host once, here.
            titles = new String[]{host.getString(StringIds.stations_tab_map), host.getString(StringIds.stations_tab_list)};
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
