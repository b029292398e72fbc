package app.helpers;

import android.view.View;
import android.widget.TextView;

/**
 * Small view helpers, used by the bound layouts.
 */
public class ViewUtils {

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }
}
