/*
 * Drives the MyActivity status screen under Robolectric against a Transponder program that open()
 * starts for each test, checking what the screen shows from the unit's replies and what it sends
 * back. Each test calls open() first, which starts the unit, optionally stores an MMSI in it over
 * a separate connection, and then creates and resumes the screen. close() tears down the screen
 * before the unit. Waits go through Unit.until so the main looper runs while replies arrive in
 * real time, and sent lines are checked through the unit's log.
 */
package com.solletor.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.obrarix.aisconfig.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    /**
     * The unit stores field 3, here 211234560, as its MMSI. With an MMSI set, its get_leds reply
     * is 4 instead of 2, and the tests expect sgreen rather than syellow for it.
     */
    static final String SET_MMSI = "$U0SMM,C,,211234560,*41";

    Unit unit;
    ActivityController<MyActivity> controller;
    MyActivity screen;

    /** Opens the screen on a unit with these readings and, unless told otherwise, an MMSI. */
    void open(boolean withMmsi, String... readings) throws Exception {
        unit = new Unit(readings);
        if (withMmsi) unit.tell(SET_MMSI);
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        screen = controller.get();
    }

    String text(int id) {
        return SetupTest.text(screen, id);
    }

    int led() {
        return shadowOf(((ImageView) screen.findViewById(R.id.ledek)).getDrawable()).getCreatedFromResId();
    }

    int silenceButton() {
        return shadowOf(screen.findViewById(R.id.silence_button).getBackground()).getCreatedFromResId();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        unit.close();
    }

    @Test
    public void showsFixLedsSupplyVswrAndChannelCounts() throws Exception {
        open(true);
        // The readings come from separate polls, so the wait covers the last of them before any
        // assertion. With the default readings 1250 and 15, the voltage shows as "   12.50" and
        // the VSWR as "   1.5:1".
        Unit.until(() -> text(R.id.tvswr).length() > 0 && screen.ch_b > 0 && text(R.id.tgps).equals("   Good Fix"));
        assertEquals(R.drawable.sgreen, led());
        assertTrue(screen.transmit);
        assertEquals("   12.50", text(R.id.tvoltage));
        assertEquals("   1.5:1", text(R.id.tvswr));
        assertTrue(screen.ch_a > 0);
        // The counts can change between reads, so the wait compares each label with its field
        // rather than with a fixed number.
        Unit.until(() -> text(R.id.tchannela).equals("   " + screen.ch_a) && text(R.id.tchannelb).equals("   " + screen.ch_b));
    }

    @Test
    public void warnsOfLowSupplyAndShowsVswrBelowOne() throws Exception {
        // The readings go to the unit as command-line arguments. "0950" is 9.50 V, shown as "
        // 09.50" and low enough for the warning, and "7" is in tenths, shown as "   0.7:1".
        open(true, "0950", "7");
        Unit.until(() -> text(R.id.tvswr).length() > 0);
        assertEquals("   09.50", text(R.id.tvoltage));
        assertEquals("Insufficient Power Supply !!!", ShadowToast.getTextOfLatestToast());
        assertEquals("   0.7:1", text(R.id.tvswr));
    }

    @Test
    public void silenceButtonTogglesTheUnitsSilentMode() throws Exception {
        // Without an MMSI the unit answers get_leds with 2, or with 10 while silent, which the
        // screen shows as syellow and syellowblue.
        open(false);
        Unit.until(() -> led() == R.drawable.syellow);
        assertEquals(R.drawable.status_silence_off, silenceButton());

        screen.findViewById(R.id.silence_button).performClick();
        assertEquals("Silent Switch Activated!", ShadowToast.getTextOfLatestToast());
        Unit.until(() -> led() == R.drawable.syellowblue);
        // The unit changes silent mode on a TRG line only right after an unlock line, so the LED
        // turning syellowblue shows that the screen sent both, in that order. The last field, 33,
        // turns silent mode on.
        assertEquals(1, unit.got("$PSMT,TRG,02,33*75"));
        assertTrue(screen.silence_pressed);
        assertEquals(R.drawable.status_silence_on, silenceButton());

        screen.findViewById(R.id.silence_button).performClick();
        assertEquals("Silent Switch Deactivated!", ShadowToast.getTextOfLatestToast());
        Unit.until(() -> led() == R.drawable.syellow);
        assertEquals(R.drawable.status_silence_off, silenceButton());

        // Red and blue lit is silent as well.
        unit.close();
        // With the unit gone, no further get_leds reply can overwrite the reading set below. The
        // pause lets replies already under way arrive first.
        Unit.runFor(300);
        // Placing a reply straight into the screen's fields lets it show a LED value, 9, that the
        // unit never sends, since the unit answers only 2 or 4, plus 8 when silent.
        screen.psmt_message = "$PSMT,0,get_leds,0,9*14";
        screen.psmt_flag = true;
        Unit.until(() -> led() == R.drawable.sredblue);
        assertTrue(screen.silence_pressed);
        assertEquals(R.drawable.status_silence_on, silenceButton());
    }

    @Test
    public void showsTheDialogWhenTheUnitStopsAnsweringAndReconnects() throws Exception {
        open(true);
        Unit.until(() -> led() == R.drawable.sgreen);
        unit.close();
        // Ending the unit's process drops the TCP link, and the dialog only appears once the
        // screen has noticed this, so the wait is needed before reading it.
        Unit.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Can`t connect to the transponder."));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts the dialog's handling to the main looper; idling runs it so that
        // finishing and the restart intent can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(MyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        // After pause, none of the three polling handlers may still hold a pending message with
        // what 0.
        assertFalse(screen.ledhandler.hasMessages(0) || screen.ackhandler.hasMessages(0) || screen.vswrhandler.hasMessages(0));
    }

    @Test
    public void setupAndPowerButtonsOpenTheirScreens() throws Exception {
        open(true);
        // Under Robolectric a click only records the started intent, so each one is read back with
        // getNextStartedActivity right after its click.
        screen.findViewById(R.id.setup_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(setup.class.getName(), next.getComponent().getClassName());

        screen.findViewById(R.id.power_button).performClick();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(splash.class.getName(), next.getComponent().getClassName());
    }
}
