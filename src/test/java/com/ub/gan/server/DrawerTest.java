/*
 * Launches to Start through the base's launchToStart, opens the drawer and checks its row titles
 * against four menu strings in order. It then clicks rows by their text. next() confirms each
 * in-app screen, while the Shop row, which leaves the app, is checked through the next started
 * intent on the application shadow.
 */
package com.ub.gan.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.info.activities.InfoActivity;
import com.ub.gan.ui.instruction.activities.InstructionActivity;
import com.ub.gan.ui.start.activities.StartActivity;

import org.junit.Test;

import java.util.Arrays;

/**
 * Job 9: the Start screen's drawer, not connected, lists Start, Instructions, Info and Shop; each
 * opens its screen, Shop the shop page in a browser.
 */
public class DrawerTest extends ServerTestBase {

    @Test
    public void drawerListsAndOpensItsScreens() throws Exception {
        final StartActivity start = launchToStart();
        final RecyclerView drawer = openDrawer(start);
        assertEquals(Arrays.asList(start.getString(R.string.navigation_view_menu_start),
                start.getString(R.string.navigation_view_menu_tutorial),
                start.getString(R.string.navigation_view_menu_info),
                start.getString(R.string.navigation_view_menu_shop)), rowTitles(drawer));

        // The same drawer reference is clicked again after each next() without being reopened, and
        // Info is tried before Instructions, not in list order.
        rowWithText(drawer, start.getString(R.string.navigation_view_menu_info)).performClick();
        next(InfoActivity.class);
        rowWithText(drawer, start.getString(R.string.navigation_view_menu_tutorial)).performClick();
        next(InstructionActivity.class);
        rowWithText(drawer, start.getString(R.string.navigation_view_menu_shop)).performClick();
        // Shop opens no app screen, so the test reads back the raw intent and compares its data
        // with the URL string parsed to a Uri.
        final Intent shop = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse(start.getString(R.string.navigation_view_menu_shop_web_url)), shop.getData());
    }
}
