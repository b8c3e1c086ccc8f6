/*
 * Shows the identity data MyActivity cached in default SharedPreferences and offers a button back
 * to the status screen. Values are reloaded on every resume, so anything stored while this screen
 * was hidden appears when it returns.
 */
package com.solletor.tcp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrarix.aisconfig.R;

public class Settings extends Activity {
    /**
     * Reads keys "1" to "8" as MyActivity writes them: name, call sign, four dimensions, MMSI and
     * vessel type. A missing key gives null, which string concatenation shows as "null", e.g. "
     * MMSI : null" before any MMSI reply.
     */
    public void update_config() {
        String mmsi, shipsname, cs, dim_a, dim_b, dim_c, dim_d, vs_t;
        TextView mmsi_box, shipsname_box, cs_box, dims_box, vs_t_box;

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        shipsname = sharedPrefs.getString("1", null);
        cs = sharedPrefs.getString("2", null);
        dim_a = sharedPrefs.getString("3", null);
        dim_b = sharedPrefs.getString("4", null);
        dim_c = sharedPrefs.getString("5", null);
        dim_d = sharedPrefs.getString("6", null);
        mmsi = sharedPrefs.getString("7", null);
        vs_t = sharedPrefs.getString("8", null);

        shipsname_box = (TextView) findViewById(R.id.cshipsname);
        cs_box = (TextView) findViewById(R.id.ccallsign);
        dims_box = (TextView) findViewById(R.id.cdims);
        mmsi_box = (TextView) findViewById(R.id.cmmsi);
        vs_t_box = (TextView) findViewById(R.id.cvesseltype);

        shipsname_box.setText(" Ship`s name : " + shipsname);
        cs_box.setText(" Call sign : " + cs);
        dims_box.setText(" Dimensions : " + dim_a + " - " + dim_b + " - " + dim_c + " - " + dim_d);
        mmsi_box.setText(" MMSI : " + mmsi);
        vs_t_box.setText(" Vessel type : " + vs_t);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        Button send_button = (Button) findViewById(R.id.send_button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SINGLE_TOP only reuses an instance already on top; MyActivity finishes in
                // onPause, so this normally starts a fresh one, which reconnects in onResume.
                Intent new_class = new Intent(Settings.this, MyActivity.class);
                new_class.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(new_class);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        update_config();
    }
}
