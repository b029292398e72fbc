/*
 * Builds the About screen from the bound info layout. onCreateView fills in the app name and the
 * installed version name, and onStart adjusts the host's toolbar each time the fragment becomes
 * visible. The host activity must implement HostActivityCallbacks, because both methods cast it
 * without a check.
 */
package app.about;

import app.binding.InfoBinding;

import res.StringIds;

import host.HostActivityCallbacks;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * About screen: the app's name and its version, shown in the bound info layout.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfoBinding binding = InfoBinding.inflate(inflater, container, false);
        Activity hostActivity = getActivity();

        // Before the fragment is attached, getActivity can return null, so the toolbar call is
        // skipped in that case.
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).configureToolbar(true, true);
        }

        binding.labelOne.setText(StringIds.app_name);
        try {
            binding.setName(requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup throws this checked exception when the package is not found; the version
            // line then shows blank.
            binding.setName("");
        }
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            ((HostActivityCallbacks) getActivity()).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) getActivity()).setToolbarTitle(getString(StringIds.about_title));
        }
    }
}
