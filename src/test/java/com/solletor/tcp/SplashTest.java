/*
 * Checks four things about the splash screen: its live list of lines from the unit, the data
 * button that pauses that list, the reconnect dialog when the link ends, and that a screen closed
 * before its background connect runs never connects. Each test starts its own Transponder program,
 * which sends an RMC and an !AIVDM every second. The tests wait on the list or the dialog with
 * Unit.until.
 */
package com.solletor.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obrarix.aisconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void listsTheUnitsLinesNewestFirstAndTheDataButtonPausesThem() throws Exception {
        try (Unit unit = new Unit()) {
            ActivityController<splash> controller = Robolectric.buildActivity(splash.class).setup();
            splash screen = controller.get();
            assertEquals("version: 7.0", ((TextView) screen.findViewById(R.id.ver_name)).getText().toString());

            // The list starts filled with " ", so a line at index 4 means at least five lines have
            // arrived, at two lines a second.
            Unit.until(() -> !screen.data_list[4].equals(" "));
            // The unit stamps each RMC with the time, so newest on top means falling times.
            String later = "999999";
            // Every RMC time has six digits, so "999999" sorts above the first one read.
            for (String line : screen.data_list) {
                assertTrue(line, line.equals(" ") || line.startsWith("$GPRMC,") || line.startsWith("!AIVDM,"));
                if (line.startsWith("$GPRMC,")) {
                    // Characters 7 to 12 are the HHmmss right after "$GPRMC,", and each RMC
                    // further down the list must be strictly earlier.
                    assertTrue(line, line.substring(7, 13).compareTo(later) < 0);
                    later = line.substring(7, 13);
                }
            }

            Button data = (Button) screen.findViewById(R.id.data_button);
            data.performClick();
            assertEquals(R.drawable.splash_data_off, shadowOf(data.getBackground()).getCreatedFromResId());
            // 300 ms lets lines already in flight land, so the copy taken next is the list as
            // paused.
            Unit.runFor(300);
            String[] paused = screen.data_list.clone();
            // If the list were still live, 2.5 s would bring about five new lines.
            Unit.runFor(2500);
            assertArrayEquals(paused, screen.data_list);

            data.performClick();
            assertEquals(R.drawable.splash_data_on, shadowOf(data.getBackground()).getCreatedFromResId());
            // After resuming, the top line must change to a newer one.
            Unit.until(() -> !screen.data_list[0].equals(paused[0]));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void offersReconnectWhenTheLinkEnds() throws Exception {
        try (Unit unit = new Unit()) {
            ActivityController<splash> controller = Robolectric.buildActivity(splash.class).setup();
            splash screen = controller.get();
            Unit.until(() -> !screen.data_list[0].equals(" "));
            unit.close();
            Unit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());

            // The new unit must be listening on the same port before the click, because the
            // restarted screen connects there. Unit.close waits for the old process to end, so the
            // port is free again.
            try (Unit again = new Unit(unit.port)) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(screen.isFinishing());
                Intent restart = shadowOf(screen).getNextStartedActivity();
                controller.pause().stop().destroy();
                // The restart intent is replayed into a new splash, as the system would start it.
                ActivityController<splash> reconnected = Robolectric.buildActivity(splash.class, restart).setup();
                Unit.until(() -> !reconnected.get().data_list[0].equals(" "));
                reconnected.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aScreenLeftBeforeItsClientExistsOpensNoConnection() throws Exception {
        try (Unit unit = new Unit()) {
            List<Runnable> held = new ArrayList<>();
            // Every AsyncTask the screens queue is held in this list instead of running.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            // Each of the four screens is created and fully destroyed before any of the held tasks
            // runs.
            for (Class<? extends Activity> type : Arrays.asList(splash.class, MyActivity.class, setup.class, setup_no_mmsi.class)) {
                Robolectric.buildActivity(type).setup().pause().stop().destroy();
            }
            // Each connectTask starts only now, after its screen has closed.
            for (Runnable task : held) {
                new Thread(task).start();
            }
            Unit.runFor(1000);
            // One held task for each screen.
            assertEquals(4, held.size());
            // The unit prints "connected" for each link it accepts, so the line's absence shows
            // that none of the late tasks opened a socket.
            assertFalse(unit.log.contains("connected"));
        }
    }
}
