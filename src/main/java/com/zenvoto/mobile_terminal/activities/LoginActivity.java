/*
 * Hosts the login screen inside a drawer layout with a side navigation menu, and acts as the host
 * that its fragments call for progress, toolbar, tab selection and fragment switching. onCreate
 * fixes the orientation from a preference, builds the toolbar and drawer, resets the login and
 * payment preferences, and on a fresh start adds a LoginFragment as the first back stack entry.
 * Menu taps go through handleMenuItem, which either swaps in a fragment via showFragment and
 * records selectedMenuIndex for onResume to recheck, or opens an external URL. A locale broadcast
 * sets the static localeChanged flag, and the next onStart restarts the app unless
 * MainActivity.restarting is set.
 */
package com.zenvoto.mobile_terminal.activities;

import res.AnimRes;
import res.BoolResources;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.ToolbarListener;
import host.HostActivityCallbacks;
import host.FragmentNavigator;
import host.RefuelHost;

import app.config.LoginFragment;
import app.payment.PaymentTypeFragment;
import app.passwordreset.ConfirmationCodeFragment;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.helpers.ViewUtils;

import app.state.AppStateHolder;

import app.userform.ContactFragment;
import app.about.AboutFragment;
import app.settings.SettingsFragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Activity for login and the side navigation menu
 */
public class LoginActivity extends AppCompatActivity implements HostActivityCallbacks, FragmentNavigator, ToolbarListener, RefuelHost {

    /**
     * Set as soon as onCreate runs. Because it is static, it outlives this instance and other
     * classes can read it.
     */
    public static boolean created = false;
    /**
     * Menu position that onResume checks through selectTab; -1 means no item is checked. Because
     * it is static, it survives the activity being recreated within the same process.
     */
    private static int selectedMenuIndex = 0;
    /**
     * Set by the locale receiver and cleared in onStart once a restart has been started.
     */
    public static boolean localeChanged = false;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FragmentManager fragmentManager;
    private ProgressBar progressBar = null;
    private View progressOverlay = null;
    /**
     * Tracks showProgress and hideProgress so that onBackPressed can ignore back presses while
     * work is running.
     */
    private boolean progressVisible;
    private BroadcastReceiver localeReceiver = null;
    /**
     * Receives titles from setToolbarTitle; it stays null until onCreate assigns it.
     */
    private AppStateHolder titleHelper;
    private ImageView drawerToggleView;

    /**
     * Each of these four entries is both disabled and hidden, so it neither shows in the drawer
     * nor reacts to taps.
     */
    private void hideMenuItems(Menu menu){
        menu.findItem(ViewIds.menu_eula).setEnabled(false);
        menu.findItem(ViewIds.menu_eula).setVisible(false);

        menu.findItem(ViewIds.menu_imprint).setEnabled(false);
        menu.findItem(ViewIds.menu_imprint).setVisible(false);

        menu.findItem(ViewIds.menu_payment).setEnabled(false);
        menu.findItem(ViewIds.menu_payment).setVisible(false);

        menu.findItem(ViewIds.menu_about).setEnabled(false);
        menu.findItem(ViewIds.menu_about).setVisible(false);

    }

    private void toggleDrawer(View view){
        // Any DRAWER_GRAVITY value other than "end" opens
        // the drawer from the start side.
        if (getString(StringIds.DRAWER_GRAVITY).equals("end")) {
            drawerLayout.openDrawer(Gravity.END);
        }else{
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Returning true marks the item as handled, so NavigationView displays it as selected.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        handleMenuItem(item);
        return true;
    }

    private void setupNavigation(NavigationView navigationView) {
        final Menu menu = navigationView.getMenu();
        hideMenuItems(menu);
        ImageView imageView = navigationView.getHeaderView(0).findViewById(ViewIds.nav_header_image);
        imageView.setVisibility(View.GONE);
        navigationView.setNavigationItemSelectedListener(menuItem -> onMenuItemSelected(menuItem));

        if(getResources().getBoolean(BoolResources.tablet)) {
            // The first child of a NavigationView is its internal menu list, a RecyclerView
            // subclass, which is why a RecyclerView item decoration can be attached to it.
            NavigationMenuView navMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navMenuView != null) {
                // vertical divider between menu entries
                DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                itemDecor.setDrawable(getResources().getDrawable(DrawableIds.divider));
                navMenuView.addItemDecoration(itemDecor);
            }
        }

    }


    /**
     * finishAffinity closes this activity and those below it in the task before the launch intent
     * starts, so the app comes back as a fresh stack. If the package has no launch intent, the app
     * is simply closed.
     */
    private void restartApp(){
        finishAffinity();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        if(i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Fragment entries build a new fragment and pass it to showFragment under a fixed tag that
     * onBackPressed later looks up. The index they store is the menu position that onResume
     * rechecks, with -1 for entries that leave nothing checked. Link entries open their URL in an
     * external viewer and uncheck the item, and any failure, such as no app able to handle the
     * URL, becomes a toast. Every path ends by closing the drawer.
     */
    public void handleMenuItem(MenuItem item){
        if (item.getItemId() == ViewIds.menu_login) {
            Fragment loginFragment = new LoginFragment();
            showFragment(loginFragment, "LOGIN_FRAGMENT");
            item.setChecked(true);
            selectedMenuIndex = 0;
        } else if (item.getItemId() == ViewIds.menu_payment) {
            Fragment paymentFragment = new PaymentTypeFragment();
            showFragment(paymentFragment, "CHANGE_PAYMENT_FRAGMENT");
            item.setChecked(true);
            selectedMenuIndex = -1;
        } else if (item.getItemId() == ViewIds.menu_contact) {
            Fragment contactFragment = new ContactFragment();
            showFragment(contactFragment, "CONTACT_FRAGMENT");
            item.setChecked(true);
            selectedMenuIndex = 1;
        } else if(item.getItemId()==ViewIds.menu_data_privacy) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(StringIds.DATA_PRIVACY_URL)));
                startActivity(intent);
                item.setChecked(false);
            }catch (Exception e){
                Toast.makeText(LoginActivity.this, "Cannot open Data Privacy URL", Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId()==ViewIds.menu_eula) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(StringIds.EULA_URL)));
                startActivity(intent);
                item.setChecked(false);
            }catch (Exception e){
                Toast.makeText(LoginActivity.this, "Cannot open EULA URL", Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId()==ViewIds.menu_terms) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(StringIds.TERMS_URL)));
                startActivity(intent);
                item.setChecked(false);
            }catch (Exception e){
                Toast.makeText(LoginActivity.this, "Cannot open Terms and Conditions URL", Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId()==ViewIds.menu_imprint) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(StringIds.IMPRINT_URL)));
                startActivity(intent);
                item.setChecked(false);
            }catch (Exception e){
                Toast.makeText(LoginActivity.this, "Cannot open Imprint URL", Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId()==ViewIds.menu_settings) {
            Fragment settingsFragment = new SettingsFragment();
            showFragment(settingsFragment, "SETTINGS_FRAGMENT");
            item.setChecked(true);
            selectedMenuIndex = 7;
        } else if (item.getItemId() == ViewIds.menu_about) {
            Fragment aboutFragment = new AboutFragment();
            showFragment(aboutFragment, "ABOUT_FRAGMENT");
            item.setChecked(true);
            selectedMenuIndex = -1;
        }

        drawerLayout.closeDrawers();
    }

    @Override
    public void hideProgress() {
        progressVisible = false;
        if(progressOverlay != null) {
            progressOverlay.setVisibility(View.INVISIBLE);
        }
        if(progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Clearing FLAG_NOT_TOUCHABLE lets the window receive touches again after showProgress
        // blocked them.
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void onUsernameChanged(String text) {
        // The title view is looked up on every call, so the method works with whichever layout
        // currently holds title_text and does nothing if none does.
        TextView titleView = findViewById(ViewIds.title_text);

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void showProgress() {
        progressVisible = true;
        if(progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // While FLAG_NOT_TOUCHABLE is set, the window passes no touch events to its views, so
        // nothing on screen can be tapped until hideProgress clears the flag.
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void logout(boolean enabled) {

    }

    @Override
    public void showLogin(){

    }

    @Override
    public void returnToPreviousFragment(boolean refresh) {
        // popBackStack is asynchronous, so the previous fragment appears only once the pending
        // transaction runs.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        // A fragment found under this tag that isVisible() means its screen is already shown, so
        // nothing changes.
        Fragment existing = fragmentManager.findFragmentByTag(tag);
        //only change fragment if not in it
        if(!(existing != null && existing.isVisible())) {
            //clear the backstack until an instance of a fragment with the specified name found
            int bsc = fragmentManager.getBackStackEntryCount();
            if (bsc > 0) {
                try {
                    // popBackStackImmediate(tag, 0) pops every entry above the newest one named
                    // tag, keeps that one, and returns true only if something was popped. For
                    // example, with the stack LOGIN_FRAGMENT, CONTACT_FRAGMENT, a call for
                    // LOGIN_FRAGMENT pops CONTACT_FRAGMENT and shows login again.
                    boolean popped = fragmentManager.popBackStackImmediate(tag, 0);
                    Log.d("POP", "changeFragment: " + popped);
                    if (!popped) {
                        // Reached when nothing was popped: the new fragment replaces the container
                        // content and is pushed under the same tag. The four animations cover
                        // enter and exit, plus the reverse pair used when this entry is later
                        // popped.
                        fragmentManager.beginTransaction().setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.pop_enter, AnimRes.pop_exit).replace(ViewIds.fragment_container, fragment, tag).addToBackStack(tag).commit();
                    }
                } catch (IllegalStateException e) {
                    // Both popBackStackImmediate and commit throw IllegalStateException once the
                    // activity state has been saved. Here the exception is only logged, so the
                    // screen stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void selectTab(int index, boolean isChecked) {
        // Menu.getItem throws for an index out of range, so -1 from selectedMenuIndex checks no
        // item.
        MenuItem item = index >= 0 ? navigationView.getMenu().getItem(index) : null;
        if (item != null) {
            item.setChecked(isChecked);
        }
    }

    @Override
    public void onBackKey() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void setToolbarVisibility(int visibility) {
        ImageButton backButton = findViewById(ViewIds.back_button);
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
    }

    @Override
    public void setToolbarTitle(String title){
        if(titleHelper!=null){
            titleHelper.setTitle(title);
        }
    }

    @Override
    public void configureToolbar(boolean isEnabled, boolean isEnabledToggle) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks opening it by swipe, and the
        // toggle button is hidden to match.
        final int lockMode = isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lockMode);

        if(isEnabled){
            drawerToggleView.setVisibility(View.VISIBLE);
        }else{
            drawerToggleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        View currentFocus = getCurrentFocus();

        // On a finger lift or drag while an EditText holds focus, the keyboard is hidden if the
        // touch lies outside that field. Editors whose class names start with android.webkit. are
        // left alone.
        if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && currentFocus instanceof EditText && !currentFocus.getClass().getName().startsWith("android.webkit.") ) {
            int scrcoords[] = new int[2];
            currentFocus.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are shifted into the focused view's parent frame by
            // subtracting the view's on-screen origin and adding getLeft or getTop. Example: a
            // field with left 40 drawn at screen x 100 and touched at raw x 90 gives x = 90 + 40 -
            // 100 = 30, which is below 40, so the touch counts as outside.
            float x = event.getRawX() + currentFocus.getLeft() - scrcoords[0];
            float y = event.getRawY() + currentFocus.getTop() - scrcoords[1];

            if (x < currentFocus.getLeft() || x > currentFocus.getRight() || y < currentFocus.getTop() || y > currentFocus.getBottom()){
                ViewUtils.hideKeyboard(this);
            }
        }

        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent( event );
    }

    /**
     * The receiver is created and registered only while the field is null, so repeated calls
     * return the same receiver and register it at most once. onDestroy unregisters it.
     */
    private BroadcastReceiver registerLocaleReceiver() {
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

    @Override
    public void onBackPressed() {
        drawerLayout.closeDrawers();
        // Back presses are ignored while progress is showing. With more than one back stack entry,
        // leaving any of the four menu screens goes to login through showFragment, which pops back
        // to the login entry; otherwise the top entry is popped. With one entry or none, the task
        // moves to the background instead of finishing, so the login fragment stays in place.
        if (!progressVisible) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                ContactFragment contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentByTag("CONTACT_FRAGMENT");
                AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT");
                PaymentTypeFragment paymentFragment = (PaymentTypeFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PAYMENT_FRAGMENT");
                SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");

                if (contactFragment != null && contactFragment.isVisible() || aboutFragment != null && aboutFragment.isVisible() || paymentFragment != null &&
                        paymentFragment.isVisible() || settingsFragment != null && settingsFragment.isVisible()) {
                    Fragment loginFragment = new LoginFragment();
                    showFragment(loginFragment, "LOGIN_FRAGMENT");
                    selectedMenuIndex = 0;//set the correct checked menu item
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;

        // Devices flagged by the is_mobile_device_key preference are held in portrait, and every
        // other device is held in landscape.
        if(PrefsUtils.getBooleanPref(this, "is_mobile_device_key")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Installs a process-wide in-memory cookie store that java.net connections such as
        // HttpURLConnection use.
        CookieHandler.setDefault( (CookieHandler)new CookieManager() );

        // An empty builder yields a VM policy with no checks, replacing any VM policy set earlier
        // in the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


        setContentView(LayoutIds.activity_login);

        fragmentManager = getSupportFragmentManager();

        progressBar = findViewById(ViewIds.progress_bar);
        progressOverlay = findViewById(ViewIds.progress_overlay);
        drawerToggleView = findViewById(ViewIds.imagebutton_drawer_toggle);
        if(drawerToggleView!=null){
            drawerToggleView.setOnClickListener(v->toggleDrawer(v));
        }


        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if(toolbar!=null) {
            toolbar.setBackgroundColor(getResources().getColor(ColorIds.TOOLBAR_COLOR));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        drawerLayout = findViewById(ViewIds.drawer_layout);

        navigationView = findViewById(ViewIds.navigation_view);

        if (navigationView != null) {
            // Reset so that a freshly created activity checks the first menu item in onResume.
            selectedMenuIndex = 0;
            setupNavigation(navigationView);
        }

        ImageButton backButton = findViewById(ViewIds.back_button);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        //set default user logout state
        PrefsUtils.putBooleanPref(this, "user_is_logged_in", false);

        PrefsUtils.putBooleanPref(this, "payment_type_initialized", true);

        // Every creation stores FUEL_CARD_PAYMENT as the payment type, replacing any earlier
        // stored value.
        PrefsUtils.putStringPref(this, "payment_type_value", PaymentConfig.PaymentType.FUEL_CARD_PAYMENT.name());

        // Only a fresh start adds the first fragment. After recreation, the fragment manager
        // restores the existing fragments, and adding again would stack a duplicate.
        if (savedInstanceState == null) {

            if(PrefsUtils.getBooleanPref(this, "payment_type_initialized") && !TextUtils.isEmpty(PrefsUtils.getStringPref(this, "payment_type_value"))) {
                Fragment fragment = new LoginFragment();
                // Adding under LOGIN_FRAGMENT and pushing the entry with that same name lets
                // showFragment later pop back to it by tag.
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, fragment, "LOGIN_FRAGMENT").addToBackStack("LOGIN_FRAGMENT").commit();
            } else {
                Fragment fragment = new PaymentTypeFragment();
                fragmentManager.beginTransaction().add(ViewIds.fragment_container, fragment).addToBackStack(null).commit();
            }
        }

        MainActivity.backEnabled = true;
        titleHelper = AppStateHolder.getInstance(this);

        localeReceiver = registerLocaleReceiver();

    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate; the null check covers a destroy that happens
        // before registration.
        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so the getIntent call below sees the new intent
        // carrying the link data.
        setIntent(intent);

        Uri data = getIntent().getData();

        if (data != null) {
            /*
             * Get data parameters from the custom url
             */
            String confirmationCode = data.getQueryParameter("code");
            // The link's code query parameter is copied into the dialog tagged
            // CONFIRMATION_CODE_DIALOG only when that dialog exists and reports itself attached;
            // otherwise the code is not used.
            ConfirmationCodeFragment confirmationCodeFragment = (ConfirmationCodeFragment) getSupportFragmentManager().findFragmentByTag("CONFIRMATION_CODE_DIALOG");
            if (confirmationCodeFragment != null && confirmationCodeFragment.isAttached()) {
                if (confirmationCode != null) {
                    confirmationCodeFragment.setCodeText(confirmationCode);
                }
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closing the drawer on pause means the activity never resumes with the drawer open.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reapplies the checked menu item from the static index, which handleMenuItem,
        // onBackPressed and onCreate update.
        selectTab(selectedMenuIndex, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onStart(){

        // The check runs before super.onStart. The flag is cleared after restartApp, so each
        // locale change restarts the app once. While MainActivity.restarting is set, no restart
        // happens and the flag stays set for a later start.
        if(localeChanged && !MainActivity.restarting) {
            restartApp();
            localeChanged = false;
        }
        super.onStart();
    }

}
