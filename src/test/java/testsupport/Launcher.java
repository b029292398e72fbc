/*
 * Starts the app the way the home screen would and follows it to the screen where it settles.
 * start resolves the launcher activity through the package manager and builds it with Robolectric;
 * waitForNext then gives each screen five seconds to start another, and each started intent is
 * built in turn. Once none follows, print walks the settled screen's visible view tree
 * depth-first, one line per view with its class, resource id name, text and on-screen bounds. The
 * optional picture is drawn from the same root view after printing.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the local backend in-process, points the server-URL setting at it, launches the
 * manifest's launcher activity, follows it to the screen it opens, prints that screen's view tree and,
 * with -Dscreenshot=file.png, writes a picture of it. Run with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void start() throws Exception {
        // The query is limited to the app's own package, and the first match is taken as the
        // launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(backend.app.getPackageName());
        ResolveInfo launcher = backend.app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        Activity activity = start(launcher.activityInfo.name, intent);
        // Follows each screen the current one opens, until one stays.
        for (Intent next; (next = waitForNext(activity)) != null; ) {
            // The next screen's class comes from the intent's component, so each followed intent
            // must name one.
            activity = start(next.getComponent().getClassName(), next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, "");
        String file = System.getProperty("screenshot");
        if (file != null) {
            // The bitmap takes the root view's laid-out size, and the native graphics mode
            // declared on the class is what lets drawing into it produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }

    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Returns the next started activity, or null once five seconds pass with none: the condition
     * also turns true on that deadline, leaving next[0] null, while the catch covers await's own
     * fifteen-second limit.
     */
    private static Intent waitForNext(Activity activity) {
        Intent[] next = new Intent[1];
        long end = System.currentTimeMillis() + 5000;
        try {
            Backend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                    || System.currentTimeMillis() > end);
        } catch (AssertionError timeout) {
            return null;
        }
        return next[0];
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        Rect bounds = new Rect();
        // The global visible rectangle is the part of the view on screen, printed in Rect's short
        // form at the end of the line.
        view.getGlobalVisibleRect(bounds);
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Resolves the id to its resource entry name; ids without a resource entry throw
                // and are left unnamed.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
                // a view id made at run time
            }
        }
        // Empty text is left out so only views that show words get a quoted text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line.append(' ').append(bounds.toShortString()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed two spaces deeper than their parent, in child order.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
