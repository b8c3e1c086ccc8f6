/*
 * Runs a setup screen that polls a unit over TCP for its static data, MMSI and vessel type, shows
 * the answers in editable fields, and sends the user's edits back as checksummed NMEA-style
 * sentences. A background connectTask creates the TCPClient. Each reply goes through
 * messageReceived to the UI thread, where an update_ method parses it and stores its fields in the
 * default SharedPreferences under numeric string keys. set_values then copies those keys into the
 * views. A Handler repeats the queries every 100 ms while keep_query is true: editing a field or
 * touching the spinner clears it, and an Apply with a valid MMSI sets it again. apply_settings
 * stores outgoing sentences under keys 11 to 19, setconfigs sends them twice and removes them, and
 * pausing, stopping or destroying the screen clears keys 1 to 8 and 11 to 18, stops the client and
 * finishes the activity.
 */
package com.solletor.tcp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarix.aisconfig.R;

/**
 * Keeps no saved instance state. outputnmea_off starts false on every create, and onPause calls
 * finish(), so each visit builds its form only from stored preference keys and from fresh replies.
 */
public class setup_no_mmsi extends Activity {
    /**
     * The TCP client we use in the background thread for communicating with
     * server
     */
    private TCPClient mTcpClient;
    /**
     * True when the "no" label is the current choice. apply_settings reads it to pick one of two
     * fixed gpsout sentences.
     */
    boolean outputnmea_off = false;
    /**
     * Polling stops while the user edits a field or picks a vessel type, and starts again once
     * Apply has sent the settings.
     */
    boolean keep_query = true;
    /**
     * Assigned in onCreate only so the touch listener can be attached. set_values looks the view
     * up again on each call.
     */
    private Spinner spinner;
    boolean aissd_flag = false;
    boolean aivsd_flag = false;
    boolean psmt_flag = false;
    boolean aivdm_flag = false;
    boolean aiepv_flag = false;
    boolean gps_flag = false;
    /**
     * update_psmt and update_aiepv set mmsi_ok, update_aissd sets sn_cs_dim_ok and update_aivsd
     * sets vessel_ok. Nothing in this class sets them back to false.
     */
    boolean mmsi_ok = false;
    boolean sn_cs_dim_ok = false;
    boolean vessel_ok = false;
    /**
     * These fields hold the latest reply of each kind. messageReceived writes each one on the UI
     * thread just before the matching update_ method parses it.
     */
    String psmt_message = "";
    String aiepv_message = "";
    String aissd_message = "";
    String aivsd_message = "";
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and the query runnable runs on the UI thread.
     */
    final Handler query_handler = new Handler();
    public byte check;
    // function to send the message via tcp
    public void send(String message) {
        // A null client drops the message without notice, which happens before connectTask has
        // built one or after a stop. CRLF is appended here, so callers pass sentences without a
        // line ending.
        if (mTcpClient != null) {
            mTcpClient.sendMessage(message + "\r\n");
        }
    }
    /**
     * While polling is on, asks the unit for static data, MMSI (asked two ways) and vessel type;
     * it reposts itself every 100 ms either way. Each reply is routed by messageReceived to an
     * update_ method.
     */
    private Runnable query = new Runnable() {
        @Override
        public void run() {
            if (keep_query) {
                sn_cs_dim_query();
                mmsi_query();
                mmsi_query2();
                vessel_query();
            }
            // The repost sits outside the if, so the loop keeps running while keep_query is false
            // and polling resumes within 100 ms once it turns true. Only removeCallbacks in
            // onPause ends the loop.
            query_handler.postDelayed(this, 100);
        }
    };
    /**
     * Flips the setting. Each label calls it only while it is not the current choice, which the
     * darker text_color marks.
     */
    public void change_outputnmea_color() {
        TextView toutputnmeano = (TextView) findViewById(R.id.toutputnmeano);
        TextView toutputnmeayes = (TextView) findViewById(R.id.toutputnmeayes);

        if (!outputnmea_off) {
            outputnmea_off = true;

            toutputnmeano.setTextColor(getResources().getColor(R.color.text_color));
            toutputnmeayes.setTextColor(getResources().getColor(R.color.light_text_color));
        } else {
            outputnmea_off = false;

            toutputnmeano.setTextColor(getResources().getColor(R.color.light_text_color));
            toutputnmeayes.setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    /**
     * Builds the outgoing sentences from the form and stores them in preferences. Only when the
     * MMSI passes does it send them through setconfigs and resume polling. The View parameter is
     * used only for the window token that closes the keyboard.
     */
    public void apply_settings(View view) {
        // Close the softkeyboard if it is open
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        Spinner vesseltype = (Spinner) findViewById(R.id.spinner);
        EditText editdima = (EditText) findViewById(R.id.editdima);
        EditText editdimb = (EditText) findViewById(R.id.editdimb);
        EditText editdimc = (EditText) findViewById(R.id.editdimc);
        EditText editdimd = (EditText) findViewById(R.id.editdimd);
        EditText tcallsign = (EditText) findViewById(R.id.tcallsign);
        EditText tshipsname = (EditText) findViewById(R.id.tshipsname);
        EditText tmmsi = (EditText) findViewById(R.id.tmmsi);
        String shipsname = tshipsname.getText().toString();
        String mmsi = tmmsi.getText().toString();
        // Typing the ship name FACTORYRESET queues two fixed reset sentences under "11" and "12",
        // sends them at once and skips the normal settings and the MMSI check.
        if (shipsname.equals("FACTORYRESET")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Remove mmsi from preferences
            preferences.edit().remove("10").remove("11").remove("12").remove("18").remove("19").putString("11", "$PSMT,0,1,0x3CBBDC77,0,reset_mmsi,0*14").putString("12","$PSMT,0,1,0x3CBBDC77,0,resetvessel,0*4B").commit();
            Toast.makeText(getApplicationContext(), "MMSI cleared! Power cycle the unit now!",
                    Toast.LENGTH_LONG).show();
            setconfigs();
            // Returning here skips the "Settings applied!" toast and leaves keep_query unchanged,
            // so polling stays off, since focusing the name field to type the text cleared it.
            return;

        } else {
            //Vessel Static Data Setting
            String vessel = String.valueOf(vesseltype.getSelectedItem());
            // Spinner entries begin with a two-character code, e.g. "30 Fishing" gives "30".
            // "Not specified" has none and goes out as 00, which set_values reads back as it.
            vessel = vessel.equals("Not specified") ? "00" : vessel.substring(0,2);
            vessel += ",,,,,,,,";
            // For "30 Fishing" this gives "$U0VSD,30,,,,,,,," before "*" and the checksum are
            // appended.
            String vessel_message = "$U0VSD," + vessel;
            // The checksum covers everything after the '$', and the '*' separator is added only
            // after it is computed.
            String checksum = GetCheckSum(vessel_message);
            vessel_message = vessel_message + "*" + checksum;

            //Set S/N, CS and Dimensions
            String aissd_message = "$U0SSD,";
            String dima = editdima.getText().toString();
            String dimb = editdimb.getText().toString();
            String dimc = editdimc.getText().toString();
            String dimd = editdimd.getText().toString();
            String tcallsignstr = tcallsign.getText().toString();
            String tshipsnamestr = tshipsname.getText().toString();
            // The order is call sign, ship name, dimensions A to D, an empty field, then AI.
            // update_aissd reads replies with the call sign at index 1 and the ship name at index
            // 2, so the two orders match.
            aissd_message  += tcallsignstr + "," + tshipsnamestr + "," + dima + "," + dimb + "," + dimc + "," + dimd + ",,AI";
            checksum = GetCheckSum(aissd_message);
            aissd_message = aissd_message + "*" + checksum;

            //MMSI Setting
            String aiepv_message="";
            String u0smm_message="";
            // Text that is not exactly nine characters leaves both MMSI sentences as empty
            // strings. They are still stored under keys 11 and 14 below, and the check further
            // down removes key 14 again.
            if (mmsi == null || mmsi.length() != 9) {
                // Empty Mmsi without showing a Toast
            } else {
                u0smm_message = "$U0SMM,C,,";
                u0smm_message += mmsi.substring(0, 9) + ",";
                checksum = GetCheckSum(u0smm_message);
                u0smm_message = u0smm_message + "*" + checksum;

                aiepv_message = "$AIEPV,C,AI,0,106,";
                aiepv_message += mmsi.substring(0, 9);
                checksum = GetCheckSum(aiepv_message);
                aiepv_message = aiepv_message + "*" + checksum;
            }

            //Output NMEA Only checkbox
            String gpsout_message = "";
            // Both gpsout sentences are fixed and carry their checksums already written in, so
            // GetCheckSum is not run on them.
            if (outputnmea_off) {
                gpsout_message ="$PSMT,0,3,0x2C75B2FA,0,nvseti \"gpsout\"^2C0x41^2C2^2C0^2C0,0*13";
            } else {
                gpsout_message = "$PSMT,0,3,0x2C75B2FA,1,nvseti \"gpsout\"^2C0xc3^2C2^2C0^2C0,0*47";
            }

            // Stores each sentence under the key setconfigs reads. Key 12 is removed and not
            // written, so no reset sentence goes out with the normal settings.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Remove older settings from preferences
            preferences.edit().remove("10").remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").putString("11", aiepv_message).putString("13", aissd_message).putString("14", u0smm_message).putString("18", vessel_message).putString("19", gpsout_message).commit();
        }

        int i;
        try {
            // parseInt also throws for empty text and for values above 2147483647, such as any
            // ten-digit number, so those inputs land in the catch.
            i = Integer.parseInt(mmsi);
        } catch (NumberFormatException nfe) {
            Toast.makeText(getApplicationContext(), "MMSI must be a 9 digit number between 200000000 and 999999999",
                    Toast.LENGTH_LONG).show();
            // Setting i to 0 makes the range check below fail as well.
            i = 0;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Remve mmsi from preferences
            preferences.edit().remove("14").commit();
        }
        // Only nine digits from 200000000 pass. A 9-digit string starting with 1 fails here, and so
        // does a longer number, for which no MMSI sentence was built.
        if (mmsi.length() == 9 && i >= 200000000) {
            Toast.makeText(getApplicationContext(), "Settings applied!",
                    Toast.LENGTH_LONG).show();

            // setconfigs sleeps 50 ms twelve times, so this thread is blocked for about 600 ms
            // before polling resumes.
            setconfigs();
            // Polling is turned back on only here. The replies that follow refill the fields with
            // what the unit now reports.
            keep_query = true;
        } else {
            Toast.makeText(getApplicationContext(), "MMSI must be a 9 digit number between 200000000 and 999999999",
                    Toast.LENGTH_LONG).show();
            // Only key 14 is dropped. Keys 11, 13, 18 and 19 stay stored until the next
            // setconfigs, or until onPause clears 11 to 18.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Remove to mmsi from preferences
            preferences.edit().remove("14").commit();
        }
    }

    /**
     * XORs every character after the first, so the leading '$' is left out, and returns the result
     * as uppercase hex padded to two digits. For "$AB", 0x41 XOR 0x42 = 0x03, which gives "03". A
     * '*' in the input would be XORed in too, so callers append the '*' only afterwards. With
     * ASCII input the result stays below 0x80.
     */
    private static String GetCheckSum(String s) {
        int chk = 0;
        String return_str = "";

        for (int i = 1; i < s.length(); i++) {
            chk ^= s.charAt(i);
        }

        return_str = Integer.toHexString(chk);
        return_str = return_str.toUpperCase();

        while (return_str.length() < 2) {
            return_str = "0" + return_str;
        }

        return return_str;
    }

    /**
     * Blocks the calling thread for 50 ms, and every caller in this class runs on the UI thread.
     * In setconfigs it spaces out the sends; the label clicks also call it.
     */
    public void sleepsome() {
        SystemClock.sleep(50);
    }
    /**
     * Refills the spinner and the six text fields from preferences "1" to "6" and "8". The reply
     * handlers call this, which is why polling stops while the user edits. A key that is not set
     * gives null.
     */
    public void set_values() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String shipsname = preferences.getString("1", null);
        String callsign = preferences.getString("2", null);
        String dim_a = preferences.getString("3", null);
        String dim_b = preferences.getString("4", null);
        String dim_c = preferences.getString("5", null);
        String dim_d = preferences.getString("6", null);
        preferences.getString("7", null);
        String vessel_type = preferences.getString("8",null);
        // Every label except "Not specified" begins with the two-digit code apply_settings sends.
        // The labels must match the strings in the switch below exactly, because getPosition looks
        // an item up by its text.
        String[] values = new String[] {
                "Not specified",
                "30 Fishing",
                "31 Towing",
                "32 Towing/breadth exceeds 25m",
                "33 Underwater operations",
                "34 Diving operations",
                "35 Military operations",
                "36 Sailing",
                "37 Pleasure craft",
                "50 Pilot vessel",
                "51 Search and rescue vessels",
                "52 Tugs",
                "53 Port tenders",
                "54 Anti-pollution facilities",
                "55 Law enforcement vessels",
                "58 Medical transports",
                "59 Ships according to RR Res. No. 18",
                "60 Passenger ship",
                "70 Cargo ship",
                "80 Tanker"
        };
        // A new adapter is set on every call, so each refill rebuilds the list before the switch
        // picks the entry.
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The code may arrive with two or three digits, and both forms map to the same entry:
        // "030" and "30" both select "30 Fishing". A code not listed leaves the selection as
        // setAdapter left it.
        if(vessel_type != null) {

            switch (vessel_type) {
                case "000":
                case "00":
                    spinner.setSelection(adapter.getPosition("Not specified"));
                    break;
                case "030":
                case "30":
                    spinner.setSelection(adapter.getPosition("30 Fishing"));
                    break;
                case "031":
                case "31":
                    spinner.setSelection(adapter.getPosition("31 Towing"));
                    break;
                case "032":
                case "32":
                    spinner.setSelection(adapter.getPosition("32 Towing/breadth exceeds 25m"));
                    break;
                case "033":
                case "33":
                    spinner.setSelection(adapter.getPosition("33 Underwater operations"));
                    break;
                case "034":
                case "34":
                    spinner.setSelection(adapter.getPosition("34 Diving operations"));
                    break;
                case "035":
                case "35":
                    spinner.setSelection(adapter.getPosition("35 Military operations"));
                    break;
                case "036":
                case "36":
                    spinner.setSelection(adapter.getPosition("36 Sailing"));
                    break;
                case "037":
                case "37":
                    spinner.setSelection(adapter.getPosition("37 Pleasure craft"));
                    break;
                case "050":
                case "50":
                    spinner.setSelection(adapter.getPosition("50 Pilot vessel"));
                    break;
                case "051":
                case "51":
                    spinner.setSelection(adapter.getPosition("51 Search and rescue vessels"));
                    break;
                case "052":
                case "52":
                    spinner.setSelection(adapter.getPosition("52 Tugs"));
                    break;
                case "053":
                case "53":
                    spinner.setSelection(adapter.getPosition("53 Port tenders"));
                    break;
                case "054":
                case "54":
                    spinner.setSelection(adapter.getPosition("54 Anti-pollution facilities"));
                    break;
                case "055":
                case "55":
                    spinner.setSelection(adapter.getPosition("55 Law enforcement vessels"));
                    break;
                case "058":
                case "58":
                    spinner.setSelection(adapter.getPosition("58 Medical transports"));
                    break;
                case "059":
                case "59":
                    spinner.setSelection(adapter.getPosition("59 Ships according to RR Res. No. 18"));
                    break;
                case "060":
                case "60":
                    spinner.setSelection(adapter.getPosition("60 Passenger ship"));
                    break;
                case "070":
                case "70":
                    spinner.setSelection(adapter.getPosition("70 Cargo ship"));
                    break;
                case "080":
                case "80":
                    spinner.setSelection(adapter.getPosition("80 Tanker"));
                    break;
            }
        } else {
            // With no key 8 stored, as before any vessel reply has arrived, "Not specified" is
            // selected.
            spinner.setSelection(adapter.getPosition("Not specified"));
        }

        EditText editdima = (EditText) findViewById(R.id.editdima);
        // The listeners are reattached on every refill. setText does not change focus, so
        // refilling never triggers a listener's clearing step.
        editdima.setOnFocusChangeListener(new dimaFocusChangeListener());
        editdima.setText(dim_a);

        EditText editdimb = (EditText) findViewById(R.id.editdimb);
        editdimb.setOnFocusChangeListener(new dimbFocusChangeListener());
        editdimb.setText(dim_b);

        EditText editdimc = (EditText) findViewById(R.id.editdimc);
        editdimc.setOnFocusChangeListener(new dimcFocusChangeListener());
        editdimc.setText(dim_c);

        EditText editdimd = (EditText) findViewById(R.id.editdimd);
        editdimd.setOnFocusChangeListener(new dimdFocusChangeListener());
        editdimd.setText(dim_d);

        EditText tcallsign = (EditText) findViewById(R.id.tcallsign);
        tcallsign.setOnFocusChangeListener(new callsignFocusChangeListener());
        tcallsign.setText(callsign);

        EditText tshipsname = (EditText) findViewById(R.id.tshipsname);
        tshipsname.setOnFocusChangeListener(new shipsnameFocusChangeListener());
        tshipsname.setText(shipsname);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_up);
        // Runs before any reply can arrive, so the form shows only keys that are already stored,
        // and "Not specified" if key 8 is missing.
        set_values();
        // Picking a vessel type stops polling too, as the focus listeners do for the fields.
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keep_query = false;
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });
        Button config_button = (Button) findViewById(R.id.sconfig_button);
        config_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a client that is running is stopped and cleared before the screen changes.
                // The onPause that follows repeats the same check.
                if (mTcpClient != null) {
                    if(mTcpClient.mRun) {
                        mTcpClient.stopClient();
                        mTcpClient = null;
                    }
                }
                Intent intent = new Intent(setup_no_mmsi.this, MyActivity.class);
                // SINGLE_TOP reuses the target activity if it is already at the top of the task
                // instead of creating another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        Button power_button = (Button) findViewById(R.id.spower_button);
        power_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTcpClient != null) {
                    if(mTcpClient.mRun) {
                        mTcpClient.stopClient();
                        mTcpClient = null;
                    }
                }
                Intent intent = new Intent(setup_no_mmsi.this, splash.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        TextView toutputnmeano = (TextView) findViewById(R.id.toutputnmeano);
        toutputnmeano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while "no" is not yet chosen, so a repeated tap changes nothing, but
                // sleepsome still blocks for 50 ms.
                if (!outputnmea_off) {change_outputnmea_color();}
                sleepsome();
            }
        });
        TextView toutputnmeayes = (TextView) findViewById(R.id.toutputnmeayes);
        toutputnmeayes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outputnmea_off) {change_outputnmea_color();}
                sleepsome();
            }
        });
        // outputnmea_off is always false at this point in onCreate, so the "yes" label starts out
        // as the dark, chosen one.
        if (!outputnmea_off) {
            toutputnmeano.setTextColor(getResources().getColor(R.color.light_text_color));
            toutputnmeayes.setTextColor(getResources().getColor(R.color.text_color));
        } else {
            toutputnmeano.setTextColor(getResources().getColor(R.color.text_color));
            toutputnmeayes.setTextColor(getResources().getColor(R.color.light_text_color));
        }

    }

    /**
     * Ignores a reply with fewer than four comma fields. When field 2 is AI, field 3 is stored
     * whole as key 7 and the form is refilled. Unlike update_psmt, no '*' split is done here.
     */
    public void update_aiepv(){
        String[] parts = aiepv_message.split("[,]");
        if (parts.length < 4) {
            return;
        }
        String payload_type = parts[2];
        String mmsi = parts[3];
        //"*" should be in the txt
        if (payload_type.equals("AI")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup_no_mmsi.this);
            // Remove values from preferences
            preferences.edit().remove("7").putString("7", mmsi).commit();
            mmsi_ok = true;
            set_values();

        }
    }
    /**
     * Needs at least five comma fields and uses only replies whose field 2 is get_mmsi. Field 4
     * becomes key 7.
     */
    public void update_psmt(){
        String[] parts = psmt_message.split("[,]");
        if (parts.length < 5) {
            return;
        }
        String payload = parts[2];
        String mmsi = parts[4];
        //"*" should be in the txt
        if (payload.equals("get_mmsi")) {
            // Keeps the text before the first '*', so "x*1F" gives "x".
            String[] mmsi_parts = mmsi.split("[*]");
            mmsi = mmsi_parts.length > 0 ? mmsi_parts[0] : "";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup_no_mmsi.this);
            // Remove values from preferences
            preferences.edit().remove("7").putString("7", mmsi).commit();
            mmsi_ok = true;
            set_values();

        }
    }
    /**
     * Needs seven fields: call sign at index 1, ship name at 2 and dimensions A to D at 3 to 6.
     * They are stored as keys 2 and 1, then 3 to 6. The dimensions are stored exactly as received.
     * Unlike the other handlers, this one does not call set_values, so these values reach the
     * fields at the next refill caused by another reply.
     */
    public void update_aissd() {
        String[] parts = aissd_message.split("[,]");
        if (parts.length < 7) {
            return;
        }
        String callsign = parts[1];
        String shipname = parts[2];
        String dim_a = parts[3];
        String dim_b = parts[4];
        String dim_c = parts[5];
        String dim_d = parts[6];
        // '@' pads unused characters
        // A field that starts with '@' is treated as empty. Otherwise the text before the first
        // '@' is kept, e.g. "ABC@@@" gives "ABC".
        if (!callsign.startsWith("@")) {
            String[] callsign_parts = callsign.split("[@]");
            callsign = callsign_parts.length > 0 ? callsign_parts[0] : "";
        } else {
            callsign = "";
        }
        if (!shipname.startsWith("@")) {
            String[] shipname_parts = shipname.split("[@]");
            shipname = shipname_parts.length > 0 ? shipname_parts[0] : "";
        } else {
            shipname = "";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Remove values from preferences
        preferences.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").putString("1", shipname).putString("2", callsign).putString("3", dim_a).putString("4", dim_b).putString("5", dim_c).putString("6", dim_d).commit();
        sn_cs_dim_ok = true;
    }
    /**
     * Stores field 1 of the reply as key 8 without changes. set_values can select an entry only if
     * that text matches a switch case, such as "30" or "030".
     */
    public void update_aivsd(){
        String[] parts = aivsd_message.split("[,]");
        if (parts.length < 2) {
            return;
        }
        String vessel_id = parts[1];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Remove to vessel from preferences
        preferences.edit().remove("8").putString("8", vessel_id).commit();
        vessel_ok = true;
        set_values();
    }
    /**
     * Sends the stored sentences in the fixed order 14, 11, 12, 18, 13, 19, skipping keys that are
     * not set, with 50 ms after each send. It then repeats the whole round once and removes all
     * six keys.
     */
    private void setconfigs() {
        // share preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String resetvessel = preferences.getString("12", null);
        String apply_aissd = preferences.getString("13", null);
        String apply_mmsi = preferences.getString("14", null);
        String aiepv = preferences.getString("11", null);
        String vessel_type = preferences.getString("18", null);
        String outputnmea = preferences.getString("19", null);
        if (apply_mmsi != null) {
            send(apply_mmsi);
        }
        sleepsome();
        if (aiepv != null) {
            send(aiepv);
        }
        sleepsome();
        if (resetvessel != null) {
            send(resetvessel);
        }
        sleepsome();
        if (vessel_type != null) {
            send(vessel_type);
        }
        sleepsome();
        if (apply_aissd != null) {
            send(apply_aissd);
        }
        sleepsome();
        if (outputnmea != null) {
            send(outputnmea);
        }
        sleepsome();
        if (apply_mmsi != null) {
            send(apply_mmsi);
        }
        sleepsome();
        if (aiepv != null) {
            send(aiepv);
        }
        sleepsome();
        if (resetvessel != null) {
            send(resetvessel);
        }
        sleepsome();
        if (vessel_type != null) {
            send(vessel_type);
        }
        sleepsome();
        if (apply_aissd != null) {
            send(apply_aissd);
        }
        sleepsome();
        if (outputnmea != null) {
            send(outputnmea);
        }
        sleepsome();
        // Removing the keys means the next setconfigs sends only what is stored after this point.
        preferences.edit().remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").commit();
    }

    /**
     * Each of the six focus listeners stops polling, clears its field when it gains focus and opens
     * the keyboard for it. When focus leaves, it toggles the keyboard.
     */
    private class shipsnameFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText sname = (EditText) findViewById(R.id.tshipsname);
                // The field is cleared as soon as it gains focus, so its shown value is discarded.
                // Apply sends whatever is typed, or empty text if nothing is.
                sname.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(sname, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state rather than always hiding it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
    private class callsignFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText csign = (EditText) findViewById(R.id.tcallsign);
                csign.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(csign, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
    private class dimdFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText dimd = (EditText) findViewById(R.id.editdimd);
                dimd.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(dimd, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
    private class dimcFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText dimc = (EditText) findViewById(R.id.editdimc);
                dimc.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(dimc, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
    private class dimbFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText dimb = (EditText) findViewById(R.id.editdimb);
                dimb.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(dimb, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
    private class dimaFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {       // Open keyboard
                keep_query = false;
                EditText dima = (EditText) findViewById(R.id.editdima);
                dima.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(dima, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
	/**
	 * The query sentences carry checksums already written in, so GetCheckSum is not run on them.
	 */
	private void sn_cs_dim_query() {
		send("$U0AIQ,SSD*54");
	}
	private void vessel_query() {
		send("$U0AIQ,VSD*51");
	}
    /**
     * Each poll sends two different MMSI queries. messageReceived handles both $PSMT and $AIEPV
     * replies, and each of those writes key 7.
     */
    private void mmsi_query() {
        send("$PSMT,0,0,0,1,get_mmsi,0*18");
    }
    private void mmsi_query2() {
        send("$EIEPV,Q,AI,,106*21");
    }
    /**
     * Runs the client on a background thread. Its only effect is the mTcpClient field it assigns,
     * and it always returns null.
     */
    public class connectTask extends AsyncTask<String, String, TCPClient> {
        private Exception exception;
        @Override
        protected TCPClient doInBackground(String... message) {

            //we create a TCPClient object
            try {
                mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                    @Override
                    //here the messageReceived method is implemented
                    public void messageReceived(final String put_msg) {
                         // Replies of seven characters or fewer are dropped before any parsing.
                         if (put_msg.length() > 7) {
                            // Parsing and all view updates run on the UI thread, and the reply
                            // buffers are written on that thread as well.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The first comma field selects the handler, and replies of
                                    // any other type are ignored.
                                    String[] parts = put_msg.split("[,]");
                                    String payload_type = parts[0];
                                    if  (payload_type.equals("$PSMT")) {
                                        psmt_message = put_msg;
                                        update_psmt();
                                    } else if (payload_type.equals("$AIEPV")) {
                                        aiepv_message = put_msg;
                                        update_aiepv();
                                    } else if (payload_type.equals("$AISSD")) {
                                        aissd_message = put_msg;
                                        update_aissd();
                                    } else if (payload_type.equals("$AIVSD")) {
                                        aivsd_message = put_msg;
                                        update_aivsd();
                                    }
                                }
                            });
                        }
                    }
                });
                // A screen that closed before the client existed could not stop it in onPause.
                if (isFinishing()) {mTcpClient.stopClient();}
                mTcpClient.run();
            }
            catch(Exception e) {
                // Any exception ends the task without a message; it is only kept in this field.
                this.exception = e;
            }
            return null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A client still running from an earlier start is stopped and replaced. One that exists
        // but is not running is kept, and then no new task is started.
        if(mTcpClient!=null) {
            if(mTcpClient.mRun) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }
        if (mTcpClient == null) {
            new connectTask().execute("");
        }
        // First poll after 50 ms. After that the runnable reposts itself through query_handler,
        // from which onPause removes it.
        query_handler.postDelayed(query, 50);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback ends the self-reposting query loop before the client is stopped.
        query_handler.removeCallbacks(query);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup_no_mmsi.this);
        // Clears the reply keys 1 to 8 and the outgoing keys 11 to 18, so the next create shows an
        // empty form until replies arrive.
        preferences.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        preferences.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();
        if(mTcpClient!=null) {
            if(mTcpClient.mRun) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }
        //Close Activity
        finish();
    }
    @Override
    public void onStop() {
        // Repeats the cleanup from onPause; a key that is already gone or a client that is already
        // null is simply skipped.
        super.onStop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup_no_mmsi.this);
        // Remove saved values from preferences
        preferences.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        preferences.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();
        if(mTcpClient!=null) {
            if(mTcpClient.mRun) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }
        //Close Activity
        finish();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup_no_mmsi.this);
        // Remove saved values from preferences
        preferences.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        preferences.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();
        // Stops any remaining client without checking mRun, unlike onPause and onStop.
        if (mTcpClient != null) {
            mTcpClient.stopClient();
             mTcpClient = null;
        }
        //Close Activity
        finish();
    }
}
