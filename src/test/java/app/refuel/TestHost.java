package app.refuel;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenvoto.mobile_terminal.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts one refuel screen the way the main activity does: its fragments replace each other in the
 * container, and the toolbar and progress calls are recorded.
 */
public class TestHost extends AppCompatActivity implements FragmentNavigator, RefuelHost, HostActivityCallbacks {

    private ActivityController<TestHost> controller;
    public String shownTag;
    public int progressShown;
    public String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat views need an AppCompat theme, so it is set before super.onCreate inflates
        // anything.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The screens' fragments are replaced into R.id.container, so the frame must carry that
        // id.
        container.setId(R.id.container);
        setContentView(container);
    }

    public static TestHost start() {
        ActivityController<TestHost> controller = Robolectric.buildActivity(TestHost.class).setup();
        // setup() has already run onCreate here, so the controller is null until this line.
        // close() needs it to end this same instance.
        controller.get().controller = controller;
        return controller.get();
    }

    /** Ends the activity, so the screens' pollers stop asking once they see it detached. */
    public void close() {
        controller.pause().stop().destroy();
    }

    public <T extends Fragment> T open(T fragment, String tag) {
        showFragment(fragment, tag);
        // Runs the work the fragment posted on the main looper, so the screen has settled when it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Another screen replaces the current one on the back stack, as the main activity does; then
     * the network goes and a poll period (3 s) passes, so a poll left running would warn of it.
     */
    public void leaveAndGoOffline() throws InterruptedException {
        // addToBackStack keeps the old screen in the manager with its view destroyed, rather than
        // removing it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
        shadowOf(getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Half a second beyond the 3 s poll period.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. When time runs out it returns quietly, and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        shownTag = tag;
        // commitNow puts the fragment in place before the call returns. Nothing goes on the back
        // stack, so each screen replaces the last.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commitNow();
    }

    @Override
    public void showLogin() {
        // Only recorded; no screen changes.
        shownTag = "LOGIN";
    }

    @Override
    public void showProgress() {
        // hideProgress does not decrease this, so it counts every time progress was shown.
        progressShown++;
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void selectTab(int index, boolean checked) {
    }

    @Override
    public void configureToolbar(boolean enabled, boolean toggleEnabled) {
    }

    @Override
    public void setToolbarVisibility(int visibility) {
    }

    @Override
    public void setToolbarTitle(String title) {
        this.title = title;
    }

    @Override
    public void logout(boolean deleteUser) {
    }

    @Override
    public void onBackKey() {
    }

    @Override
    public void returnToPreviousFragment(boolean refresh) {
    }
}
