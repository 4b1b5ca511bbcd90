package com.ub.gan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.ui.info.activities.InfoActivity;
import com.ub.gan.ui.instruction.activities.InstructionActivity;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Jobs 19 and 20: the Info and Instructions screens list the server's entries with their HTML
 * content shown as text; with the server down and nothing cached they show the error alert. (The
 * cached entries with the server down: LaunchTest.)
 */
public class InfoAndInstructionsTest extends ServerTestBase {

    @Test
    public void infoShowsServerEntries() throws Exception {
        showsServerEntries(R.string.navigation_view_menu_info, InfoActivity.class, "info");
    }

    @Test
    public void instructionsShowServerEntries() throws Exception {
        showsServerEntries(R.string.navigation_view_menu_tutorial, InstructionActivity.class, "instructions");
    }

    @Test
    public void infoWithServerDownAndNoCacheShowsErrorAlert() throws Exception {
        showsErrorAlert(R.string.navigation_view_menu_info, InfoActivity.class);
    }

    @Test
    public void instructionsWithServerDownAndNoCacheShowErrorAlert() throws Exception {
        showsErrorAlert(R.string.navigation_view_menu_tutorial, InstructionActivity.class);
    }

    @Test
    public void infoWithServerDownShowsTheCacheOnceAfterARestart() throws Exception {
        showsCacheOnceAfterRestart(R.string.navigation_view_menu_info, InfoActivity.class, "info");
    }

    @Test
    public void instructionsWithServerDownShowTheCacheOnceAfterARestart() throws Exception {
        showsCacheOnceAfterRestart(R.string.navigation_view_menu_tutorial, InstructionActivity.class, "instructions");
    }

    private <T extends Activity> T open(int menuTitle, Class<T> screen) throws Exception {
        final Activity start = launchToStart();
        rowWithText(openDrawer(start), start.getString(menuTitle)).performClick();
        return next(screen);
    }

    private void showsServerEntries(int menuTitle, Class<? extends Activity> screen, String list) throws Exception {
        final RecyclerView rows = open(menuTitle, screen).findViewById(R.id.rv_results);
        final List<String> titles = titles(list);
        waitFor(() -> rowTitles(rows).equals(titles));
        // The first entry starts expanded, its HTML turned into text.
        final String content = ((TextView) rows.getChildAt(1).findViewById(R.id.tv_content)).getText().toString();
        assertTrue(content, !content.isEmpty() && !content.contains("<"));
    }

    private void showsErrorAlert(int menuTitle, Class<? extends Activity> screen) throws Exception {
        mServer.stop();
        final Activity activity = open(menuTitle, screen);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_bad_request_api_not_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The launch caches both lists; with the server down the screen shows the cache, and again
     * after the user comes back to it.
     */
    private void showsCacheOnceAfterRestart(int menuTitle, Class<? extends Activity> screen, String list) throws Exception {
        final Activity start = launchToStart();
        final DatabaseService db = new DatabaseService(mApp);
        final int instructions = titles("instructions").size();
        // The instructions are cached last, on the same thread as the info.
        waitFor(() -> db.getInstruction().subscribeOn(Schedulers.io()).blockingFirst().size() == instructions);
        mServer.stop();
        rowWithText(openDrawer(start), start.getString(menuTitle)).performClick();
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, shadowOf(mApp).getNextStartedActivity()).setup();
        final RecyclerView rows = controller.get().findViewById(R.id.rv_results);
        final List<String> titles = titles(list);
        waitFor(() -> rowTitles(rows).equals(titles));

        controller.pause().stop().restart().resume();
        final View progress = controller.get().findViewById(R.id.ll_progress_bar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The cache is read on a background thread after the failure; the header adds a row.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles.size() + 1, rows.getAdapter().getItemCount());
    }
}
