/*
 * Lets the user read and change an AIS unit's vessel settings over a TCP link, and keeps the form
 * in step with what the unit reports. onResume starts a TCPClient on a background task and a 100
 * ms loop that sends four query sentences while keep_query is true. Replies reach the UI thread,
 * are routed by their first comma field into the update_ methods, and are stored in the default
 * SharedPreferences under keys "1" to "8". set_values rebuilds the form from those keys.
 * apply_settings builds checksummed sentences under keys "11" to "19", and setconfigs sends them
 * and then removes them. Pausing, stopping or destroying the screen clears those keys, stops the
 * client and finishes the activity.
 */
package com.solletor.tcp;

import android.app.Activity;
import android.content.Context;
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

public class setup extends Activity {
    /**
     * Assigned inside connectTask's background thread and set to null whenever the client is
     * stopped. Until it is assigned, send drops every message.
     */
    private TCPClient mTcpClient;
    private Spinner spinner;

    /**
     * Gates each round of the query loop. It is set true on resume and after apply_settings. It is
     * set false when a field gains focus, when the spinner is touched, and on pause, stop or
     * destroy, so replies can't overwrite what the user is typing.
     */
    boolean keep_query = true;
    /**
     * Starts false, so the "yes" label is the active choice. apply_settings reads it to choose
     * which gpsout sentence is stored under key "19".
     */
    boolean outputnmea_off = false;
    boolean aissd_flag = false;
    boolean aivsd_flag = false;
    boolean psmt_flag = false;
    boolean aivdm_flag = false;
    boolean aiepv_flag = false;
    boolean gps_flag = false;
    boolean mmsi_ok = false;
    boolean sn_cs_dim_ok = false;
    boolean vessel_ok = false;

    /**
     * Each holds the last raw sentence of its kind. The dispatcher in connectTask writes it just
     * before calling the matching update_ method, which splits it on commas.
     */
    String psmt_message = "";
    String aiepv_message = "";
    String aissd_message = "";
    String aivsd_message = "";

    public byte check = 0;

    /**
     * Appends CR LF to every message. While no client exists the call does nothing, so queries
     * sent before the connection is set up are lost.
     */
    public void send(String message)
    {
       if(null != mTcpClient)
        {
         mTcpClient.sendMessage(message+"\r\n");
        }
    }

    /**
     * This toggles the state. Each label calls it only while it is not the active choice. The
     * darker text colour marks the active choice.
     */
    public void change_outputnmea_color()
    {
        final TextView outputnmeano=(TextView)findViewById(R.id.toutputnmeano);
        final TextView outputnmeayes=(TextView)findViewById(R.id.toutputnmeayes);
        // The state flips before the colours change, so the flag and the label colours always
        // agree when apply_settings reads the flag later.
        if(!outputnmea_off)
        {
           outputnmea_off = true;
           outputnmeano.setTextColor(getResources().getColor(R.color.text_color));
           outputnmeayes.setTextColor(getResources().getColor(R.color.light_text_color));
        }
        else
        {
            outputnmea_off = false;
            outputnmeano.setTextColor(getResources().getColor(R.color.light_text_color));
            outputnmeayes.setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    /**
     * Reads the form and stores the outgoing sentences under preference keys, then calls
     * setconfigs to send them. Three paths exist: the ship name FACTORYRESET, a 9-character MMSI
     * entry, and everything else.
     */
    public void apply_settings(View v) {

        //Create a Spinner handler
        final Spinner spinner = (Spinner)findViewById(R.id.spinner);

        final EditText editmmsi = (EditText)findViewById(R.id.editmmsi);
        // The MMSI field is hidden here, but its text is still read below and decides which path
        // runs.
        editmmsi.setVisibility(View.GONE);



        //Vessels dimensions
        EditText editdima = (EditText)findViewById(R.id.editdima);
        EditText editdimb = (EditText)findViewById(R.id.editdimb);
        EditText editdimc = (EditText)findViewById(R.id.editdimc);
        EditText editdimd = (EditText)findViewById(R.id.editdimd);

        //Callsign
        EditText editcallsign = (EditText)findViewById(R.id.tcallsign);

        //Vessels Name
        EditText editshipsname = (EditText)findViewById(R.id.tshipsname);

        String tshipsname = editshipsname.getText().toString();

        //Aton mmsi
        String mmsi = editmmsi.getText().toString();

        // The magic name skips all other fields. Only the two fixed reset sentences are queued,
        // they are sent, and the activity finishes.
        if(tshipsname.equals("FACTORYRESET"))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Clears any queued commands first, so setconfigs sends only the two sentences stored
            // under "11" and "12" below.
            prefs.edit().remove("10").remove("11").remove("12").remove("13").remove("18").remove("19").commit();

            // Kept as literal sentences with their checksum already appended, so GetCheckSum is
            // not applied to them.
            String reset_mmsi = "$PSMT,0,1,0x3CBBDC77,0,reset_mmsi,0*14";

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            // The editor comes from the same default preferences, and each put is committed on its
            // own before setconfigs reads the keys back.
            editor.putString("11", reset_mmsi).commit();

            String resetvessel = "$PSMT,0,1,0x3CBBDC77,0,resetvessel,0*4B";

            editor.putString("12", resetvessel).commit();

            Toast.makeText(getApplicationContext(), "MMSI cleared! Power cycle the unit now and reconnect.", Toast.LENGTH_LONG).show();

            // Runs on the UI thread. With two queued sentences it still sleeps 50 ms twelve times,
            // about 600 ms in total.
            setconfigs();

            finish();

            keep_query = true;
           return;
        }

        //Combine strings to build UDO messages
        // "Not specified" has no code in its label; it goes out as 00, which set_values reads back
        // as that entry.
        String vessel = String.valueOf(spinner.getSelectedItem());
        // The first two characters of the label are the type code. For example, "36 Sailing" gives
        // "$U0VSD,36,,,,,,,," before the checksum is appended.
        String vessel_type = "$U0VSD,"+(vessel.equals("Not specified") ? "00" : vessel.substring(0,2))+",,,,,,,,";
        vessel_type = vessel_type + "*" + GetCheckSum(vessel_type);

        // The field order is callsign, ship name, dimensions A to D, an empty field, then "AI".
        // The user's text is inserted unchanged.
        String shipsname = "$U0SSD,"+editcallsign.getText().toString()+","+tshipsname+","+editdima.getText().toString()+","+editdimb.getText().toString()+","+
                editdimc.getText().toString()+","+editdimd.getText().toString()+",,AI";
        shipsname = shipsname + "*" + GetCheckSum(shipsname);

        // Only the length is checked here. Whether the text is numeric and in range is decided by
        // the parse and the bound below.
        if(mmsi != null && mmsi.length() == 9)
        {
          String pass_mmsi = "$U0SMM,C,,"+mmsi.substring(0,9)+",";
          String aiepv = "$AIEPV,C,AI,0,106,"+mmsi.substring(0,9);

          pass_mmsi = pass_mmsi + "*" + GetCheckSum(pass_mmsi);
          aiepv = aiepv + "*" + GetCheckSum(aiepv);

          // A non-numeric entry leaves mp at 0, so it also fails the bound check below. For
          // example, "12345678x" shows the range message and removes "14" twice.
          int mp = 0;
          try{
              mp = Integer.parseInt(mmsi);
          } catch (NumberFormatException e)
          {
              Toast.makeText(getApplicationContext(), "MMSI must be a 9 digit number between 200000000 and 999999999", Toast.LENGTH_LONG).show();
              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
              prefs.edit().remove("14").commit();

          }

          // A rejected entry, such as "-12345678" (9 characters, parses below the bound), queues
          // nothing and sends nothing. keep_query is still set true at the end.
          if(mp < 200000000)
          {

              Toast.makeText(getApplicationContext(), "MMSI must be a 9 digit number between 200000000 and 999999999", Toast.LENGTH_LONG).show();
              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
              prefs.edit().remove("14").commit();

          }
          else {
              String output_nmea = "";

              // Two fixed gpsout sentences with their checksums already appended. Which one is
              // queued follows the yes/no selector.
              if (outputnmea_off == true)
                  output_nmea = "$PSMT,0,3,0x2C75B2FA,0,nvseti \"gpsout\"^2C0x41^2C2^2C0^2C0,0*13";
              else
                  output_nmea = "$PSMT,0,3,0x2C75B2FA,1,nvseti \"gpsout\"^2C0xc3^2C2^2C0^2C0,0*47";

              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

              // Clears the old queue in one commit and writes the new one in a second commit. Key
              // "12" stays unset, so no reset sentence goes out on this path.
              prefs.edit().remove("10").remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").commit();
              prefs.edit().putString("11", aiepv).putString("13", shipsname).
                      putString("14", pass_mmsi).putString("18", vessel_type).
                      putString("19", output_nmea).commit();

              Toast.makeText(getApplicationContext(), "Settings applied!", Toast.LENGTH_LONG).show();

              setconfigs();
          }
        }
        else
        {
            // No 9-character MMSI was entered, so "11" and "14" are stored as empty strings rather
            // than removed. setconfigs skips only nulls, so each of them goes out as a bare line
            // ending.
            String output_nmea = "";

            if (outputnmea_off == true)
                output_nmea = "$PSMT,0,3,0x2C75B2FA,0,nvseti \"gpsout\"^2C0x41^2C2^2C0^2C0,0*13";
            else
                output_nmea = "$PSMT,0,3,0x2C75B2FA,1,nvseti \"gpsout\"^2C0xc3^2C2^2C0^2C0,0*47";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            prefs.edit().remove("10").remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").commit();
            prefs.edit().putString("11", "").putString("13", shipsname).
                    putString("14", "").putString("18", vessel_type).
                    putString("19", output_nmea).commit();

            Toast.makeText(getApplicationContext(), "Settings applied!", Toast.LENGTH_LONG).show();

            setconfigs();
        }

     // Resumes polling, so the form refills from the unit's replies after the new settings are
     // sent.
     keep_query = true;

    }

    /**
     * XORs every character after the first one and returns it as two uppercase hex digits. For
     * example, "$AB" gives 0x41 ^ 0x42 = 0x03, which becomes "3" and is padded to "03". The input
     * must not yet contain the '*' separator, because the caller appends "*" and the result.
     */
    private static String GetCheckSum(String nmeaLine)
    {
        int checksum = 0;
        // Starting at index 1 leaves the leading '$' out of the sum.
        for (int n = 1; n < nmeaLine.length(); n++)
        {
            checksum = (checksum ^ nmeaLine.charAt(n));
        }
        String CheckSum = Integer.toHexString(checksum).toUpperCase();

        // Make sure we are always returning a two character checksum
        while (CheckSum.length() < 2)
                CheckSum = "0" + CheckSum;
        return CheckSum;
    }

    /**
     * Clears the ship name field when it gains focus and shows the keyboard. If the user leaves
     * without typing, the field stays empty, and apply_settings sends that empty name. Polling
     * stays off until apply_settings or onResume sets keep_query again.
     */
    private class shipsnameFocusChangeListener implements View.OnFocusChangeListener {
    public void onFocusChange(View v, boolean hasFocus) {

        if(hasFocus) {

            //Stop sending queries while editing
            keep_query = false;

            EditText edit_shipsname = (EditText) findViewById(R.id.tshipsname);

            edit_shipsname.setText("");


            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit_shipsname, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
        }
    }
}

    /**
     * Same pattern as the ship name listener, applied to the callsign field.
     */
    private class callsignFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {

                //Stop sending queries while editing
                keep_query = false;

                EditText edit_callsign = (EditText) findViewById(R.id.tcallsign);

                edit_callsign.setText("");


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_callsign, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }
    }



    /**
     * Same pattern, applied to dimension D.
     */
    private class dimdFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {

                //Stop sending queries while editing
                keep_query = false;

                EditText edit_dimd = (EditText) findViewById(R.id.editdimd);

                edit_dimd.setText("");


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_dimd, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }
    }

    /**
     * Same pattern, applied to dimension C.
     */
    private class dimcFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {

                //Stop sending queries while editing
                keep_query = false;

                EditText edit_dimc = (EditText) findViewById(R.id.editdimc);

                edit_dimc.setText("");


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_dimc, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }
    }

    /**
     * Same pattern, applied to dimension B.
     */
    private class dimbFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {

                //Stop sending queries while editing
                keep_query = false;

                EditText edit_dimb = (EditText) findViewById(R.id.editdimb);

                edit_dimb.setText("");


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_dimb, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }
    }

    /**
     * Same pattern, applied to dimension A.
     */
    private class dimaFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {

                //Stop sending queries while editing
                keep_query = false;

                EditText edit_dima = (EditText) findViewById(R.id.editdima);

                edit_dima.setText("");


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit_dima, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                (( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE )).toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
            }
        }
    }

    /**
     * Blocks the calling thread for 50 ms. Every caller in this class runs on the UI thread.
     */
    public void sleepsome()
    {
        SystemClock.sleep(50);
    }

    /**
     * Rebuilds the form from preference keys "1" to "8": it sets a new spinner adapter, selects
     * the saved type, shows or hides the MMSI entry, and refills the text fields. onCreate calls
     * it, and so do update_aiepv, update_psmt and update_aivsd after storing a reply.
     */
    public void set_values()
    {
        //Grab preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String shipsname = prefs.getString("1",null);
        String callsign = prefs.getString("2",null);
        String dima = prefs.getString("3",null);
        String dimb = prefs.getString("4",null);
        String dimc = prefs.getString("5",null);
        String dimd = prefs.getString("6",null);
        String aton_mmsi = prefs.getString("7",null);
        String vessel_type = prefs.getString("8",null);

            //Spinner implementation
            String[] vessels = {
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
                    "80 Tanker",
            };


            final Spinner spinner = (Spinner)findViewById(R.id.spinner);

            ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, vessels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            //Set saved value to the spinner
            if(vessel_type != null) {
                // Accepts both plain and zero-padded codes, so "36" and "036" both select "36
                // Sailing". A code that isn't listed, such as "40", makes no setSelection call.
                switch (vessel_type) {
                    case "30":
                    case "030":
                        spinner.setSelection(adapter.getPosition("30 Fishing"));
                        break;
                    case "31":
                    case "031":
                        spinner.setSelection(adapter.getPosition("31 Towing"));
                        break;
                    case "32":
                    case "032":
                        spinner.setSelection(adapter.getPosition("32 Towing/breadth exceeds 25m"));
                        break;
                    case "33":
                    case "033":
                        spinner.setSelection(adapter.getPosition("33 Underwater operations"));
                        break;
                    case "34":
                    case "034":
                        spinner.setSelection(adapter.getPosition("34 Diving operations"));
                        break;
                    case "35":
                    case "035":
                        spinner.setSelection(adapter.getPosition("35 Military operations"));
                        break;
                    case "36":
                    case "036":
                        spinner.setSelection(adapter.getPosition("36 Sailing"));
                        break;
                    case "37":
                    case "037":
                        spinner.setSelection(adapter.getPosition("37 Pleasure craft"));
                        break;
                    case "50":
                    case "050":
                        spinner.setSelection(adapter.getPosition("50 Pilot vessel"));
                        break;
                    case "51":
                    case "051":
                        spinner.setSelection(adapter.getPosition("51 Search and rescue vessels"));
                        break;
                    case "52":
                    case "052":
                        spinner.setSelection(adapter.getPosition("52 Tugs"));
                        break;
                    case "53":
                    case "053":
                        spinner.setSelection(adapter.getPosition("53 Port tenders"));
                        break;
                    case "54":
                    case "054":
                        spinner.setSelection(adapter.getPosition("54 Anti-pollution facilities"));
                        break;
                    case "55":
                    case "055":
                        spinner.setSelection(adapter.getPosition("55 Law enforcement vessels"));
                        break;
                    case "58":
                    case "058":
                        spinner.setSelection(adapter.getPosition("58 Medical transports"));
                        break;
                    case "59":
                    case "059":
                        spinner.setSelection(adapter.getPosition("59 Ships according to RR Res. No. 18"));
                        break;
                    case "60":
                    case "060":
                        spinner.setSelection(adapter.getPosition("60 Passenger ship"));
                        break;
                    case "70":
                    case "070":
                        spinner.setSelection(adapter.getPosition("70 Cargo ship"));
                        break;
                    case "80":
                    case "080":
                        spinner.setSelection(adapter.getPosition("80 Tanker"));
                        break;

                    case "00":
                    case "000":
                        spinner.setSelection(adapter.getPosition("Not specified"));
                        break;
                }
            }
            else
            {
                        // With no stored type, the spinner shows "Not specified", which
                        // apply_settings sends as code 00.
                        spinner.setSelection(adapter.getPosition("Not specified"));
            }


            // A stored MMSI beginning with '0' shows the entry field so the user can type a new
            // one. Any other value, including null, hides the field and shows the stored value in
            // tmmsi.
            if(aton_mmsi != null && aton_mmsi.charAt(0) == '0')
            {
                EditText edit_aton_mmsi = (EditText) findViewById(R.id.editmmsi);
                edit_aton_mmsi.setVisibility(View.VISIBLE);
            }
            else
            {
                EditText edit_aton_mmsi = (EditText) findViewById(R.id.editmmsi);
                edit_aton_mmsi.setVisibility(View.GONE);

                TextView mmsi = (TextView) findViewById(R.id.tmmsi);
                mmsi.setText(aton_mmsi);

            }

            // Every call attaches a new listener instance, which replaces the previous one, and
            // then sets the stored text. A key that is missing passes null to setText.
            EditText edit_dima = (EditText) findViewById(R.id.editdima);
            edit_dima.setOnFocusChangeListener(new dimaFocusChangeListener());
            edit_dima.setText(dima);

            EditText edit_dimb = (EditText) findViewById(R.id.editdimb);
            edit_dimb.setOnFocusChangeListener(new dimbFocusChangeListener());
            edit_dimb.setText(dimb);

            EditText edit_dimc = (EditText) findViewById(R.id.editdimc);
            edit_dimc.setOnFocusChangeListener(new dimcFocusChangeListener());
            edit_dimc.setText(dimc);

            EditText edit_dimd = (EditText) findViewById(R.id.editdimd);
            edit_dimd.setOnFocusChangeListener(new dimdFocusChangeListener());
            edit_dimd.setText(dimd);

            EditText edit_callsign = (EditText) findViewById(R.id.tcallsign);
            edit_callsign.setOnFocusChangeListener(new callsignFocusChangeListener());
            edit_callsign.setText(callsign);

            EditText edit_shipsname = (EditText) findViewById(R.id.tshipsname);
            edit_shipsname.setOnFocusChangeListener(new shipsnameFocusChangeListener());
            edit_shipsname.setText(shipsname);
    }

    /**
     * Builds the screen, fills it from any stored preferences, and wires the spinner, the
     * navigation buttons and the output selector. The query loop and the connection start later,
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Activate
        super.onCreate(savedInstanceState);
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Define which .xml file this activity will use
        setContentView(R.layout.set_up);

        final EditText editmmsi = (EditText) findViewById(R.id.editmmsi);
        editmmsi.setVisibility(View.GONE);

        set_values();

        // Picking a vessel type stops the queries too, as the focus listeners do for the fields.
        spinner = (Spinner) findViewById(R.id.spinner);
        // Returns false so the spinner still handles the touch and opens its list.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keep_query = false;
                return false;
            }
        });

        //Config button handler
        Button config_button = (Button) findViewById(R.id.sconfig_button);

        //Put the handler on a Listener to wait for clicks
        config_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {

                //Disconnect from TCP socket before jumping to a different activity
                if(mTcpClient!=null && mTcpClient.mRun == true)
                {
                    mTcpClient.stopClient();
                    mTcpClient=null;
                }

                //Jump to the config activity
                Intent i = new Intent(setup.this, MyActivity.class);
                // SINGLE_TOP reuses the target activity if it is already at the top of the stack
                // instead of creating another one.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });

        //Power button handler
        Button power_button = (Button) findViewById(R.id.spower_button);

        //Put the handler on a Listener to wait for clicks
        power_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {


                //Disconnect from TCP socket before jumping to a different activity
                if(mTcpClient!=null && mTcpClient.mRun == true)
                {
                    mTcpClient.stopClient();
                    mTcpClient=null;
                }

                //Jump to the activity
                Intent i = new Intent(setup.this, splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });

        //Handler for the Output NMEA selector, no
        final TextView outputnmeano=(TextView)findViewById(R.id.toutputnmeano);

        outputnmeano.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                // Toggles only when switching away from the current choice, so tapping the active
                // label leaves it unchanged. Both labels sleep 50 ms on every tap.
                if(!outputnmea_off) {change_outputnmea_color();}
                sleepsome();
            }
        });

        //Handler for the Output NMEA selector, yes
        final TextView outputnmeayes=(TextView)findViewById(R.id.toutputnmeayes);

        outputnmeayes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                if(outputnmea_off) {change_outputnmea_color();}
                sleepsome();
            }

        });

        // outputnmea_off is still at its initial false here, so this first branch is the one that
        // runs at creation and marks "yes" as active.
        if(!outputnmea_off)
        {
            outputnmeano.setTextColor(getResources().getColor(R.color.light_text_color));
            outputnmeayes.setTextColor(getResources().getColor(R.color.text_color));
        }
        else
        {
            outputnmeano.setTextColor(getResources().getColor(R.color.text_color));
            outputnmeayes.setTextColor(getResources().getColor(R.color.light_text_color));
        }
    }

    /**
     * Splits the last $AIEPV reply on commas. When field 2 is "AI", it stores field 3 under key
     * "7" as the MMSI and redraws the form. The reply must have at least four comma fields.
     */
    public void update_aiepv()
    {
        String[] NMEA = aiepv_message.split("[,]");
        String sentence = NMEA[2];
        String mmsi = NMEA[3];


        if(sentence.equals("AI"))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Removes and puts in separate commits, so key "7" briefly has no value between them.
            prefs.edit().remove("7").commit();
            prefs.edit().putString("7",mmsi).commit();

            mmsi_ok = true;

            set_values();
        }
    }

    /**
     * Handles a $PSMT reply whose field 2 is "get_mmsi". Field 4 is cut at '*' to drop the
     * checksum, so "123456789*4A" stores "123456789" under key "7".
     */
    public void update_psmt()
    {
        String[] NMEA = psmt_message.split("[,]");
        String sentence = NMEA[2];
        String data = NMEA[4];


        if(sentence.equals("get_mmsi"))
        {
            String[] tc = data.split("[*]");

            String mmsi = tc[0];

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            prefs.edit().remove("7").commit();
            prefs.edit().putString("7",mmsi).commit();

            mmsi_ok = true;

            set_values();
        }
    }

    /**
     * Stores callsign, ship name and the four dimensions from a $AISSD reply under keys "2", "1"
     * and "3" to "6". Unlike the other update_ methods, it does not call set_values, so these
     * appear the next time another reply redraws the form.
     */
    public void update_aissd()
    {
            String[] NMEA = aissd_message.split("[,]");
            String callsign = NMEA[1];
            String shipsname = NMEA[2];
            String dima = NMEA[3];
            String dimb = NMEA[4];
            String dimc = NMEA[5];
            String dimd = NMEA[6];


            //Strip the '@' padding
            if(callsign.charAt(0) != '@')
            {
                String[] tc = callsign.split("[@]");
                callsign = tc[0];
            }
            else
                callsign = "";

            if(shipsname.charAt(0) != '@')
            {
                String[] tc = shipsname.split("[@]");
                shipsname = tc[0];
            }
            else
                shipsname = "";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            //Just in case we have values saved
            prefs.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").commit();

            //Save values
            prefs.edit().putString("1",shipsname).putString("2",callsign).putString("3",dima).
                    putString("4",dimb).putString("5",dimc).putString("6",dimd).commit();

            sn_cs_dim_ok = true;
    }

    /**
     * Stores field 1 of a $AIVSD reply under key "8" and redraws the form, where set_values maps
     * it to a spinner entry.
     */
    public void update_aivsd()
    {
        String[] NMEA = aivsd_message.split("[,]");
        String vessel_type = NMEA[1];

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefs.edit().remove("8").commit();
        prefs.edit().putString("8",vessel_type).commit();

        vessel_ok = true;

        set_values();


    }


    /**
     * Reads the queued sentences and sends them in the order "14", "11", "12", "18", "13", "19",
     * skipping any that are null. The whole sequence is sent twice with 50 ms pauses, then the
     * queue is removed so a later call sends nothing stale.
     */
    private void setconfigs()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //TODO: Make this asynchronous
        String resetvessel = prefs.getString("12", null);
        String apply_aissd = prefs.getString("13", null);
        String apply_mmsi = prefs.getString("14", null);
        String aiepv = prefs.getString("11", null);
        String vessel_type = prefs.getString("18", null);
        String outputnmea = prefs.getString("19", null);


        if(apply_mmsi != null)
            send(apply_mmsi);
        sleepsome();
        if(aiepv != null)
            send(aiepv);
        sleepsome();
        if(resetvessel != null)
            send(resetvessel);
        sleepsome();
        if(vessel_type != null)
            send(vessel_type);
        sleepsome();
        if(apply_aissd != null)
            send(apply_aissd);
        sleepsome();
        if(outputnmea != null)
            send(outputnmea);
        sleepsome();

        // The second pass repeats the first one in full, in the same order.
        if(apply_mmsi != null)
            send(apply_mmsi);
        sleepsome();
        if(aiepv != null)
            send(aiepv);
        sleepsome();
        if(resetvessel != null)
            send(resetvessel);
        sleepsome();
        if(vessel_type != null)
            send(vessel_type);
        sleepsome();
        if(apply_aissd != null)
            send(apply_aissd);
        sleepsome();
        if(outputnmea != null)
            send(outputnmea);
        sleepsome();


        // Clears every queue key, including "19", so the next apply_settings starts from an empty
        // queue.
        prefs.edit().remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").commit();

    }

    /**
     * Each of the four query methods sends one fixed sentence with its checksum already appended.
     * The query runnable sends all four every round while keep_query is true.
     */
    private void sn_cs_dim_query()
    {
        send("$U0AIQ,SSD*54");
    }

    private void vessel_query()
    {
        send("$U0AIQ,VSD*51");
    }

    private void mmsi_query()
    {
        send("$PSMT,0,0,0,1,get_mmsi,0*18");
    }

    private void mmsi_query2()
    {
        send("$EIEPV,Q,AI,,106*21");
    }

    /**
     * Created with no arguments while the activity is constructed, so it is bound to the main
     * thread's looper and runs the query loop on the UI thread.
     */
    final Handler query_handler = new Handler();
    /**
     * Sends one round of queries, then re-posts itself every 100 ms whatever the value of
     * keep_query. Only removeCallbacks in onPause stops the loop.
     */
    private Runnable query = new Runnable() {
        @Override
        public void run() {

            if(keep_query == true) {

                sn_cs_dim_query();

                mmsi_query();
                mmsi_query2();

                vessel_query();
            }

            // The re-post is unconditional, so while polling is paused the loop keeps ticking and
            // resumes sending as soon as keep_query turns true.
            query_handler.postDelayed(this, 100);
        }
    };


    //Connect whenever this activity is interacting with the user
    @Override
    public void onResume()
    {
        super.onResume();
        keep_query = true;

        //Close previous connections if they exist
        if (mTcpClient != null) {
            // A client whose mRun is false is neither stopped nor cleared, so the null check below
            // is false and no new connection is started.
            if(mTcpClient.mRun == true) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }

        if (mTcpClient == null) {
            // The client is assigned inside doInBackground, so queries from the first rounds may
            // find mTcpClient still null and be dropped.
            new connectTask().execute("");
        }

        // The first round of queries goes out 50 ms after resuming. Later rounds are scheduled by
        // the runnable itself on query_handler, from which onPause removes it.
        query_handler.postDelayed(query, 50);
    }

    //Disconnect and destroy whenever this activity is moving to background
    @Override
    public void onPause()
    {
        // Stops the loop, clears the stored values and queued commands, and disconnects. It then
        // finishes the activity, so every return to this screen starts with a fresh instance and
        // empty preferences.
        super.onPause();
        //Say goodbye
        keep_query = false;
        // Removing the callback is what ends the self-posting loop. Setting keep_query alone would
        // only silence it.
        query_handler.removeCallbacks(query);

        //Clean up preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears the form keys "1" to "8" and the queue keys "11" to "18" in two commits.
        prefs.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        prefs.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();


        //Disconnect TCP socket, will try to reconnect when resuming activity
        if (mTcpClient != null) {
            if(mTcpClient.mRun == true) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }

        finish();
    }

    //Disconnect and destroy when stopping
    @Override
    public void onStop()
    {
        // Repeats the pause cleanup. After onPause the client is usually already null, so the
        // disconnect below is skipped.
        super.onStop();
        //Say goodbye
        keep_query = false;

        //Clean up preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        prefs.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();

        //Disconnect TCP socket, will try to reconnect when resuming activity
        if (mTcpClient != null) {
            if(mTcpClient.mRun == true) {
                mTcpClient.stopClient();
                mTcpClient = null;
            }
        }

        finish();
    }

    //Disconnect and destroy whenever this activity is destroyed
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        //Say goodbye
        keep_query = false;
        //Clean up preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove("1").remove("2").remove("3").remove("4").remove("5").remove("6").remove("7").remove("8").commit();
        prefs.edit().remove("11").remove("12").remove("13").remove("14").remove("15").remove("16").remove("17").remove("18").commit();

        //Disconnect TCP Socket
        if (mTcpClient != null) {
            // Unlike onPause and onStop, this stops the client whether or not mRun is true.
            mTcpClient.stopClient();
            mTcpClient = null;
        }

        finish();
    }


    //Connect in background
    public class connectTask extends AsyncTask<String,String,TCPClient> {

        private Exception exception;

        @Override
        protected TCPClient doInBackground(String... message) {


            try {
                //Create a TCPClient object
                mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {

                    @Override
                    //here the messageReceived method is implemented
                    public void messageReceived(final String put_msg)
                    {
                        //Must have this to process
                        if(put_msg.length()>7) {

                                // The update_ methods write preferences and views, so they run on
                                // the UI thread. put_msg is final so the Runnable can capture it.
                                setup.this.runOnUiThread(new Runnable() {
                                    public void run() {

                                        String[] NMEA = put_msg.split("[,]");
                                        // Field 0 includes the '$', so "$AISSD,..." gives
                                        // "$AISSD". Sentence types not matched below are ignored.
                                        String sentence = NMEA[0];

                                    //Just keep saving these messages for further processing
                                    if(sentence.equals("$PSMT"))
                                    {
                                        psmt_message = put_msg;

                                        update_psmt();
                                    }
                                    else if(sentence.equals("$AIEPV"))
                                    {
                                        aiepv_message = put_msg;

                                        update_aiepv();
                                    }
                                    else if(sentence.equals("$AISSD"))
                                    {
                                        aissd_message = put_msg;

                                        update_aissd();
                                    }
                                    else if(sentence.equals("$AIVSD"))
                                    {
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
               // run executes on this AsyncTask thread, and each received line is handed to the
               // callback above.
               mTcpClient.run();

                return null;
            } catch (Exception e) {
                // Any failure while creating or running the client ends the task with a null
                // result, and the exception is kept in this field.
                this.exception = e;

                return null;
            }
        }
    }
}
