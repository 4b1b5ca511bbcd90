package com.ub.gan.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.error.activities.ErrorActivity;

import org.junit.Test;


/**
 * Job 18 with a BLE chip: the errors screen lists the chip's error codes, Send posts them to the
 * server and says so, Clear clears them on the chip and leaves "no errors" with the buttons off.
 */
public class ErrorJobTest extends ScreensTestBase {

    @Test
    public void chipErrorsAreListedSentAndCleared() {
        chip(true);
        // The error table: two bytes before the codes, the rest zeros.
        final int[] table = new int[CommandEnum.RS_ID_ERROR.getDataLength()];
        table[2] = 5;
        table[3] = 0xC8;
        mChip.set(CommandEnum.RS_ID_ERROR, table);
        final ErrorActivity screen = open(openSettings(openWork()), R.id.bt_settings_errors, ErrorActivity.class);
        final RecyclerView list = screen.findViewById(R.id.rv_results);
        until("the errors listed", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("2. Error code 200", ((TextView) row(list, 1)).getText().toString());
        assertTrue(screen.findViewById(R.id.btn_send).isEnabled());

        screen.findViewById(R.id.btn_send).performClick();
        until("the success dialog", () -> alertShowing(R.string.activity_error_success_send));
        assertEquals("[5,200]", mServer.getErrors().get(0).get("errors").toString());

        screen.findViewById(R.id.btn_clear).performClick();
        until("the list emptied", () -> list.getAdapter().getItemCount() == 1 && !screen.findViewById(R.id.btn_clear).isEnabled());
        assertEquals(screen.getString(R.string.activity_error_content_nope), ((TextView) row(list, 0)).getText().toString());
        assertFalse(screen.findViewById(R.id.btn_send).isEnabled());
        assertArrayEquals(new byte[table.length], mChip.get(CommandEnum.RS_ID_ERROR));
    }
}
