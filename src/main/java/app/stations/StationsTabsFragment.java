package app.stations;

import androidx.fragment.app.Fragment;

/**
 * The stations screen: a pager holding the map tab and the list tab.
 */
public class StationsTabsFragment extends Fragment {
}
