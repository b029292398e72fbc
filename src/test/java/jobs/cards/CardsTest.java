package jobs.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** J25: the cards screen, from the drawer of the main screen, against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void fuelCardsShowPlateAndExpiryAndOneBecomesTheDefault() {
        MainActivity main = signIn("anna", "Anna-2024");
        // anna starts with two fuel cards.
        RecyclerView list = openCards(main, 2);

        assertEquals("B-AB 1234", text(list, 0, R.id.tv_payment_title));
        // The expiry is shown as month and year in the subtitle.
        assertEquals("06/2027", text(list, 0, R.id.tv_payment_subtitle));
        assertEquals("B-AB 5678", text(list, 1, R.id.tv_payment_title));
        // Until a default was chosen once, the screen asks for one.
        Screens.dialog(main.getString(StringIds.defaultCardTitle)).findViewById(ViewIds.btn_positive).performClick();

        // After the default question, tapping this on the second row makes fc-anna-2 the default
        // and returns to the stations screen.
        list.getChildAt(1).findViewById(R.id.fl_payment_delete).performClick();
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        // The defaults hold one fuel card and the online card's alias.
        assertEquals(List.of("fc-anna-2", "ALIAS-ANNA-1"), backend.server.defaultCards("anna"));
    }

    @Test
    public void anOnlineCardIsAddedMadeDefaultAndDeleted() throws Exception {
        MainActivity main = signIn("anna", "Anna-2024");
        // The drawer hides the payment-type item; its handler is the program's own way there.
        main.onMenuItemSelected(navigation(main).getMenu().findItem(ViewIds.action_change_payment));
        Screens.fragment(main, "CHANGE_PAYMENT_FRAGMENT");
        Screens.click(main, ViewIds.btnOtherPayments);
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        RecyclerView list = openCards(main, 1);
        assertEquals("Visa 1111", text(list, 0, R.id.tv_payment_title));

        Screens.click(main, ViewIds.addCardButton);
        // The card page is paid: a WebView loads nothing under Robolectric, so the test follows the page's
        // redirect and hands the address it ends at to the page's client, then the page's result to the host.
        Activity page = Screens.follow(main);
        // This is set before the redirect is followed, so the page ends at a paid address.
        backend.server.setPaymentsPaid(true);
        WebView web = page.findViewById(ViewIds.webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, paidPage(shadowOf(web).getLastLoadedUrl()), null);
        // The page's result is handed to the main screen here; the result is not passed back on
        // its own.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Backend.await(() -> list.getChildCount() == 2);
        List<String> cards = backend.server.cards("anna");
        // anna now has four cards: two fuel cards, the existing online card and the new card at
        // index 3.
        assertEquals(4, cards.size());
        // Adding a card leaves the defaults unchanged.
        assertEquals(List.of("fc-anna-1", "ALIAS-ANNA-1"), backend.server.defaultCards("anna"));

        // On the new card's row, this tap makes that card the default rather than deleting it.
        list.getChildAt(1).findViewById(R.id.fl_payment_delete).performClick();
        Backend.await(() -> backend.server.defaultCards("anna").contains(cards.get(3)));

        // The edit icon on the first row opens the delete dialog, and confirming it removes
        // ALIAS-ANNA-1.
        list.getChildAt(0).findViewById(R.id.imv_payment_edit).performClick();
        Screens.dialog(main.getString(StringIds.deleteCardTitle)).findViewById(ViewIds.btn_positive).performClick();
        Backend.await(() -> list.getChildCount() == 1);
        assertEquals(List.of("fc-anna-1", "fc-anna-2", cards.get(3)), backend.server.cards("anna"));
    }

    /** Logs in from the launcher, declining the biometric offer of a first login. */
    static MainActivity signIn(String user, String password) {
        // Location was granted before, so the stations screen asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity login = Screens.launch();
        Screens.type(login, ViewIds.username_input, user);
        Screens.type(login, ViewIds.password_input, password);
        Screens.click(login, ViewIds.login_button);
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        MainActivity main = (MainActivity) Screens.follow(login);
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        return main;
    }

    static NavigationView navigation(MainActivity main) {
        return main.findViewById(ViewIds.nav_view);
    }

    private static RecyclerView openCards(MainActivity main, int count) {
        navigation(main).getMenu().performIdentifierAction(ViewIds.action_manage_cards, 0);
        Screens.fragment(main, "CARDS_FRAGMENT");
        RecyclerView list = Screens.view(main, ViewIds.cardList);
        // The rows arrive asynchronously, so the list is polled for the expected count.
        Backend.await(() -> list.getChildCount() == count);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The address the payment page ends at, as a browser following its redirect would reach it. */
    private static String paidPage(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asking for the response code sends the request, and HttpURLConnection follows
        // same-protocol redirects by default, so getURL then gives the final address.
        connection.getResponseCode();
        return connection.getURL().toString();
    }
}
