package com.ub.gan.server;

import static org.junit.Assert.assertEquals;

import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.di.services.database.models.InstructionRoomModel;
import com.ub.gan.ui.splash.activities.SplashActivity;
import com.ub.gan.ui.start.activities.StartActivity;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Job 1's cache refresh: the launcher stores the server's info and instructions in Room.
 */
public class LaunchTest extends ServerTestBase {

    @Test
    public void launchStoresInfoAndInstructions() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        final DatabaseService db = new DatabaseService(mApp);
        waitFor(() -> db.getInstruction().subscribeOn(Schedulers.io()).blockingFirst().size() == 3);
        List<String> info = db.getInfo().subscribeOn(Schedulers.io()).blockingFirst().stream().map(InfoRoomModel::getTitle).collect(Collectors.toList());
        assertEquals(titles("info"), info);
        next(StartActivity.class);
    }
}
