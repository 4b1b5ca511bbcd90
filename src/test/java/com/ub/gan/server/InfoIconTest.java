package com.ub.gan.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ub.gan.R;
import com.ub.gan.ui.base.dialog.InfoDialog;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10's info icon: on the device search screen, whose info layout is set, the toolbar's info
 * icon opens the info dialog and its close button closes it.
 */
public class InfoIconTest extends ServerTestBase {

    @Test
    public void infoIconOpensAndClosesTheDialog() throws Exception {
        launchToStart().findViewById(R.id.btn_connect).performClick();
        final SearchDevicesActivity search = next(SearchDevicesActivity.class);
        search.findViewById(R.id.iv_toolbar_info).performClick();
        waitFor(() -> true);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InfoDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
