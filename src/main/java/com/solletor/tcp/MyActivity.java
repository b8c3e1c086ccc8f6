/*
 * Shows a live status screen for a transponder reached over TCP and caches its identity data. A
 * background AsyncTask builds and runs TCPClient, whose callback sorts each incoming sentence by
 * its first comma field. It sets gps_flag from RMC status, counts AIVDM channels, or keeps the
 * latest PSMT, AIEPV, AISSD or AIVSD line and raises its flag. Three main-thread Handler loops
 * started in onResume do the rest: led_update applies raised flags, ack polls the LED state and a
 * reply countdown, and vin_vswr requests voltage and VSWR. Identity replies are stored in default
 * SharedPreferences under keys "1" to "8", which Settings reads, and onPause stops the client,
 * removes all three loops and finishes the activity.
 */
package com.solletor.tcp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarix.aisconfig.R;

public class MyActivity extends Activity {
    private TCPClient mTcpClient;
    /**
     * ch_a and ch_b count received !AIVDM sentences by their channel field; they are only
     * incremented, so update_aivdm shows totals since this instance was created.
     */
    int ch_a=0, ch_b=0, i=3;
    boolean is_ssid=false;
    /**
     * Countdown of ack runs since the last PSMT reply. update_psmt resets it to 4 on any PSMT
     * reply, and ack decrements it and, on finding 0, shows the connection dialog instead of
     * rescheduling itself. The 6 here is replaced by 4 in onResume.
     */
    int is_connected_counter = 6;
    /**
     * The *_flag fields are raised on the client thread and cleared on the main thread by
     * led_update. transmit and silence_pressed come from the latest get_leds reply, the *_ok
     * fields record that an identity reply was stored, and vinvswr picks which request vin_vswr
     * sends next.
     */
    boolean transmit=false, silence_pressed=false, aivdm_flag=false, aissd_flag=false, aivsd_flag=false,
            psmt_flag=false, aiepv_flag=false, gps_flag=false, mmsi_ok=false, sn_cs_dim_ok=false, vessel_ok=false, vinvswr=false;
    String psmt_message = "";
    String aiepv_message="";
    String aissd_message="";
    String aivsd_message="";
    /**
     * Created with the activity on the main thread, so their runnables run on that thread and may
     * touch views.
     */
    final Handler ackhandler = new Handler();
    final Handler vswrhandler = new Handler();
    final Handler ledhandler = new Handler();
    private Switch silence;

    /**
     * Alternates each 1750 ms: one run asks for the supply voltage, the next asks for VSWR only
     * while transmit is true, so voltage is requested every 3.5 s and VSWR at most that often.
     */
    private Runnable vin_vswr = new Runnable(){
        public void run() {
            if (!vinvswr) {
                send("$PSMT,0,0,0,1,vin,0*5A");
                vinvswr=true;
            } else {
                if(transmit) {send("$PSMT,0,0,0,1,vswr,0*2B");}
                vinvswr=false;
            }
            vswrhandler.postDelayed(this, 1750);
        }
    };

    private Runnable ack = new Runnable(){
        public void run() {
            TextView tgps = (TextView) findViewById(R.id.tgps);
            if (gps_flag) {
                tgps.setText("   Good Fix");
            } else {
                tgps.setText("   No Fix");
            }

            // The get_leds reply resets is_connected_counter in update_psmt, so this request
            // doubles as the liveness check.
            send("$PSMT,0,0,0,1,get_leds,0*1C");
            // Asks for what Settings shows until each reply has been stored.
            if (!sn_cs_dim_ok) {sn_cs_dim_query();}
            if (!vessel_ok) {vessel_query();}
            // The MMSI is asked for two ways; either a get_mmsi PSMT reply or an AIEPV reply with
            // talker "AI" stores key "7" and stops both queries.
            if (!mmsi_ok) {mmsi_query(); mmsi_query2();}
            // With ack every 500 ms and the counter reset to 4, the runs seeing 4, 3, 2 and 1
            // decrement it and the fifth finds 0, about 2 s after the last PSMT reply. This branch
            // does not repost, so the loop ends here.
            if (is_connected_counter==0){
                if (!isFinishing())
                {
                    DialogInterface.OnClickListener dialogha = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    finish();
                                    startActivity(getIntent());
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(MyActivity.this, R.style.AlertDialog)
                            .setMessage("Can`t connect to the transponder.\n\nAISConfig uses a TCP connection and must be the only App connected to the transponder.\n\nPlease ensure all other devices are disconnected and no other Apps are running in the background.")
                            .setNegativeButton("Exit", dialogha)
                            .setPositiveButton("Reconnect", dialogha).show();
                }
            }
            else {
                if (is_connected_counter!=0) {is_connected_counter--;}
                ackhandler.postDelayed(this, 500);}
            }
    };

    /**
     * Runs on the main thread every 50 ms and applies the flags set by the client thread. Only the
     * last message of each kind received in an interval is applied. Each flag is cleared before its
     * message is read, so a reply stored meanwhile is applied on the next run.
     */
    private Runnable led_update = new Runnable(){
        public void run() {
            if (aivdm_flag)  {
                aivdm_flag=false;
                update_aivdm();
            }
            if(psmt_flag){
                psmt_flag=false;
                update_psmt();
            }
            if (aiepv_flag) {
                aiepv_flag=false;
                update_aiepv();
            }
            if (aissd_flag) {
                aissd_flag=false;
                update_aissd();
            }
            if (aivsd_flag) {
                aivsd_flag=false;
                update_aivsd();
            }
            ledhandler.postDelayed( this, 50 );
        }
    };

    /**
     * Called from led_update, because ch_a and ch_b change on the client thread.
     */
    public void update_aivdm() {
        TextView cha = (TextView) findViewById(R.id.tchannela);
        TextView chb = (TextView) findViewById(R.id.tchannelb);
        cha.setText("   " + String.valueOf(ch_a));
        chb.setText("   " + String.valueOf(ch_b));
    }

    /**
     * Takes the third comma field as talker and the fourth as MMSI, so the line needs at least
     * four fields. A reply from any other talker is ignored and leaves mmsi_ok false.
     */
    public void update_aiepv() {
        String talker, mmsi;
        String[] fields = aiepv_message.split("[,]");
        talker = fields[2];
        mmsi = fields[3];

        if (talker.equals("AI")) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPrefs.edit().remove("7").putString("7", mmsi).commit();
            mmsi_ok=true;
        }
    }

    /**
     * The third comma field names the reply and the fifth holds its payload; every branch below
     * reads payload characters by position. Any PSMT line, whatever its kind, resets the
     * connection countdown.
     */
    public void update_psmt() {
        String reply, r_message, mmsi;
        TextView power, swr;
        String[] fields = psmt_message.split("[,]");
        reply = fields[2];
        r_message = fields[4];
        is_connected_counter = 4;

        // The first payload character picks the LED image; '1' means a two-digit code read from
        // the second character. Only a first character '4' or the code "12" sets transmit, and 8,
        // 9, 10, 11 and 12 set silence_pressed. For example "12" shows green-blue with both true,
        // "13" falls to red with both false, and an unknown first character shows no LED.
        if (reply.equals("get_leds")) {
            ImageView ledek = (ImageView) findViewById(R.id.ledek);
            if(r_message.charAt(0) == '2'){
                ledek.setImageResource(R.drawable.syellow);
                transmit=false;
                silence_pressed=false;
            } else if(r_message.charAt(0) == '3') {
                ledek.setImageResource(R.drawable.sredyellow);
                transmit=false;
                silence_pressed=false;
            } else if(r_message.charAt(0) == '4') {
                ledek.setImageResource(R.drawable.sgreen);
                transmit=true;
                silence_pressed=false;
            } else if(r_message.charAt(0) == '8') {
                ledek.setImageResource(R.drawable.sblue);
                transmit=false;
                silence_pressed=true;
            } else if(r_message.charAt(0) == '9') {
                ledek.setImageResource(R.drawable.sredblue);
                transmit=false;
                silence_pressed=true;
            } else if(r_message.charAt(0) == '1') {
                if(r_message.charAt(1) == '0'){
                    ledek.setImageResource(R.drawable.syellowblue);
                    transmit=false;
                    silence_pressed=true;
                } else if (r_message.charAt(1) == '1') {
                    ledek.setImageResource(R.drawable.sredyellowblue);
                    transmit=false;
                    silence_pressed=true;
                } else if (r_message.charAt(1) == '2') {
                    ledek.setImageResource(R.drawable.sgreenblue);
                    transmit=true;
                    silence_pressed=true;
                }else {
                    ledek.setImageResource(R.drawable.sred);
                    transmit=false;
                    silence_pressed=false;
                }
            } else {
                ledek.setImageResource(R.drawable.snone);
                silence_pressed=false;
                transmit=false;
            }
            // Keeps the silence button in step with the device after every LED reply, overriding
            // any local change silence() made.
            check_if_silent();

        } else if (reply.equals("vin")) {
            power = (TextView) findViewById(R.id.tvoltage);

            // The first four payload characters are shown as dd.dd: "1240" shows 12.40, while
            // "0980" shows 09.80 and also raises the warning because its first digit is neither 1
            // nor 2.
            if ((r_message.charAt(0) != '1') && (r_message.charAt(0) != '2')) {
                Toast.makeText(getApplicationContext(), "Insufficient Power Supply !!!", Toast.LENGTH_LONG).show();
            }

            power.setText("   " + r_message.charAt(0) + r_message.charAt(1) + "." + r_message.charAt(2) + r_message.charAt(3));
        } else if (reply.equals("vswr")) {
            swr = (TextView) findViewById(R.id.tvswr);

            // Only the first two payload characters are used. A '*' second means a single digit,
            // so "5*" shows 0.5:1; otherwise "15" shows 1.5:1.
            if ((r_message.charAt(1) == '*')) {
                swr.setText("   0." + r_message.charAt(0) + ":1");
            }else {
                swr.setText("   " + r_message.charAt(0) + "." + r_message.charAt(1) + ":1");
            }

        } else if (reply.equals("get_mmsi")) {
            String[] parts = r_message.split("[*]");
            mmsi = parts[0];
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPrefs.edit().remove("7").putString("7", mmsi).commit();
            mmsi_ok=true;
        }

    }

    /**
     * Reads call sign, ship's name and dimensions A to D from fields two to seven and stores them
     * under keys "1" to "6", ship's name first; dimensions are stored as received.
     */
    public void update_aissd(){
        String shipsname, callsign, dim_a, dim_b, dim_c, dim_d;
        String[] parts, fields = aissd_message.split("[,]");
        callsign = fields[1];
        shipsname = fields[2];
        dim_a = fields[3];
        dim_b = fields[4];
        dim_c = fields[5];
        dim_d = fields[6];

        // '@' pads unused characters; an empty field starts with it
        if (callsign.charAt(0)=='@') {
            callsign="";
        } else {parts = callsign.split("[@]"); callsign=parts[0];}
        // split keeps the text before the first '@', so "SEA@@@@" becomes "SEA"; a name with no
        // '@' is kept whole.
        if (shipsname.charAt(0)=='@') {
            shipsname="";
        } else {parts = shipsname.split("[@]"); shipsname=parts[0];}

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.edit().remove("1").remove("2").remove("3").remove("4")
                .remove("5").remove("6").putString("1", shipsname).putString("2", callsign)
                .putString("3", dim_a).putString("4", dim_b).putString("5", dim_c)
                .putString("6", dim_d).commit();

        sn_cs_dim_ok=true;
    }

    /**
     * Stores the second comma field, the vessel type, under key "8".
     */
    public void update_aivsd(){
        String vt;
        String[] fields = aivsd_message.split("[,]");
        vt = fields[1];
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.edit().remove("8").putString("8", vt).commit();
        vessel_ok=true;
    }

    /**
     * Asks for the opposite of the current silence_pressed state: both branches send the same
     * first sentence and differ only in the TRG value. The button image changes at once, and the
     * next get_leds reply confirms or overrides it through check_if_silent.
     */
    public void silence() {
        Button silent_button = (Button) findViewById(R.id.silence_button);
        if(silence_pressed) {
            silent_button.setBackgroundResource(R.drawable.status_silence_off);
            Toast.makeText(getApplicationContext(), "Silent Switch Deactivated!", Toast.LENGTH_SHORT).show();
            send("$PSMT,012,,,(--QuaRk--)*54\r\n$PSMT,TRG,02,00*75");
        } else {
            silent_button.setBackgroundResource(R.drawable.status_silence_on);
            Toast.makeText(getApplicationContext(), "Silent Switch Activated!", Toast.LENGTH_SHORT).show();
            send("$PSMT,012,,,(--QuaRk--)*54\r\n$PSMT,TRG,02,33*75");
        }

    // 19 pauses of 50 ms block the calling thread, the main thread when clicked, for about 950 ms,
    // so led_update and ack run late by that much.
    for (int i = 0; i < 19; i++) {sleepsome();}
    }

    public void check_if_silent() {
        Button silent_button = (Button) findViewById(R.id.silence_button);
        if(silence_pressed) {
            silent_button.setBackgroundResource(R.drawable.status_silence_on);
        } else {
            silent_button.setBackgroundResource(R.drawable.status_silence_off);
        }
    }

    /**
     * Appends CRLF to each sentence and drops it without notice while there is no client, for
     * example before connectTask has assigned mTcpClient.
     */
    public void send (String s){
        if (mTcpClient != null) {
            mTcpClient.sendMessage(s + "\r\n");
        }

    }

    private void sn_cs_dim_query() {
        send("$U0AIQ,SSD*54");}

    private void vessel_query() {
        send("$U0AIQ,VSD*51");}

    private void mmsi_query() {
        send("$PSMT,0,0,0,1,get_mmsi,0*18");}

    private void mmsi_query2() {
        send("$EIEPV,Q,AI,,106*21");
    }

    /**
     * Sends stored sentences read from keys "11" to "14", "18" and "19" in a fixed order, 50 ms
     * apart, skipping any missing key but still pausing.
     */
    private void setconfigs() {

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String mmsi = sharedPrefs.getString("12", null);
        String vessel_t = sharedPrefs.getString("13", null);
        String shipname = sharedPrefs.getString("14", null);
        String callsign = sharedPrefs.getString("11", null);
        String dim_c = sharedPrefs.getString("18", null);
        String dim_d = sharedPrefs.getString("19", null);

        // each stored sentence is sent twice
        if (shipname!=null) {send(shipname);}

        sleepsome();

        if (callsign!=null) {send(callsign);}

        sleepsome();

        if (mmsi!=null) {send(mmsi);}

        sleepsome();

        if (dim_c!=null) {send(dim_c);}

        sleepsome();

        if (vessel_t!=null) {send(vessel_t);}

        sleepsome();

        if (dim_d!=null) {send(dim_d);}

        sleepsome();

        if (shipname!=null) {send(shipname);}

        sleepsome();

        if (callsign!=null) {send(callsign);}

        sleepsome();

        if (mmsi!=null) {send(mmsi);}

        sleepsome();

        if (dim_c!=null) {send(dim_c);}

        sleepsome();

        if (vessel_t!=null) {send(vessel_t);}

        sleepsome();

        if (dim_d!=null) {send(dim_d);}

        sleepsome();

        // Removing the keys means another call sends nothing until they are stored again.
        sharedPrefs.edit().remove("11").remove("12").remove("13").remove("14").remove("18").remove("19").commit();
    }


    public void sleepsome(){
        SystemClock.sleep(50);}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which happens in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(mTcpClient != null){if(mTcpClient.mRun){mTcpClient.stopClient();mTcpClient = null;}}
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layout is inflated on each resume, so the button listeners below are attached again
        // every time.
        setContentView(R.layout.activity_my);

        // Stops a running client before starting another so only one connection is open.
        // mTcpClient stays null until the background task assigns it, and sends before then are
        // dropped.
        if(mTcpClient != null){if(mTcpClient.mRun){mTcpClient.stopClient();mTcpClient = null;}}

        if(mTcpClient == null){
            new connectTask().execute("");
        }

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);}

        // ack first runs after 50 ms, so without a PSMT reply the dialog appears about 2 s after
        // resume.
        is_connected_counter = 4;

        // Every run of each loop goes through its field handler, so onPause can remove them all.
        ledhandler.postDelayed(led_update, 50);
        ackhandler.postDelayed(ack, 50);
        vswrhandler.postDelayed(vin_vswr, 1750);

        Button silent_button = (Button) findViewById(R.id.silence_button);
        silent_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                silence();
            }
        });

        Button setup_button = (Button) findViewById(R.id.setup_button);
        setup_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 4000 keeps ack from reaching zero while leaving: about 4000 half-second runs,
                // over half an hour.
                is_connected_counter = 4000;

                if (mTcpClient != null) {
                    if (mTcpClient.mRun) {
                        mTcpClient.stopClient();
                        mTcpClient = null;
                    }
                }
                Intent new_class = new Intent(MyActivity.this, setup.class);
                new_class.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(new_class);
            }
        });

        Button power_button = (Button) findViewById(R.id.power_button);
        power_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_connected_counter = 4000;

                if (mTcpClient != null) {
                    mTcpClient.stopClient();
                    mTcpClient = null;
                }
                Intent new_class = new Intent(MyActivity.this, splash.class);
                new_class.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(new_class);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        if(mTcpClient != null){if(mTcpClient.mRun){mTcpClient.stopClient();mTcpClient = null;}}
        ledhandler.removeCallbacks(led_update);
        ackhandler.removeCallbacks(ack);
        vswrhandler.removeCallbacks(vin_vswr);
        // finish means each return to this screen builds a new instance, with counts, flags and
        // *_ok values reset, so the identity queries repeat.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mTcpClient != null){if(mTcpClient.mRun){mTcpClient.stopClient();mTcpClient = null;}}
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mTcpClient != null){mTcpClient.stopClient(); mTcpClient = null;}
        finish();
    }

    /**
     * doInBackground runs on a worker thread, so the callback writes shared fields off the main
     * thread and led_update carries them to views. It always returns null, and a thrown exception
     * is caught and kept in exception.
     */
    public class connectTask extends AsyncTask<String,String,TCPClient> {
        private Exception exception;

    @Override
    protected TCPClient doInBackground(String... message) {
        try
        {
            mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                @Override
                public void messageReceived(String l_message) {
                    // Sorts by the first comma field. For RMC from any of the four talkers, status
                    // "A" in the third field means a valid fix, so "$GPRMC,123519,A,..." sets
                    // gps_flag and "V" clears it.
                    String[] fields = l_message.split("[,]");
                    String msgType = fields[0];

                    if (msgType.equals("$GPRMC")) {
                        if (fields[2].equals("A")) {
                            gps_flag = true;
                        } else {
                            gps_flag = false;
                        }
                    } else if (msgType.equals("$GNRMC")) {
                        if (fields[2].equals("A")) {
                            gps_flag = true;
                        } else {
                            gps_flag = false;
                        }
                    } else if (msgType.equals("$GARMC")) {
                        if (fields[2].equals("A")) {
                            gps_flag = true;
                        } else {
                            gps_flag = false;
                        }
                    } else if (msgType.equals("$GLRMC")) {
                        if (fields[2].equals("A")) {
                            gps_flag = true;
                        } else {
                            gps_flag = false;
                        }
                    } else if (msgType.equals("!AIVDM")) {
                        // The fifth field is the radio channel; "A" counts for channel A and
                        // anything else, even an empty field, for channel B.
                        if (fields[4].equals("A")) {
                            ch_a++;
                        } else {
                            ch_b++;
                        }
                        aivdm_flag=true;
                    } else if (msgType.equals("$PSMT")) {
                        psmt_message = l_message;
                        psmt_flag = true;
                    }else if (msgType.equals("$AIEPV")) {
                        aiepv_message = l_message;
                        aiepv_flag=true;
                    }else if (msgType.equals("$AISSD")) {
                        aissd_message = l_message;
                        aissd_flag=true;
                    }else if (msgType.equals("$AIVSD")) {
                        aivsd_message = l_message;
                        aivsd_flag=true;
                    }
                }
            });
        // A screen that closed before the client existed could not stop it in onPause.
        if (isFinishing()) {mTcpClient.stopClient();}
        mTcpClient.run();
        }
            catch (Exception e)
        {
            exception=e;
        }
            return null;
        }
    }

}
