/*
 * Screen that starts registration. Its register button replaces the activity's fragment container
 * with CustomerRegistrationFragment and puts this screen on the back stack, and a second link
 * opens a web address in an external viewer. onResume sets the toolbar title and shows the back
 * button.
 */
package app.registration;

import res.AnimRes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ServiceCardStartFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_service_card_start, container, false);

        // The activity must implement HostActivityCallbacks, or this cast throws
        // ClassCastException.
        if (getActivity() != null) {
            ((HostActivityCallbacks) getActivity()).configureToolbar(false, false);
        }

        View startRegistration = view.findViewById(ViewIds.register_button);
        startRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when getActivity returns
                // null, so the transaction is skipped then.
                if (getActivity() != null) {
                    CustomerRegistrationFragment registrationFragment = new CustomerRegistrationFragment();
                    // The tag and the back-stack name are both "REGISTER_CUSTOMER_FRAGMENT", so
                    // pressing back pops the registration form and returns to this screen. The
                    // four animations cover enter, exit, pop-enter and pop-exit.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                            .replace(ViewIds.fragment_container, registrationFragment, "REGISTER_CUSTOMER_FRAGMENT")
                            .addToBackStack("REGISTER_CUSTOMER_FRAGMENT")
                            .commit();
                }
            }
        });

        View openServiceCardWebsite = view.findViewById(ViewIds.service_card_website_link);
        openServiceCardWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI is handed to whatever app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://customer-portal.example/"));
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // These views come from the activity layout because the toolbar lives outside this
            // fragment's view.
            TextView titleLabel = getActivity().findViewById(ViewIds.toolbar_title);
            ImageView backButton = getActivity().findViewById(ViewIds.toolbar_back_button);

            if (titleLabel != null) {
                titleLabel.setText(StringIds.service_card_title);
            }

            // The back button is made visible only if it is currently GONE, which matches the
            // registration screen's onResume.
            if (backButton != null && backButton.getVisibility() == View.GONE) {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
