/*
 * Runs two launches in one test. The first, with the stub server up, waits until Room holds the
 * instructions and then compares the cached titles in both tables with the server's lists from
 * titles(). The second launch comes after the server is stopped: it opens Info from the drawer and
 * expects the rows to show the titles cached the first time.
 */
package com.ub.gan.server;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.di.services.database.models.InstructionRoomModel;
import com.ub.gan.ui.info.activities.InfoActivity;
import com.ub.gan.ui.start.activities.StartActivity;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Job 1's cache refresh: the launcher stores the server's info and instructions in Room, and a
 * later launch with the server down still shows them.
 */
public class LaunchTest extends ServerTestBase {

    @Test
    public void launchCachesInfoAndInstructionsForOfflineUse() throws Exception {
        launchToStart();
        final DatabaseService db = new DatabaseService(mApp);
        // The count of 3 has to match the stub server's instruction list.
        // subscribeOn(Schedulers.io()) keeps the Room query off the main thread, where Room
        // refuses to run it.
        waitFor(() -> db.getInstruction().subscribeOn(Schedulers.io()).blockingFirst().size() == 3);
        final List<String> info = db.getInfo().subscribeOn(Schedulers.io()).blockingFirst()
                .stream().map(InfoRoomModel::getTitle).collect(Collectors.toList());
        final List<String> instructions = db.getInstruction().subscribeOn(Schedulers.io()).blockingFirst()
                .stream().map(InstructionRoomModel::getTitle).collect(Collectors.toList());
        assertEquals(titles("info"), info);
        assertEquals(titles("instructions"), instructions);

        mServer.stop();
        final StartActivity start = launchToStart();
        rowWithText(openDrawer(start), start.getString(R.string.navigation_view_menu_info)).performClick();
        final RecyclerView list = next(InfoActivity.class).findViewById(R.id.rv_results);
        // Compares with the titles read from the cache, since with the server down the cache is
        // the only place the rows can come from.
        waitFor(() -> rowTitles(list).equals(info));
    }
}
