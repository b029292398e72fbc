/*
 * Hosts every fragment screen of the app in one container and owns the navigation drawer, toolbar
 * and progress overlay around it. onCreate picks the orientation from a stored flag, chooses the
 * first screen from the intent extras (only on a fresh start), wires both drawer menus and
 * registers a locale receiver and an in-process logout receiver, which onDestroy unregisters.
 * Fragments then drive the activity through the host-interface methods: showFragment for
 * navigation, showProgress and hideProgress for the touch-blocking overlay, logout and showLogin
 * for session loss, and the title and toolbar setters. Static flags such as selectedMenuIndex,
 * localeChanged and backEnabled outlive any one instance: onResume re-checks the drawer item from
 * selectedMenuIndex, and onStart restarts the app once after the locale receiver has set
 * localeChanged. Back presses all go through onBackPressed, which decides by which tagged fragment
 * is visible.
 */
package com.zenvoto.mobile_terminal.activities;

import app.api.SessionDeleter;

import res.AnimRes;
import res.BoolResources;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import app.cards.FleetCardFragment;

import app.mileage.RefuelFragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;

import app.qrcode.RefuelPaymentFragment;

import app.receipts.ReceiptFragment;
import app.receipts.ReceiptHistoryTabletFragment;
import app.receipts.ReceiptListFragment;
import app.receipts.ReceiptListener;

import app.cardselect.PumpSelectionFragment;

import app.stations.StationsTabsFragment;

import app.helpers.DialogFactory;
import app.helpers.PrefsUtils;
import app.helpers.ViewUtils;

import app.model.ReceiptDto;

import app.data.remote.ReceiptRepository;

import app.config.LoginFragment;

import app.payment.PaymentTypeFragment;

import app.password.ChangePasswordFragment;

import app.userform.ContactFragment;

import app.about.AboutFragment;

import eancode.EanCodeFragment;

import app.settings.SettingsFragment;

import pace.PaceStationFragment;


import app.refuel.RefuelStatusFragment;

import app.cardselect.CardSelectionFragment;

import app.state.AppStateHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainActivity extends AppCompatActivity implements HostActivityCallbacks,
        		FragmentNavigator, RefuelHost, ReceiptListener {
	
	private AppStateHolder stateHolder;
	private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Read once in onCreate from the "is_mobile_device_key" preference; it locks portrait versus
     * landscape and picks the phone or tablet receipt history screen.
     */
    private boolean mobileDevice;
    /**
     * Static, so these flags are shared by all instances and survive activity recreation within
     * the process; onCreate sets backEnabled, stationsReady and panelsReady back to true each
     * time.
     */
    public static boolean backEnabled;
    public static boolean stationsReady;
    public static boolean panelsReady;
    /**
     * Set by the locale receiver and consumed, then cleared, in onStart.
     */
    public static boolean localeChanged;
    /**
     * Set by restartApp just before finishAffinity.
     */
    public static boolean restarting;
    private FragmentManager fragmentManager;
     /**
      * Drawer position to re-check in onResume; screens without a fixed position store -1 so
      * nothing gets checked.
      */
     private static int selectedMenuIndex;
    /**
     * Mirrors the overlay state; while true onBackPressed ignores the back key entirely.
     */
    private boolean progressVisible;
    /**
     * Stays null until onCreate looks the views up, which is why showProgress and hideProgress
     * null-check both views.
     */
    private ProgressBar progressBar = null;
    private View progressOverlay = null;
    /**
     * Non-null only once the matching getter has created and registered the receiver; onDestroy
     * relies on that to decide what to unregister.
     */
    private BroadcastReceiver localeReceiver = null;
    private BroadcastReceiver logoutReceiver = null;
    private ImageView menuButton;
    /**
     * The session-expired dialog, kept so showLogin can dismiss an earlier one and the confirm
     * handler can close it.
     */
    private AlertDialog dialog;
    
    
    /**
     * Runs only for the primary drawer menu; each listed item is both disabled and hidden so it
     * neither shows nor reacts, and manage-cards is removed only while the guest-mode preference
     * is true.
     */
    private void hideUnavailableMenuItems(Menu menu) {
        menu.findItem(ViewIds.action_receipt_history).setEnabled(false);
        menu.findItem(ViewIds.action_receipt_history).setVisible(false);
        menu.findItem(ViewIds.action_eula).setEnabled(false);
        menu.findItem(ViewIds.action_eula).setVisible(false);
        menu.findItem(ViewIds.action_imprint).setEnabled(false);
        menu.findItem(ViewIds.action_imprint).setVisible(false);
        // Hide the card management menu option if the user is logged in as guest
        if (PrefsUtils.getBooleanPref(this, "guest_mode_active"))
        {
            menu.findItem(ViewIds.action_manage_cards).setEnabled(false);
            menu.findItem(ViewIds.action_manage_cards).setVisible(false);
        }
        menu.findItem(ViewIds.action_enter_ean_code).setEnabled(false);
        menu.findItem(ViewIds.action_enter_ean_code).setVisible(false);
        menu.findItem(ViewIds.action_change_payment).setEnabled(false);
        menu.findItem(ViewIds.action_change_payment).setVisible(false);
        menu.findItem(ViewIds.action_about).setEnabled(false);
        menu.findItem(ViewIds.action_about).setVisible(false);
        menu.findItem(ViewIds.action_news).setEnabled(false);
        menu.findItem(ViewIds.action_news).setVisible(false);
    }

    /**
     * Adds the stations screen on top of the container rather than replacing it, and names the
     * back-stack entry with the tag so showFragment's popBackStackImmediate(tag, 0) can later
     * return to this exact entry.
     */
    private void showStationsFragment(Bundle inParams) {
        Fragment listFragment = new StationsTabsFragment();
        listFragment.setArguments(inParams);
        fragmentManager.beginTransaction().add(ViewIds.container, listFragment, "STATIONS_VIEW_TABS_FRAGMENT").addToBackStack("STATIONS_VIEW_TABS_FRAGMENT").commit();
        selectedMenuIndex = 0;
    }

    /**
     * Confirm handler of the session-expired dialog: closing the dialog and clearing the progress
     * overlay (and its touch block) before logout(false), which clears local login data without
     * deleting the server session.
     */
    private void onLogoutDialogConfirmed(View v) {
        dialog.dismiss();
        hideProgress();
        logout(false);
    }

    /**
     * Refreshes the header name first, which can itself log out when no user name is stored, then
     * opens the drawer on the side given by the menu_align string: "end" opens GravityCompat.END
     * and any other value opens START, so localized resources can mirror the drawer.
     */
    @SuppressWarnings("deprecation")
	private void onMenuButtonClicked(View v) {
        updateUserName();
        if (getString(StringIds.menu_align).equals("end")) {
            drawerLayout.openDrawer(GravityCompat.END);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * The toolbar back button goes through the same onBackPressed rules as the hardware back key.
     */
    private void onBackButtonClicked(View v) {
        Log.i("MainActivity", "OnBackPressed");
        onBackPressed();
    }

    /**
     * Shared listener for both navigation views; returning true lets NavigationView display the
     * tapped item as selected.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        onMenuItemSelected(menuItem);
        return true;
    }

    /**
     * Relaunches through the package's launch intent: finishAffinity closes this task's activities
     * first, and if the package manager returns no launch intent the app simply finishes without
     * restarting.
     */
    private void restartApp() {
        restarting = true;
        Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        finishAffinity();
        if (restartIntent != null) {
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(restartIntent);
        }
    }

    /**
     * Chooses the first screen from the FRAGMENT_IN_FLOW extra; every path sets selectedMenuIndex
     * to 0. Null extras or a missing key give the stations screen with no arguments, while an
     * unknown value gives the stations screen with the extras as its arguments.
     */
    private void restoreFragmentFromBundle(Bundle inParams)
    {
    	// Resume the fragment named in the extras, if any
        if (inParams != null)
        {
            String fragmentInFlow = inParams.getString("FRAGMENT_IN_FLOW");
            if (fragmentInFlow != null)
            {
                Fragment flowFragment;
                switch (fragmentInFlow)
                {
                    // PIN and mileage entries are named after their tags; refuelling and QR code
                    // entries are pushed unnamed, so showFragment's pop-by-tag cannot stop at
                    // them.
                    case "PIN_CODE_FRAGMENT":
                        flowFragment = new app.pincode.RefuelFragment();
                        flowFragment.setArguments(inParams);
                        fragmentManager.beginTransaction().add(ViewIds.container, flowFragment, "PIN_CODE_FRAGMENT").addToBackStack("PIN_CODE_FRAGMENT").commit();
                        selectedMenuIndex = 0;
                        return;
                    case "REFUELLING_FRAGMENT":
                        flowFragment = new RefuelStatusFragment();
                        flowFragment.setArguments(inParams);
                        fragmentManager.beginTransaction().add(ViewIds.container, flowFragment, "REFUELLING_FRAGMENT").addToBackStack(null).commit();
                        selectedMenuIndex = 0;
                        return;
                    case "QRCODE_FRAGMENT":
                        flowFragment = new RefuelPaymentFragment();
                        flowFragment.setArguments(inParams);
                        // Unlike the other cases this replaces whatever is in the container
                        // instead of adding on top of it.
                        fragmentManager.beginTransaction().replace(ViewIds.container, flowFragment, "QRCODE_FRAGMENT").addToBackStack(null).commit();
                        selectedMenuIndex = 0;
                        return;
                    case "MILEAGE_FRAGMENT":
                        flowFragment = new RefuelFragment();
                        flowFragment.setArguments(inParams);
                        fragmentManager.beginTransaction().add(ViewIds.container, flowFragment, "MILEAGE_FRAGMENT").addToBackStack("MILEAGE_FRAGMENT").commit();
                        selectedMenuIndex = 0;
                        return;
                    // No fragment is committed here: the activity is passed to fetchReceiptDetail,
                    // and openReceiptFragment, which also hides the progress shown here, is the
                    // method that adds a ReceiptFragment.
                    case "RECEIPT_FRAGMENT":
                        selectedMenuIndex = 0;
                        flowFragment = new ReceiptFragment();
                        flowFragment.setArguments(inParams);
                        ReceiptRepository receiptRepo = new ReceiptRepository();
                        showProgress();
                        receiptRepo.fetchReceiptDetail(this, this);
                        return;
                    default:
                        showStationsFragment(inParams);
                        return;
                }
            }
        }

        showStationsFragment(null);
    }
    
    /**
     * Both drawers share the item listener, but only the primary one gets items hidden and
     * optional dividers; dividers appear only when the show_menu_dividers boolean resource is
     * true, and the cast takes the view's first child to be its internal menu list, skipping
     * dividers if there is no child.
     */
    @SuppressWarnings("deprecation")
	private void setupNavigationView(NavigationView navigationView, boolean primaryMenu) {
    	if (primaryMenu) {
            hideUnavailableMenuItems(navigationView.getMenu());

    	}
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        if (primaryMenu && getResources().getBoolean(BoolResources.show_menu_dividers)) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                DividerItemDecoration itemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL);
                itemDecoration.setDrawable(getResources().getDrawable(DrawableIds.menu_divider));
                navigationMenuView.addItemDecoration(itemDecoration);
            }
        }

    
    }
    /**
     * Creates and registers the receiver on the first call only; later calls return the same
     * instance without registering again. It reacts to the system ACTION_LOCALE_CHANGED broadcast
     * by setting a flag, and the actual restart waits for onStart.
     */
    private BroadcastReceiver getLocaleReceiver() {
        if (localeReceiver == null) {
            localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    localeChanged = true;
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(localeReceiver, filter);
        }

        return localeReceiver;
    }
    /**
     * Registered with LocalBroadcastManager, so only an in-process local broadcast with action
     * "logout_current_user" reaches it; it logs out without deleting the server session.
     */
    private BroadcastReceiver getLogoutReceiver() {
        if (logoutReceiver == null) {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logout(false);
                }
            };

            IntentFilter filter = new IntentFilter("logout_current_user");
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
        }

        return logoutReceiver;
    }
    /**
     * Position counts all top-level menu items, hidden ones included; Menu.getItem throws for a
     * position outside the menu instead of returning null.
     */
    public void setMenuItemVisible(int index, boolean state) {
        MenuItem menuItem = navigationView.getMenu().getItem(index);
        if (menuItem != null) {
            menuItem.setVisible(state);
        }
    }
    @Override
    public void selectTab(int index, boolean state) {
        // getItem(index) throws for an index out of range rather than returning null, so the
        // stored selectedMenuIndex of -1 used for some screens (from onResume) checks no item.
        MenuItem menuItem = index >= 0 ? navigationView.getMenu().getItem(index) : null;
        if (menuItem != null) {
            menuItem.setChecked(state);
            // Recording the index here means the same item is checked again the next time onResume
            // runs.
            selectedMenuIndex = index;
        }
    }
    /**
     * Reads the nav_view drawer afresh instead of using the field; guest mode shows the guest
     * display name, otherwise the stored user name.
     */
    public void updateUserName() {
        NavigationView navigationView = findViewById(ViewIds.nav_view);
        // getHeaderView(0) is taken to be the first drawer header; the header icon below is hidden
        // unconditionally.
        TextView navText = navigationView.getHeaderView(0).findViewById(ViewIds.navigation_view_user_name_header);
        if (navText != null) {
            String userName;
            if (PrefsUtils.getBooleanPref(this, "guest_mode_active")) {
                userName = getResources().getString(StringIds.display_name_guest);
            } else {
                userName = PrefsUtils.getStringPref(this, "username_current_user");
            }
            ImageView imageView = navigationView.getHeaderView(0).findViewById(ViewIds.image_header_icon);
            imageView.setVisibility(View.GONE);

            // Both null and "" count as no signed-in user: logout(false) then finishes this
            // activity, so a launch with no stored name goes straight to the login screen from
            // onCreate.
            if (userName == null || userName.equals("")) {
                logout(false);
            } else {
                navText.setText(userName);
            }
        }
    }
    /**
     * deleteUser is true only for the drawer's logout item, which also asks SessionDeleter to
     * delete the session; the receiver, the dialog and a missing user name pass false and only
     * clear local state.
     */
    @Override
    public void logout(boolean deleteUser) {
        if (deleteUser) {
            new SessionDeleter(getApplicationContext()).deleteSession();
        }

        // Turned off before the login screen starts; showLogin clears the same flag.
        LoginFragment.autoLoginEnabled = false;

        PrefsUtils.removePref(this, "access_token");
        PrefsUtils.removePref(this, "request_mileage");
        PrefsUtils.removePref(this, "username_current_user");
        PrefsUtils.putBooleanPref(this, "user_is_logged_in", false);
        PrefsUtils.removePref(this, "user_first_name");
        PrefsUtils.removePref(this, "user_last_name");
        PrefsUtils.removePref(this, "user_email");

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("parentActivity", "SplashScreen");
        // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task with the old activities
        // removed, so back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }
    @Override
    public void returnToPreviousFragment(boolean refresh) {
        // Pops the top back-stack entry asynchronously, whatever fragment it holds.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void showLogin() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Any earlier dialog was dismissed just above, so at most one session-expired dialog is
        // kept; its confirm button runs onLogoutDialogConfirmed.
        dialog = DialogFactory.createDialogWithTwoButtons(this,
                getResources().getString(StringIds.session_expired_title),
                getResources().getString(StringIds.session_expired_message),
                getResources().getString(StringIds.session_expired_button),
                this::onLogoutDialogConfirmed,
                null, null);

        if (!dialog.isShowing()) {
            dialog.show();
        }

        // Auto-login is disabled right away, even before the user confirms the dialog.
        LoginFragment.autoLoginEnabled = false;
    }
    @Override
    public void openReceiptFragment(ReceiptDto receipt) {
        // Copies the receipt's guid, status, start and end times and receipt text into the
        // arguments, and marks the screen as reached from refuelling.
        Bundle inParams = new Bundle();
        inParams.putString("transactionGuid", receipt.getGuid());
        inParams.putString("transactionFlag", receipt.getStatus());
        inParams.putString("receiptStartDate", receipt.getStartDateTime());
        inParams.putString("receiptEndDate", receipt.getEndDateTime());
        inParams.putString("receipt", receipt.getReceipt());
        inParams.putBoolean("comesFromRefuel", true);

        Fragment receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(inParams);

        // Hides the overlay shown by the receipt restore in restoreFragmentFromBundle before the
        // screen appears.
        hideProgress();
        // Added on top with an unnamed back-stack entry, so back simply pops it off again.
        fragmentManager.beginTransaction().add(ViewIds.container, receiptFragment, "RECEIPT_FRAGMENT").addToBackStack(null).commit();
    }
    @Override
    public void setToolbarTitle(String title) {
        TextView toolbarTitle = findViewById(ViewIds.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }
    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while loading, and only
     * hideProgress clears it. Calls are not counted: after two showProgress calls a single
     * hideProgress removes the overlay and the touch block.
     */
    @Override
    public void showProgress() {
        progressVisible = true;
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
    @Override
    public void hideProgress() {
        progressVisible = false;
        if (progressOverlay != null) {
            // INVISIBLE hides the views but keeps their layout space.
            progressOverlay.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    } 
    /**
     * Dispatches on the menu item id: fragment items go through showFragment, get checked and
     * store the position that onResume re-checks; link items open a browser; news starts an
     * activity for a result. The drawers are closed after every item, logout included.
     */
    public void onMenuItemSelected(MenuItem menuItem)
    {
        Fragment newFragment;
        String newFragmentTag;

        int id = menuItem.getItemId();
        if (id == ViewIds.action_station_list) {
            newFragment = new StationsTabsFragment();
            newFragmentTag = "STATIONS_VIEW_TABS_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = 0;
        }
        else if (id == ViewIds.action_receipt_history)
        {
            if (mobileDevice)
            {
                newFragment = new ReceiptListFragment();
                newFragmentTag = "RECEIPT_HISTORY_FRAGMENT";
            }
            else
            {
                newFragment = new ReceiptHistoryTabletFragment();
                newFragmentTag = "RECEIPT_HISTORY_FRAGMENT_TABLET";
            }

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            // -1 means onResume checks no item when coming back to this screen.
            selectedMenuIndex = -1;
        }
        else if (id == ViewIds.action_contact) {
            newFragment = new ContactFragment();
            newFragmentTag = "CONTACT_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = 1;
        }
        else if (id == ViewIds.action_logout) {
            // Deletes the server session as well; the activity finishes inside logout.
            logout(true);
            menuItem.setChecked(false);
        }
        else if (id ==  ViewIds.action_change_password)
        {
            newFragment = new ChangePasswordFragment();
            newFragmentTag = "CHANGE_PASSWORD_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = 6;
        }
        else if (id == ViewIds.action_website)
        {
            // The URL comes from a string resource; the catch turns a failed start, such as no app
            // able to handle the link, into a toast instead of a crash.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.website_url)));
            try
            {
                startActivity(intent);
                menuItem.setChecked(false);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Cannot open URL", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == ViewIds.action_eula)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.eula_url)));
            try
            {
                startActivity(intent);
                menuItem.setChecked(false);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Cannot open EULA URL", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == ViewIds.action_imprint)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.imprint_url)));
            try
            {
                startActivity(intent);
                menuItem.setChecked(false);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Cannot open Imprint URL", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == ViewIds.action_privacynotice){
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.privacy_notice_url)));
            try
            {
                startActivity(intent);
                menuItem.setChecked(false);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Cannot open URL", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == ViewIds.action_change_payment)
        {
            newFragment = new PaymentTypeFragment();
            newFragmentTag = "CHANGE_PAYMENT_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = -1;
        }
        else if (id == ViewIds.action_settings)
        {
            newFragment = new SettingsFragment();
            newFragmentTag = "SETTINGS_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = 12;
        }
        else if (id == ViewIds.action_manage_cards)
        {
            newFragment = new FleetCardFragment();
            newFragmentTag = "CARDS_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = 3;
        }
        else if (id == ViewIds.action_enter_ean_code) {
            newFragment = new EanCodeFragment();
            newFragmentTag = "EAN_CODE_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = -1;
        }
        else if (id == ViewIds.action_about)
        {
            newFragment = new AboutFragment();
            newFragmentTag = "ABOUT_FRAGMENT";

            showFragment(newFragment, newFragmentTag);
            menuItem.setChecked(true);
            selectedMenuIndex = -1;
        }
        else if (id == ViewIds.action_news)
        {
            Intent intent = new Intent(this, NewsActivity.class);
            startActivityForResult(intent, 12);
        }
        drawerLayout.closeDrawers();
    }
    /**
     * Creates the fragment manager if it is still null, then navigates by tag, with the back stack
     * as the source of truth.
     */
    @Override
    public void showFragment(Fragment fragment, String tag) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();    // Initialize fragmentManager
        }

        Fragment frag = fragmentManager.findFragmentByTag(tag);
        // A fragment already present under this tag and reporting isVisible() true is left alone, so
        // selecting the current screen again does not stack a duplicate.
        if (frag == null || !frag.isVisible()) {
            // Nothing happens when the back stack is empty; restoreFragmentFromBundle pushes an
            // entry for the first screen, so it normally holds at least one.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                try {
                    // popBackStackImmediate(tag, 0) pops the entries above the newest entry named
                    // tag and returns true if one exists. Example: stack [STATIONS, CONTACT] and
                    // stations selected pops CONTACT and drops the passed fragment; selecting
                    // settings finds no entry, so the fade-animated replace pushes SETTINGS.
                    if (!fragmentManager.popBackStackImmediate(tag, 0)) {
                        fragmentManager.beginTransaction().setCustomAnimations(
                                        AnimRes.fade_in_transition,
                                        AnimRes.fade_out_transition,
                                        AnimRes.pop_fade_in_transition,
                                        AnimRes.pop_fade_out_transition)
                                .replace(ViewIds.container, fragment, tag)
                                .addToBackStack(tag)
                                .commit();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void setToolbarVisibility(int visibility) {
        // Applies the visibility only to the back-to-dashboard button, not to the toolbar itself.
        ImageButton backButton = findViewById(ViewIds.button_back_to_dashboard);
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
    }
    @Override
    public void onBackKey() {
        // The back key from a fragment here only closes the drawers.
        drawerLayout.closeDrawers();
    }
    @Override
    public void configureToolbar(boolean enabled, boolean toggleEnabled) {
        // enabled=true sets LOCK_MODE_UNLOCKED and shows the menu button,
        // enabled=false locks the drawer closed and hides the button; toggleEnabled is not read
        // here.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
    @Override
    public void showReceiptPrompt(String message) {
        // Ignores the message and adds a fresh stations screen with no arguments on top of the
        // stack.
        showStationsFragment(null);
    }
    
    /**
     * Hides the soft keyboard when a move or lift happens outside the focused EditText, skipping
     * views whose class lives in android.webkit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText
                && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts screen coordinates into the EditText's parent coordinates: with the view at
            // screen x 100 and left 20, a raw touch at 50 gives 50 + 20 - 100 = -30, which is left
            // of 20, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ViewUtils.hideKeyboard(this);
        }
        // The event is always passed on, so the touch still reaches the views.
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 12 returns to the stations screen through showFragment and re-selects
        // position 0.
        if (resultCode == 12)
        {
            showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
            selectedMenuIndex = 0;
        }
    }
    /**
     * Back is ignored while progress is shown. Otherwise the first visible tagged fragment in the
     * order below decides: the stations screen sends the app to the background, payment, mileage,
     * PIN and refuel-status screens show their own dialog instead of leaving, info screens jump to
     * stations, and anything not handled pops the top entry.
     */
    @Override
    public void onBackPressed() {
    	 drawerLayout.closeDrawers();

         if (progressVisible) {
             return;
         }

         StationsTabsFragment stationsFragment = (StationsTabsFragment) getSupportFragmentManager().findFragmentByTag("STATIONS_VIEW_TABS_FRAGMENT");
         // With stack [STATIONS] and the stations fragment present, the count is 1, so the else
         // branch moves the task back.
         if ((this.getSupportFragmentManager().getBackStackEntryCount() > 1 || stationsFragment == null)) {
             app.pincode.RefuelFragment pinfragment = (app.pincode.RefuelFragment) this.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT");
             RefuelStatusFragment refuelStatusFragment = (RefuelStatusFragment) this.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT");
             RefuelPaymentFragment qrCodeFragment = (RefuelPaymentFragment) this.getSupportFragmentManager().findFragmentByTag("QRCODE_FRAGMENT");
             ReceiptListFragment receiptHistoryFragment = (ReceiptListFragment) this.getSupportFragmentManager().findFragmentByTag("RECEIPT_HISTORY_FRAGMENT");
             ReceiptFragment receiptFragment = (ReceiptFragment) this.getSupportFragmentManager().findFragmentByTag("RECEIPT_FRAGMENT");
             ContactFragment contactFragment = (ContactFragment) this.getSupportFragmentManager().findFragmentByTag("CONTACT_FRAGMENT");
             ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) this.getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
             AboutFragment aboutFragment = (AboutFragment) this.getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT");
             PaymentTypeFragment paymentFragment = (PaymentTypeFragment) this.getSupportFragmentManager().findFragmentByTag("CHANGE_PAYMENT_FRAGMENT");
             SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
             FleetCardFragment fleetCardFragment = (FleetCardFragment) this.getSupportFragmentManager().findFragmentByTag("CARDS_FRAGMENT");
             EanCodeFragment eanCodeFragment = (EanCodeFragment) this.getSupportFragmentManager().findFragmentByTag("EAN_CODE_FRAGMENT");
             PumpSelectionFragment pumpSelectionFragment = (PumpSelectionFragment) this.getSupportFragmentManager().findFragmentByTag("SELECT_PUMP_FRAGMENT");
             PaceStationFragment paceStationFragment = (PaceStationFragment) this.getSupportFragmentManager().findFragmentByTag("PACE_STATION_FRAGMENT");
             RefuelFragment mileageFragment = (RefuelFragment) this.getSupportFragmentManager().findFragmentByTag("MILEAGE_FRAGMENT");
             CardSelectionFragment cardSelectFragment = (CardSelectionFragment) this.getSupportFragmentManager().findFragmentByTag("SELECT_CARD_FRAGMENT");

             // Pump selection and pace-station screens clear backEnabled, but handling continues
             // below.
             if (pumpSelectionFragment != null && pumpSelectionFragment.isVisible()) {
                 backEnabled = false;
             }

             if (paceStationFragment != null && paceStationFragment.isVisible()) {
                 backEnabled = false;
             }

             if (stationsFragment != null && stationsFragment.isVisible()) {
                 this.moveTaskToBack(true);
                 return;
             } else if (qrCodeFragment != null && qrCodeFragment.isVisible()) {
                 qrCodeFragment.showPaymentDialog();
                 return;
             } else if (mileageFragment != null && mileageFragment.isVisible()) {
                 mileageFragment.showConfirmDialog();
                 return;
             } else if (pinfragment != null && pinfragment.isVisible()) {
                 // The PIN dialog is shown unless the PIN screen has mileage and a mileage
                 // fragment exists; in that case the code falls through to the pop, which goes
                 // back toward the mileage screen.
                 if (!pinfragment.hasMileage() || mileageFragment == null) {
                     pinfragment.showPinDialog();
                     return;
                 }
             } else if (refuelStatusFragment != null && refuelStatusFragment.isVisible()) {
                 refuelStatusFragment.showCancelDialog();
                 return;
             } else if (receiptFragment != null && receiptFragment.isVisible()) {
                 // Do nothing. By leaving this here it will pop the fragment and also prevent replacing below
             } else if (receiptHistoryFragment != null && receiptHistoryFragment.isVisible() ||
                         contactFragment != null && contactFragment.isVisible() ||
                         changePasswordFragment != null && changePasswordFragment.isVisible() ||
                         aboutFragment != null && aboutFragment.isVisible() ||
                         paymentFragment != null && paymentFragment.isVisible() ||
                         settingsFragment != null && settingsFragment.isVisible() ||
                         eanCodeFragment != null && eanCodeFragment.isVisible()) {
                 StationsTabsFragment newFragment = new StationsTabsFragment();

                 showFragment(newFragment, "STATIONS_VIEW_TABS_FRAGMENT");
                 selectedMenuIndex = 0;
                 return;
             } else if (fleetCardFragment != null && fleetCardFragment.isVisible()) {
                 // A fleet-card screen opened to set a default card or from the QR code flow pops
                 // normally; otherwise back jumps to the stations screen.
                 if (!fleetCardFragment.isSetDefaultFleetCard() && !fleetCardFragment.isFromQrCode()) {
                     StationsTabsFragment newFragment = new StationsTabsFragment();

                     showFragment(newFragment, "STATIONS_VIEW_TABS_FRAGMENT");
                     selectedMenuIndex = 0;
                     return;
                 }
             } else if (cardSelectFragment != null && cardSelectFragment.isVisible()) {
                 // The card-selection screen can veto back entirely.
                 if (!cardSelectFragment.allowsBackNavigation()) {
                     return;
                 }
             } else if (pinfragment != null && pinfragment.isVisible() || receiptHistoryFragment != null &&
                         receiptHistoryFragment.isVisible() || refuelStatusFragment != null &&
                         refuelStatusFragment.isVisible()) {
                 return;
             }

             // Asynchronous pop of the top entry; reached by the receipt screen and by the cases
             // above that did not return.
             this.getSupportFragmentManager().popBackStack();
         } else {
             // Only the stations screen is left: move the app to the background
             this.moveTaskToBack(true);
         }

    }
    /**
     * Order matters here: orientation is requested before the layout is inflated, the first screen
     * is chosen before the views are looked up, and the drawers are wired before guest mode hides
     * an item.
     */
    @SuppressLint("SourceLockedOrientationActivity")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Opens LoginActivity in a new, cleared task when LoginActivity.created is false; setup
        // below continues either way.
        if (!LoginActivity.created) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("parentActivity", "SplashScreen");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            
        }
        mobileDevice = PrefsUtils.getBooleanPref(this, "is_mobile_device_key");
        progressVisible = false;

        if (mobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        setContentView(LayoutIds.activity_main);
        fragmentManager = getSupportFragmentManager();

        Bundle inParams = getIntent().getExtras();

        // Runs before the progress views are looked up, so a receipt restore calling showProgress
        // here only sets the flag and the touch block.
        // On recreation the restored fragments are reused, and adding another would stack
        // duplicates.
        if (savedInstanceState == null) {
            restoreFragmentFromBundle(inParams);
        }
        
        progressBar = findViewById(ViewIds.progress_bar);
        progressOverlay = findViewById(ViewIds.progress_overlay);

        menuButton = findViewById(ViewIds.menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(this::onMenuButtonClicked);
        }
        
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if(toolbar != null) {
            // Toolbar colour comes from the toolbar_background colour resource.
            toolbar.setBackgroundColor(getResources().getColor(ColorIds.toolbar_background));
        }
        
        setSupportActionBar(toolbar);
        // The action bar title is turned off because setToolbarTitle writes into its own
        // toolbar_title view.
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = findViewById(ViewIds.drawer_layout);
        navigationView = findViewById(ViewIds.nav_view);
        if (navigationView != null) {
            setupNavigationView(navigationView, true);
            updateUserName();
        }

        // The tablet drawer is optional in the layout and gets only the item listener, with no
        // hidden items or dividers.
        NavigationView navigationView2 = findViewById(ViewIds.nav_view_tablet);
        if (navigationView2 != null) {
            setupNavigationView(navigationView2, false);
        }

        ImageButton backButton = findViewById(ViewIds.button_back_to_dashboard);
        if (backButton != null) {
            backButton.setOnClickListener(this::onBackButtonClicked);
        }

        stateHolder = AppStateHolder.getInstance(this);
        backEnabled = true;
        stationsReady = true;
        panelsReady = true;

        // The getters register the receivers as a side effect, and the assignment keeps the same
        // instances onDestroy unregisters.
        localeReceiver = getLocaleReceiver();
        logoutReceiver = getLogoutReceiver();


        // Guest mode hides the item at position 6 of the primary drawer, on top of manage-cards,
        // which hideUnavailableMenuItems already hid by id.
        if (PrefsUtils.getBooleanPref(this, "guest_mode_active"))
        {
            setMenuItemVisible(6, false);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered the way it was registered: the locale one on the context,
        // the logout one through LocalBroadcastManager.
        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
        }

        if (logoutReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() { // Just close drawers when app is minimized
        super.onPause();
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();
       // Because selectedMenuIndex is static, the checked item survives activity recreation; -1
       // checks nothing.
       this.selectTab(selectedMenuIndex, true);
    }
    @Override
    public void onStart() {
        // Checked before super.onStart: restartApp closes the task and relaunches, and the static
        // flag is cleared so the relaunched instance does not restart again.
        if (localeChanged) {
            restartApp();
            localeChanged = false;
        }

        super.onStart();
    }
}
