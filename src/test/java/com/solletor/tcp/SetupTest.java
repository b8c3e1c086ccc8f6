/*
 * Exercises the two setup screens against a Transponder program that open() starts for each test:
 * setup for a unit that has an MMSI, and setup_no_mmsi for one that has none. The screens poll the
 * unit for its settings and fill their fields. The tests check that polling pauses while the user
 * edits or picks, and that apply validates the MMSI and then sends every setting twice. What the
 * screens sent is counted from the unit's log of lines whose checksums matched, and read-backs are
 * awaited with Unit.until. The static helpers are shared with the other screen tests.
 */
package com.solletor.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrarix.aisconfig.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * The unit takes field 1 as the call sign, field 2 as the name and fields 3 to 6 as the four
     * dimensions, here 12, 4, 2 and 3.
     */
    static final String SET_STATIC = "$U0SSD,DK1234,SEA SPRAY,12,4,2,3,,AI*2A";
    static final String SET_TYPE = "$U0VSD,37,,,,,,,,*0C";
    static final String MMSI_ERROR = "MMSI must be a 9 digit number between 200000000 and 999999999";
    /**
     * Of these lines the unit reads only field 4, 1 here and 0 in GPS_OUT_OFF, to turn its RMC
     * output on or off.
     */
    static final String GPS_OUT_ON = "$PSMT,0,3,0x2C75B2FA,1,nvseti \"gpsout\"^2C0xc3^2C2^2C0^2C0,0*47";
    static final String GPS_OUT_OFF = "$PSMT,0,3,0x2C75B2FA,0,nvseti \"gpsout\"^2C0x41^2C2^2C0^2C0,0*13";
    /**
     * Type 00 is what the spinner's "Not specified" entry is sent as, and also the unit's type
     * after a vessel reset.
     */
    static final String TYPE_NOT_SPECIFIED = "$U0VSD,00,,,,,,,,*08";

    Unit unit;
    ActivityController<? extends Activity> controller;
    Activity screen;

    void open(Class<? extends Activity> type, String... settings) throws Exception {
        unit = new Unit();
        // The settings are stored before the screen exists, so its first poll already finds them.
        unit.tell(settings);
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        unit.close();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * vessel is a spinner position, not a type code. As the tests below check, position 9 goes out
     * as 50, 11 as 52 and 0 as 00.
     */
    static void type(Activity screen, String name, String callsign, String a, String b, String c, String d, int vessel) {
        ((TextView) screen.findViewById(R.id.tshipsname)).setText(name);
        ((TextView) screen.findViewById(R.id.tcallsign)).setText(callsign);
        ((TextView) screen.findViewById(R.id.editdima)).setText(a);
        ((TextView) screen.findViewById(R.id.editdimb)).setText(b);
        ((TextView) screen.findViewById(R.id.editdimc)).setText(c);
        ((TextView) screen.findViewById(R.id.editdimd)).setText(d);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(vessel);
    }

    /**
     * Entries read as code and name, such as "37 Pleasure craft", so one comparison checks both.
     */
    static String vessel(Activity screen) {
        return String.valueOf(((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem());
    }

    /** Touches the vessel type spinner as a user opening it does, then picks an entry. */
    void pick(int vessel) {
        Spinner spinner = (Spinner) screen.findViewById(R.id.spinner);
        // The touch comes before setSelection so that the pick follows user input. The tests then
        // expect the choice to hold against polled replies for at least a second, and the pause
        // runs the looper between the touch and the pick.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Unit.runFor(300);
        spinner.setSelection(vessel);
    }

    /** Focuses a field, which stops the polling, and lets the replies already sent arrive. */
    void edit() {
        // Focusing the name field also empties it, as the first test checks, so callers type their
        // values after this.
        screen.findViewById(R.id.tshipsname).requestFocus();
        Unit.runFor(300);
    }

    /** Applies, then gives the unit time to take what was sent. */
    void apply() {
        screen.findViewById(R.id.apply_button).performClick();
        // Every setting goes out twice. 500 ms of looper and real time lets the unit log both
        // copies before anything is counted.
        Unit.runFor(500);
    }

    @Test
    public void fillsTheFieldsFromTheUnitAndPausesWhileAFieldIsEdited() throws Exception {
        open(setup.class, SET_STATIC, SET_TYPE, MyActivityTest.SET_MMSI);
        // Waiting on both the call sign and the vessel type covers the SSD and the VSD reply. The
        // call sign reads "DK1234" although the unit sends it padded with '@'.
        Unit.until(() -> text(screen, R.id.tcallsign).equals("DK1234") && vessel(screen).equals("37 Pleasure craft"));
        assertEquals("SEA SPRAY", text(screen, R.id.tshipsname));
        assertEquals("12", text(screen, R.id.editdima));
        assertEquals("4", text(screen, R.id.editdimb));
        assertEquals("2", text(screen, R.id.editdimc));
        assertEquals("3", text(screen, R.id.editdimd));
        assertEquals("211234560", text(screen, R.id.tmmsi));
        // With an MMSI stored, the screen shows it as text and hides the editable MMSI field.
        assertEquals(View.GONE, screen.findViewById(R.id.editmmsi).getVisibility());

        edit();
        assertEquals("", text(screen, R.id.tshipsname));
        // The count is taken after edit() has let replies in flight land, so any further query
        // during the next second would raise it.
        int asked = unit.got("$U0AIQ,SSD*54");
        Unit.runFor(1000);
        assertEquals(asked, unit.got("$U0AIQ,SSD*54"));
    }

    @Test
    public void pickingAVesselTypePausesThePollingAndNotSpecifiedIsSentAs00() throws Exception {
        open(setup.class, SET_STATIC, SET_TYPE, MyActivityTest.SET_MMSI);
        Unit.until(() -> vessel(screen).equals("37 Pleasure craft") && text(screen, R.id.tmmsi).equals("211234560"));
        pick(0);
        // The unit still holds 37, so "Not specified" surviving a second of looper time shows that
        // no polled reply overwrote the pick.
        Unit.runFor(1000);
        assertEquals("Not specified", vessel(screen));
        apply();
        // Two copies, because apply sends each setting twice.
        assertEquals(2, unit.got(TYPE_NOT_SPECIFIED));
    }

    @Test
    public void applySendsEachSettingTwiceAndTheUnitReadsThemBack() throws Exception {
        open(setup.class);
        // The unit starts with no MMSI, 000000000, so the screen offers the editable field, and
        // waiting for it means the first reply has been handled.
        Unit.until(() -> screen.findViewById(R.id.editmmsi).getVisibility() == View.VISIBLE);
        edit();
        // Position 9 is expected to go out as type 50.
        type(screen, "SEA SPRAY", "DK1234", "12", "4", "2", "3", 9);
        ((TextView) screen.findViewById(R.id.editmmsi)).setText("211234560");
        apply();
        assertEquals("Settings applied!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, unit.got("$U0VSD,50,,,,,,,,*0D"));
        // The sentence the screen builds equals SET_STATIC, checksum included, so the count can
        // match it in full.
        assertEquals(2, unit.got(SET_STATIC));
        // The MMSI goes out in two forms, $U0SMM and $AIEPV, and the unit stores it from either
        // one.
        assertEquals(2, unit.got(MyActivityTest.SET_MMSI));
        assertEquals(2, unit.got("$AIEPV,C,AI,0,106,211234560*1F"));
        assertEquals(2, unit.got(GPS_OUT_ON));

        // Once read back from the unit's later replies, the MMSI shows as text and the editable
        // field hides again.
        Unit.until(() -> text(screen, R.id.tmmsi).equals("211234560") && vessel(screen).equals("50 Pilot vessel"));
        assertEquals(View.GONE, screen.findViewById(R.id.editmmsi).getVisibility());
        Unit.until(() -> text(screen, R.id.tshipsname).equals("SEA SPRAY"));
        assertEquals("DK1234", text(screen, R.id.tcallsign));
        assertEquals("3", text(screen, R.id.editdimd));
    }

    @Test
    public void rejectsAnMmsiBelowTheRangeOrWithOtherThanDigits() throws Exception {
        open(setup.class);
        // One value below 200000000 and one containing a letter. Calling edit() each round pauses
        // polling so the typed fields stay.
        for (String mmsi : new String[] {"199999999", "21123456X"}) {
            edit();
            type(screen, "SEA SPRAY", "DK1234", "12", "4", "2", "3", 9);
            ((TextView) screen.findViewById(R.id.editmmsi)).setText(mmsi);
            apply();
            assertEquals(MMSI_ERROR, ShadowToast.getTextOfLatestToast());
        }
        // Validation fails before anything is sent: these prefixes catch any SSD, VSD, SMM, EPV or
        // GPS output command.
        assertEquals(0, unit.got("$U0SSD") + unit.got("$U0VSD") + unit.got("$U0SMM"));
        assertEquals(0, unit.got("$AIEPV"));
        assertEquals(0, unit.got("$PSMT,0,3,"));
    }

    @Test
    public void noLabelTurnsNmeaOutputOffAndNoMmsiIsSentWithoutOne() throws Exception {
        // Here the MMSI is already stored, so apply has no MMSI to send.
        open(setup.class, MyActivityTest.SET_MMSI);
        Unit.until(() -> text(screen, R.id.tmmsi).equals("211234560"));
        TextView no = (TextView) screen.findViewById(R.id.toutputnmeano);
        TextView yes = (TextView) screen.findViewById(R.id.toutputnmeayes);
        int active = screen.getResources().getColor(R.color.text_color);
        assertEquals(active, yes.getCurrentTextColor());
        no.performClick();
        assertEquals(active, no.getCurrentTextColor());
        // Choosing a label gives it text_color and greys the other one with light_text_color.
        assertEquals(screen.getResources().getColor(R.color.light_text_color), yes.getCurrentTextColor());

        edit();
        type(screen, "SEA SPRAY", "DK1234", "12", "4", "2", "3", 7);
        apply();
        // The "no" choice sends the off form, with field 4 as 0, twice, and never sends the on
        // form.
        assertEquals(2, unit.got(GPS_OUT_OFF));
        assertEquals(0, unit.got(GPS_OUT_ON));
        assertEquals(2, unit.got(SET_STATIC));
        // The single $U0SMM is the one told at open; with an MMSI stored, apply sends neither form
        // of it.
        assertEquals(1, unit.got("$U0SMM"));
        assertEquals(0, unit.got("$AIEPV"));
    }

    @Test
    public void factoryResetAsShipsNameResetsTheUnitAndCloses() throws Exception {
        open(setup.class, SET_STATIC, MyActivityTest.SET_MMSI);
        Unit.until(() -> text(screen, R.id.tmmsi).equals("211234560"));
        edit();
        ((TextView) screen.findViewById(R.id.tshipsname)).setText("FACTORYRESET");
        // With FACTORYRESET as the name, apply sends the two reset commands instead of the static
        // data.
        apply();
        assertEquals(2, unit.got("$PSMT,0,1,0x3CBBDC77,0,reset_mmsi,0*14"));
        assertEquals(2, unit.got("$PSMT,0,1,0x3CBBDC77,0,resetvessel,0*4B"));
        // The single $U0SSD is SET_STATIC from open, so apply sent no static data.
        assertEquals(1, unit.got("$U0SSD"));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(setup.class).setup();
        screen = controller.get();
        // The resets cleared the unit's MMSI and vessel data, so a new screen offers the MMSI
        // field and shows an empty name.
        Unit.until(() -> screen.findViewById(R.id.editmmsi).getVisibility() == View.VISIBLE);
        assertEquals("", text(screen, R.id.tshipsname));
    }

    @Test
    public void configAndPowerButtonsOpenTheStatusAndStartScreensAndLeavingEndsThePolling() throws Exception {
        open(setup.class);
        // The first round runs setup and the second runs setup_no_mmsi, both on a unit without an
        // MMSI.
        for (int i = 0; i < 2; i++) {
            Unit.runFor(300);
            screen.findViewById(R.id.sconfig_button).performClick();
            assertEquals(MyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            screen.findViewById(R.id.spower_button).performClick();
            assertEquals(splash.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
            // query_handler is read through the class that matches the round. After destroy it may
            // hold no message with what 0.
            Handler polling = i == 0 ? ((setup) screen).query_handler : ((setup_no_mmsi) screen).query_handler;
            assertFalse(polling.hasMessages(0));
            controller = Robolectric.buildActivity(setup_no_mmsi.class).setup();
            screen = controller.get();
        }
    }

    @Test
    public void withoutMmsiTheTypedMmsiIsAppliedAndReadBack() throws Exception {
        // Here tmmsi is a text field the user fills, since the unit has no MMSI.
        open(setup_no_mmsi.class, SET_STATIC, SET_TYPE);
        Unit.until(() -> text(screen, R.id.tcallsign).equals("DK1234") && vessel(screen).equals("37 Pleasure craft"));
        assertEquals("SEA SPRAY", text(screen, R.id.tshipsname));
        assertEquals("12 4 2 3", text(screen, R.id.editdima) + " " + text(screen, R.id.editdimb) + " "
                + text(screen, R.id.editdimc) + " " + text(screen, R.id.editdimd));

        // Position 11 is expected to go out as type 52.
        type(screen, "HARBOUR TUG", "PQ4321", "8", "6", "3", "3", 11);
        ((TextView) screen.findViewById(R.id.tmmsi)).setText("244000111");
        apply();
        assertEquals("Settings applied!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, unit.got("$U0SSD,PQ4321,HARBOUR TUG,8,6,3,3,,AI*15"));
        assertEquals(2, unit.got("$U0VSD,52,,,,,,,,*0F"));
        // Unlike setup with an MMSI stored, this screen sends the typed MMSI in both forms.
        assertEquals(2, unit.got("$U0SMM,C,,244000111,*46"));
        assertEquals(2, unit.got("$AIEPV,C,AI,0,106,244000111*18"));
        // Polling picks up what apply stored, so the new name and type 52 are read back.
        Unit.until(() -> text(screen, R.id.tshipsname).equals("HARBOUR TUG") && vessel(screen).equals("52 Tugs"));
    }

    @Test
    public void withoutMmsiEditsOutlastThePollingAndNotSpecifiedIsSentAs00() throws Exception {
        open(setup_no_mmsi.class, SET_STATIC, SET_TYPE);
        Unit.until(() -> text(screen, R.id.tcallsign).equals("DK1234") && vessel(screen).equals("37 Pleasure craft"));
        ((TextView) screen.findViewById(R.id.tmmsi)).setText("244000111");
        // The MMSI is typed first so that apply can pass validation after the pick.
        pick(0);
        Unit.runFor(1000);
        assertEquals("Not specified", vessel(screen));
        apply();
        assertEquals(2, unit.got(TYPE_NOT_SPECIFIED));

        edit();
        ((TextView) screen.findViewById(R.id.tshipsname)).setText("HARBOUR TUG");
        // The unit still holds SEA SPRAY, so the typed name lasting a second of polling shows that
        // polling is paused while the field is edited.
        Unit.runFor(1000);
        assertEquals("HARBOUR TUG", text(screen, R.id.tshipsname));
        apply();
        // Only the name differs from SET_STATIC; the call sign and the dimensions come from the
        // earlier reply.
        assertEquals(2, unit.got("$U0SSD,DK1234,HARBOUR TUG,12,4,2,3,,AI*23"));
    }

    @Test
    public void withoutMmsiNothingIsSentUnlessTheTypedMmsiIsNineDigitsFrom200000000() throws Exception {
        open(setup_no_mmsi.class);
        // A value below the range, one with a letter, an empty one and ten digits with a leading
        // zero are each rejected.
        for (String mmsi : new String[] {"199999999", "21123456X", "", "0244000111"}) {
            ((TextView) screen.findViewById(R.id.tmmsi)).setText(mmsi);
            apply();
            assertEquals(MMSI_ERROR, ShadowToast.getTextOfLatestToast());
        }
        // Nothing at all is sent for any of the four values.
        assertEquals(0, unit.got("$U0SSD") + unit.got("$U0VSD") + unit.got("$U0SMM"));
        assertEquals(0, unit.got("$AIEPV"));
    }
}
