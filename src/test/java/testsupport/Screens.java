package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.zenvoto.mobile_terminal.activities.SplashScreenActivity;

/**
 * Drives the app as a user does: from the launcher activity, through the screens it opens.
 */
public final class Screens {
    private Screens() {
    }

    /** Starts the launcher activity and follows the screens it opens until one stays. */
    public static Activity launch() {
        // Always starts the splash activity by class name, without resolving the manifest's
        // launcher.
        Activity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenvoto.mobile_terminal", SplashScreenActivity.class.getName()));
        // Only the app's own screens continue the chain; nothing else started within 3 s ends it.
        for (Intent next; (next = next(activity, 3000, true)) != null; ) {
            activity = start(next);
        }
        return activity;
    }

    /**
     * Keyed weakly, so an activity the tests no longer hold does not keep its controller alive.
     * restart and recreate only work for activities started through start(); for any other
     * activity the lookup gives null.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /** Starts the activity the intent names, as the system would. */
    public static Activity start(Intent intent) {
        // An intent without a component is resolved through the package manager, which gives null
        // when no activity matches.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the activity to the background and brings it back, as the home key and the launcher do. */
    public static void restart(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        Backend.await(() -> true);
    }

    /** Recreates the activity, as a configuration change does, and returns the new one. */
    public static Activity recreate(Activity activity) {
        // recreate() returns the same controller holding a new activity, so the entry is re-keyed
        // from the old activity to the new one.
        ActivityController<? extends Activity> controller = controllers.remove(activity).recreate();
        controllers.put(controller.get(), controller);
        Backend.await(() -> true);
        return controller.get();
    }

    /** The next activity the given one starts within the time, or null. */
    public static Intent next(Activity activity, long millis) {
        return next(activity, millis, false);
    }

    /** The next activity started within the time, or null; with appOnly, the next of the app's screens. */
    private static Intent next(Activity activity, long millis, boolean appOnly) {
        Intent[] next = new Intent[1];
        long end = System.currentTimeMillis() + millis;
        // getNextStartedActivity removes the intent it returns. So with appOnly, intents for other
        // packages are dropped and the wait goes on polling.
        Backend.await(() -> ((next[0] = shadowOf(activity).getNextStartedActivity()) != null && (!appOnly || ours(next[0])))
                || System.currentTimeMillis() > end);
        // After a timeout, next[0] may still hold a dropped intent from another package; that case
        // gives null.
        return next[0] != null && (!appOnly || ours(next[0])) ? next[0] : null;
    }

    /** Whether the intent opens one of the app's screens (not, say, the system's permission dialog). */
    private static boolean ours(Intent intent) {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // An intent without a component counts as the app's only when setPackage named the app.
        return intent.getComponent() != null ? intent.getComponent().getPackageName().equals(app) : app.equals(intent.getPackage());
    }

    /** Waits for the activity to start another one, and starts it. */
    public static Activity follow(Activity activity) {
        Intent next = next(activity, 15000, true);
        assertNotNull("no screen was opened", next);
        return start(next);
    }

    /** Waits until the fragment with the tag is shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity activity, String tag) {
        Fragment[] found = new Fragment[1];
        // A fragment that is added but not yet visible keeps the wait going.
        Backend.await(() -> (found[0] = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].isVisible());
        return (T) found[0];
    }

    public static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        return view;
    }

    /**
     * setText sends no key events; text watchers on the view still run.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        view(activity, id).performClick();
        Backend.await(() -> true);
    }

    /** Waits for a dialog that shows the given text, and returns it. */
    public static Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        Backend.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // When several shown dialogs contain the text, the last one in the list is
                // returned.
                if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The colour a view is drawn on: the nearest plain-coloured background behind it, else its theme's. */
    public static int ground(View view) {
        // Only a plain ColorDrawable counts; other backgrounds are passed over on the way up the
        // parents.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable) return ((ColorDrawable) v.getBackground()).getColor();
        }
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed to the colour value
        // itself.
        view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /** Whether a view in the tree shows the text. */
    public static boolean contains(View view, String text) {
        // A substring match, so "Pay" also matches "Payment".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
