/*
 * Stateless static helpers that act directly on the views, activity or bitmap passed in. None
 * keeps state between calls, so they can be called in any order.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Small view helpers, used by the screens, the bound layouts and the map.
 */
public class ViewUtils {

    public static void setViewGroupEnabled(boolean enabled, ViewGroup root) {
        root.setEnabled(enabled);

        for (int i = 0; i < root.getChildCount(); i++) {

            View child = root.getChildAt(i);

            // Clickable is set along with enabled, so re-enabling also makes every child
            // clickable, including children that were not clickable before.
            child.setEnabled(enabled);
            child.setClickable(enabled);


            if (child instanceof ViewGroup) {
                setViewGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null)
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // A null manager is skipped. The decor view's token is used, so the keyboard is hidden
        // whichever view has focus.
        if (imm != null)
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // returns true for screens with a diagonal under 7 inches (phones)
    public static boolean isTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("Metrics", metrics.heightPixels + " " + metrics.widthPixels + " dpi" + metrics.xdpi + " " + metrics.ydpi);

        float heightInches = metrics.heightPixels / metrics.ydpi;
        float widthInches = metrics.widthPixels / metrics.xdpi;
        // Example: 1080 by 2340 pixels at 400 dpi on both axes is 2.7 by 5.85 inches, a diagonal
        // of about 6.44, so the result is true.
        double screenInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (screenInches < 7.0) {
            Log.d("Metrics", "Result: This is a phone");
            return true;
        } else {
            Log.d("Metrics", "Result: This is a tablet");
            return false;
        }
    }

    public static void setVisible(View view, boolean visible) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }

    /** Converts density-independent pixels to pixels on this screen. */
    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 is 44 pixels; Math.round rounds to the nearest whole
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Scales the bitmap to the given width, keeping its aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // Example: 400 by 300 scaled to width 200 gives height 150. Math.max keeps a very wide
        // bitmap from getting a height of 0.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
