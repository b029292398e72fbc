/*
 * Robolectric tests for four adapters. The helpers build minimal FleetCard, ChargingPoint and
 * FuelPump models. Each test creates one holder, binds it to position 0 and then to position 1,
 * and checks that holder's views against the second item alone.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.helpers.PrefsUtils;
import app.model.ChargingPoint;
import app.model.FleetCard;
import app.model.FuelPump;

/** A row bound to one item and then reused for another shows only the second. */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(app);

    private static FleetCard card(boolean pending) {
        // The two cards differ only in the pending flag, so any difference between their rows
        // comes from it alone.
        FleetCard card = new FleetCard("g", null, null, "VISA", null, "Visa 1", null, 2030, "7", null, null, null, false);
        card.setPending(pending);
        return card;
    }

    /**
     * Called with no arguments, this gives a point with an empty plug list.
     */
    private static ChargingPoint point(String... plugs) {
        ChargingPoint point = new ChargingPoint();
        point.setPlugs(new ArrayList<>(Arrays.asList(plugs)));
        return point;
    }

    private static FuelPump pump(String identifier) {
        FuelPump pump = new FuelPump();
        pump.setPumpIdentifier(identifier);
        pump.setProducts(new ArrayList<>());
        return pump;
    }

    /**
     * Reads the text colour of the CHAdeMO label, the view whose colour marks an active plug.
     */
    private static int label(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.chademo_label)).getCurrentTextColor();
    }

    @Test
    public void aPendingCardsRowReusedForAnotherCardShowsItsDeleteButton() {
        // The payment type preference is stored as "FLEET_CARD" before the adapter is built.
        PrefsUtils.putStringPref(app, "payment_type_value", "FLEET_CARD");
        PaymentAdapter adapter = new PaymentAdapter(app, null);
        adapter.setPayments(new ArrayList<>(Arrays.asList(card(true), card(false))));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        // Position 0 is the pending card and position 1 the ordinary one. The asserts give the
        // ordinary card's state: delete button shown, valid mark gone.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.fl_payment_delete).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.imv_payment_valid).getVisibility());
    }

    @Test
    public void aChargerRowReusedForAStationWithoutThePlugLosesTheActiveLabelColour() {
        ChargerListAdapter chargers = new ChargerListAdapter(app);
        chargers.setStations(new ArrayList<>(Arrays.asList(point("CHAdeMO"), point())));
        RecyclerView.ViewHolder charger = chargers.onCreateViewHolder(parent, 0);
        // The colour right after inflation, before any bind, is the baseline that binding a point
        // without the plug must bring back.
        int layoutColour = label(charger);
        // Position 0 has a CHAdeMO plug and position 1 has none.
        chargers.onBindViewHolder(charger, 0);
        chargers.onBindViewHolder(charger, 1);
        assertEquals(layoutColour, label(charger));

        // EvseAdapter gets the same two points through its constructor and must also fall back to
        // the inflated colour.
        EvseAdapter evses = new EvseAdapter(app, null, new ArrayList<>(Arrays.asList(point("CHAdeMO"), point())));
        RecyclerView.ViewHolder evse = evses.onCreateViewHolder(parent, 0);
        evses.onBindViewHolder(evse, 0);
        evses.onBindViewHolder(evse, 1);
        assertEquals(layoutColour, label(evse));
    }

    @Test
    public void aWashPumpsRowReusedForAFuelPumpShowsThePumpIcon() {
        // The first pump's identifier is "Wash" and the second's is "1", so the row is reused from
        // the wash pump for a fuel pump.
        StationAdapter adapter = new StationAdapter(null, new ArrayList<>(Arrays.asList(pump("Wash"), pump("1"))));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        ImageView icon = row.itemView.findViewById(R.id.imv_station_detail_icon);
        // Robolectric's shadow shows which resource the drawable was created from, so the icon
        // must be ic_pump after the second bind.
        assertEquals(R.drawable.ic_pump, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
