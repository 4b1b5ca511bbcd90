/*
 * Checks the device search screen: which chips it lists, under which labels, and when the list and
 * the reconnect button change. Each test creates chips, opens search, and polls the RecyclerView
 * rows and the button's enabled state while discovery runs. A row shows "GAN " plus the chip name
 * unless device preferences hold a label under that name. Tests cover a later search by button, a
 * search by refresh and leaving the screen mid-search.
 */
package com.ub.gan.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;

import java.util.List;

/**
 * Job 3: discovery lists the stand-in chips named GA… or GT… under the user's labels; a classic
 * chip ("C") joins the list once discovery ends; refresh and the button search again.
 */
public class SearchJobTest extends ChipTestBase {

    @Test
    public void discoveryListsBleChipsUnderTheirLabels() {
        gaChip("GA-0452");
        gtChip("GT-0451");
        // Labels are keyed by chip name, so only the GT chip shows "My Audi", and the GA chip
        // keeps the "GAN " prefix.
        PreferenceUtils.getDevicePreferences().edit().putString("GT-0451", "My Audi").commit();
        final RecyclerView list = openSearch().findViewById(R.id.rv_results);
        until("the list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("GAN GA-0452", "My Audi"), rows(list));
    }

    @Test
    public void classicChipShowsOnceDiscoveryEndsAndRefreshAndTheButtonSearchAgain() {
        final Chip first = gaChip("GAC-0452");
        final SearchDevicesActivity search = openSearch();
        final RecyclerView list = search.findViewById(R.id.rv_results);
        final View button = search.findViewById(R.id.btn_reconnect);
        // At 150 ms discovery is still running: the classic chip is not listed yet, and the button
        // stays disabled until the search ends.
        run(150);
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(button.isEnabled());
        until("discovery's end", () -> button.isEnabled() && list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("GAN GAC-0452"), rows(list));

        // A chip added after the first search appears only after the button starts a new one, with
        // both rows in that order.
        gtChip("GTC-0451");
        button.performClick();
        until("the second search", () -> button.isEnabled() && rows(list).equals(List.of("GAN GAC-0452", "GAN GTC-0451")));

        // An out-of-range chip must drop out on refresh, leaving only the GTC row.
        first.setInRange(false);
        search.onRefresh();
        until("the refresh", () -> button.isEnabled() && rows(list).equals(List.of("GAN GTC-0451")));
    }

    @Test
    public void leavingWhileASearchRunsLeavesRefreshAndTheButtonUsable() {
        gtChip("GT-0451");
        final SearchDevicesActivity search = openSearch();
        final View button = search.findViewById(R.id.btn_reconnect);
        run(150);
        assertFalse(button.isEnabled());
        // Away until well past discovery's end.
        awayFor(6000);
        // The button and the refresh layout must both be usable again after returning, or the user
        // could not start another search.
        assertTrue(button.isEnabled());
        assertTrue(search.findViewById(R.id.srl_refresh).isEnabled());
        button.performClick();
        final RecyclerView list = search.findViewById(R.id.rv_results);
        until("the new search", () -> button.isEnabled() && rows(list).equals(List.of("GAN GT-0451")));
    }
}
