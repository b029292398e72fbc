/*
 * Checks ThemeOverlays.wrap. An attribute set naming materialThemeOverlay yields a
 * ContextThemeWrapper with that style. Wrapping that wrapper again returns the same object, and a
 * set without the attribute returns the original context.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zenvoto.mobile_terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlaysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anOverlayAttributeWrapsTheContextInThatTheme() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();

        Context wrapped = ThemeOverlays.wrap(context, attrs, 0, 0);

        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Passing the wrapper back in returns it unchanged, so the overlay is not applied twice.
        assertSame(wrapped, ThemeOverlays.wrap(wrapped, attrs, 0, 0));
    }

    @Test
    public void withoutAnOverlayTheContextStays() {
        // An empty attribute set gives back the very same context object.
        assertSame(context, ThemeOverlays.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
