package jobs.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.binding.PageBinding;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** J26: the receipt history, its selection and sharing, a receipt with its QR code and saving it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void receiptsAreListedRefreshedSharedOpenedAndSavedToTheGallery() throws Exception {
        MainActivity main = CardsTest.signIn("anna", "Anna-2024");
        RecyclerView list = openHistory(main, "RECEIPT_HISTORY_FRAGMENT");
        // Newest first: the later receipt is row 0.
        assertEquals("2024-05-09T17:02:00", row(list, 0));
        assertEquals("2024-05-02T08:14:00", row(list, 1));

        // A long press starts the selection; pulling the list down loads it again and ends the selection.
        list.getChildAt(0).performLongClick();
        Backend.await(() -> Screens.view(main, ViewIds.list_container).isShown());
        // A pull ends in the layout's refresh listener once its release animation is drawn; Robolectric draws
        // no frames, so the test hands the pull to that listener.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private. If the library renames it, getDeclaredField throws
        // NoSuchFieldException and the test fails here.
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(Screens.view(main, ViewIds.swipe_refresh))).onRefresh();
        // The reload is done only when the selection container is hidden and the list is shown
        // again with both rows.
        Backend.await(() -> !Screens.view(main, ViewIds.list_container).isShown() && list.isShown() && list.getChildCount() == 2);
        // After the reload no row keeps its selection mark.
        assertEquals(View.GONE, selectedMark(list, 0).getVisibility());

        // Selected by a long press and "select all", both receipts are shared as images.
        list.getChildAt(0).performLongClick();
        // While selecting, a tap on the list title selects all. When all are selected, the same
        // tap deselects all, as below.
        Screens.click(main, ViewIds.list_title);
        assertEquals(View.VISIBLE, selectedMark(list, 1).getVisibility());
        Screens.click(main, ViewIds.action_button);
        // This waits longer than the single share below, since two images are made before the
        // chooser opens.
        Intent chooser = Screens.next(main, 15000);
        // The chooser wraps the send intent. Its EXTRA_STREAM list holds one image per selected
        // receipt.
        List<Parcelable> images = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        // "Deselect all" ends the selection, so a tap opens the receipt.
        Screens.click(main, ViewIds.list_title);

        list.getChildAt(0).performClick();
        Screens.fragment(main, "RECEIPT_FRAGMENT");
        // Both views must have been laid out with a width, not merely exist.
        assertTrue(Screens.view(main, ViewIds.titleView).getWidth() > 0 && Screens.view(main, ViewIds.pageImage).getWidth() > 0);
        // The text before the QR part above the code, the text after it below.
        assertTrue(((TextView) Screens.view(main, ViewIds.titleView)).getText().toString().contains("Total: 14.00 EUR"));
        assertEquals("Thank you for your visit!", ((TextView) Screens.view(main, ViewIds.statusView)).getText().toString().trim());
        // Decoding the drawn bitmap checks what the code holds, not only that an image is set.
        assertEquals("tx-seed-2;14.00;EUR", qrText(Screens.view(main, ViewIds.pageImage)));

        // The receipt's share button offers "save to gallery" first; the storage permission was given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.click(main, ViewIds.closeButton);
        Intent share = Screens.next(main, 5000);
        // One chooser that offers the share targets, not a chooser inside a chooser.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The save option must be the chooser's first initial intent.
        Intent save = (Intent) share.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Activity gallery = Screens.start(save);
        // The save screen finishes by itself once the image is written.
        assertTrue(gallery.isFinishing());
        assertEquals(main.getString(StringIds.saveSuccess), ShadowToast.getTextOfLatestToast());
        // try-with-resources closes the walk. Any non-empty file with this name anywhere under
        // external storage counts.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            assertTrue(files.anyMatch(p -> p.endsWith("2024-05-09T17:10:00.jpg") && p.toFile().length() > 0));
        }
    }

    @Test
    public void oneBackPressLeavesTheReceiptForTheList() {
        MainActivity main = CardsTest.signIn("anna", "Anna-2024");
        RecyclerView list = openHistory(main, "RECEIPT_HISTORY_FRAGMENT");
        list.getChildAt(0).performClick();
        Screens.fragment(main, "RECEIPT_FRAGMENT");
        // Both key down and key up are sent, because the back key acts on release.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("RECEIPT_FRAGMENT") == null);
        assertTrue(list.isShown());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheReceiptOpensBesideTheList() throws Exception {
        MainActivity main = CardsTest.signIn("anna", "Anna-2024");
        RecyclerView list = openHistory(main, "RECEIPT_HISTORY_FRAGMENT_TABLET");
        list.getChildAt(1).performClick();
        // No receipt fragment tag is awaited here. The title view appearing marks the receipt as
        // open beside the list.
        Backend.await(() -> main.findViewById(ViewIds.titleView) != null);
        assertTrue(Screens.view(main, ViewIds.titleView).getWidth() > 0);
        View receipt = Screens.view(main, ViewIds.main_fragment_container);
        // Row 1 is the receipt from this station, so its detail must name it.
        assertTrue(Screens.contains(receipt, "North Fuel Alexanderplatz"));
        assertTrue(list.isShown());
    }

    private static RecyclerView openHistory(MainActivity main, String tag) {
        // The drawer hides the receipt history item; its handler is the program's own way there.
        main.onMenuItemSelected(CardsTest.navigation(main).getMenu().findItem(ViewIds.action_receipt_history));
        Screens.fragment(main, tag);
        RecyclerView list = Screens.view(main, ViewIds.recycler_view);
        // The seeded history holds two receipts. Callers read rows 0 and 1, so both must be bound.
        Backend.await(() -> list.getChildCount() == 2);
        return list;
    }

    private static String row(RecyclerView list, int index) {
        // Rows are data-bound with PageBinding, and its titleView holds the receipt time.
        return ((PageBinding) DataBindingUtil.getBinding(list.getChildAt(index))).titleView.getText().toString();
    }

    private static View selectedMark(RecyclerView list, int index) {
        // In a list row the page image serves as the selection mark.
        return ((PageBinding) DataBindingUtil.getBinding(list.getChildAt(index))).pageImage;
    }

    private static String qrText(ImageView image) throws Exception {
        // The image must be a BitmapDrawable, or the cast fails.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixels are packed ARGB, one int each. The hybrid binarizer turns them black and
        // white for the QR reader, which throws if no code is found.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
