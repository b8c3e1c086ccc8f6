package com.solletor.tcp;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obrarix.aisconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches splash under Robolectric as Android would, talking to the transponder
 * stand-in, and prints what the screen shows. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (Unit unit = new Unit()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<splash> controller = Robolectric.buildActivity(splash.class, launch).setup();
            Unit.runFor(6000);
            System.out.println(((TextView) controller.get().findViewById(R.id.ver_name)).getText());
            ListAdapter list = controller.get().simpleList.getAdapter();
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(list.getItem(i));
            }
            controller.pause().stop().destroy();
        }
    }
}
