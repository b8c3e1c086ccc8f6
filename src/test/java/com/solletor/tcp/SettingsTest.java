/*
 * Checks that the Settings screen shows the ship details the MyActivity status screen read from
 * the unit, and that its send button returns to the status screen. The unit is loaded over its own
 * connection first. The status screen then runs until its three read flags are set and is
 * destroyed. Settings opens only after that, so the values must outlast the status screen that
 * read them.
 */
package com.solletor.tcp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obrarix.aisconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsWhatTheStatusScreenReadFromTheUnit() throws Exception {
        try (Unit unit = new Unit()) {
            unit.tell("$U0SSD,DK1234,SEA SPRAY,12,4,2,3,,AI*2A", "$U0VSD,37,,,,,,,,*0C", MyActivityTest.SET_MMSI);
            ActivityController<MyActivity> status = Robolectric.buildActivity(MyActivity.class).setup();
            MyActivity read = status.get();
            Unit.until(() -> read.sn_cs_dim_ok && read.vessel_ok && read.mmsi_ok);
            status.pause().stop().destroy();

            ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
            Settings screen = controller.get();
            // The unit pads the call sign to 7 characters and the name to 20 with '@', so "DK1234"
            // arrives as "DK1234@". The shown text carries no padding.
            assertEquals(" Ship`s name : SEA SPRAY", SetupTest.text(screen, R.id.cshipsname));
            assertEquals(" Call sign : DK1234", SetupTest.text(screen, R.id.ccallsign));
            assertEquals(" Dimensions : 12 - 4 - 2 - 3", SetupTest.text(screen, R.id.cdims));
            assertEquals(" MMSI : 211234560", SetupTest.text(screen, R.id.cmmsi));
            assertEquals(" Vessel type : 37", SetupTest.text(screen, R.id.cvesseltype));

            screen.findViewById(R.id.send_button).performClick();
            assertEquals(MyActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
        }
    }
}
