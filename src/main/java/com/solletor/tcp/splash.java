/*
 * Shows a start screen with buttons to two other screens, a toggle for live data and a list of the
 * twelve latest received lines. Each time the screen resumes without a client, connectTask builds
 * a TCPClient on a background thread and runs it. While the toggle is on, incoming lines starting
 * with '!' or '$' are pushed onto the top of data_list on the UI thread. When run returns or
 * throws, a dialog offers to reconnect or exit. Pausing, stopping or destroying the screen stops
 * the client and finishes the screen.
 */
package com.solletor.tcp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obrarix.aisconfig.R;

public class splash extends Activity {

	private Switch data_switch;
	ListView simpleList;
    ArrayAdapter<String> arrayAdapter;

	/**
	 * Starts true, so lines are listed until the data button is first pressed; messageReceived
	 * reads it on the client's thread.
	 */
	boolean data_switch_pressed = true;
	private TCPClient mTcpClient;
	/**
	 * Twelve slots with index 0 the newest; the blank strings give the list rows to show before
	 * data arrives.
	 */
	String[] data_list =  {" "," "," "," "," "," "," "," "," "," "," "," "};

	/**
	 * Each press flips the flag and the button image: the first press turns listing off, the
	 * second turns it back on.
	 */
	public void data(){
		Button button = (Button)findViewById(R.id.data_button);
		if(data_switch_pressed) {
			data_switch_pressed = false;
			button.setBackgroundResource(R.drawable.splash_data_off);
		} else {
			data_switch_pressed = true;
			button.setBackgroundResource(R.drawable.splash_data_on);
		}
	}

	public void disconnect() {
		// No dialog is built once the screen is finishing, as it is after onPause calls finish.
		if(!this.isFinishing()){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Finishing and then restarting the same intent gives a fresh
								// screen whose onResume opens a new connection.
								finish();
								startActivity(getIntent());
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
				builder.setMessage("Can`t connect to the transponder.\n\nAISConfig uses a TCP connection and must be the only App connected to the transponder.\n\nPlease ensure all other devices are disconnected and no other Apps are running in the background.").setNegativeButton("Exit", dialogClickListener)
												  .setPositiveButton("Reconnect", dialogClickListener).show();
			}

	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_splash);

		simpleList = (ListView)findViewById(R.id.simpleListView);
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.data_text, data_list);
		simpleList.setAdapter(arrayAdapter);

		Button button = (Button)findViewById(R.id.spconfig_button);
		button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(splash.this, MyActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		button = (Button)findViewById(R.id.spsetup_button);
		button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(splash.this, setup.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		button = (Button)findViewById(R.id.data_button);
		button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				data();
			}
		});

		String ver = "";
		try {
			// If the package is not found, ver stays empty and the label reads "version: ".
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView vername = (TextView) findViewById(R.id.ver_name);
		ver = "version: " + ver;
		vername.setText(ver);
	}

	@Override
	 public void onResume() {
	        super.onResume();

	        // Only a null client leads to a new connectTask; a client that exists but is not
	        // running is left as it is.
	        if (mTcpClient != null){
	            if (mTcpClient.mRun){
					mTcpClient.stopClient();
					mTcpClient = null;
				}
			}
			if (mTcpClient == null) {
				new connectTask().execute("");
			}
	    }

	@Override
	public void onPause() {
		super.onPause();
		if (mTcpClient != null){
			mTcpClient.stopClient();
		}
		mTcpClient= null;
		// Leaving for another screen therefore closes this one instead of keeping it in the back
		// stack.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mTcpClient != null){
			if (mTcpClient.mRun){
				mTcpClient.stopClient();
				mTcpClient = null;
			}
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTcpClient != null){
			mTcpClient.stopClient();
		}
		mTcpClient= null;
		finish();
	}

	public class connectTask extends AsyncTask<String,String,TCPClient> {

	    private Exception exception;
	    @Override
	    protected TCPClient doInBackground(String... message) {
	    	try {
				// The field is set from the worker thread, so the lifecycle methods can stop this
				// client.
				mTcpClient = new TCPClient(new TCPClient.OnMessageReceived(){
					@Override
					public void messageReceived(final String put_msg){
						if (data_switch_pressed){
							if (put_msg.length() > 7) {
								// Only lines starting with '!' or '$' are listed. The length
								// check before it drops lines of 7 characters or fewer and keeps
								// charAt(0) from failing on an empty line.
								if ((put_msg.charAt(0) == '!') || (put_msg.charAt(0) == '$')) {
									runOnUiThread(new Runnable() {
										public void run() {
											// Copying from index 10 down to 0 moves each entry one
											// slot later and drops the old last entry; for
											// example, a line at 0 moves to 1 before the new line
											// fills 0.
											for (int i = 10; i >= 0 ; i--) {
												data_list[i + 1] = data_list[i];
											}
											data_list[0] = put_msg;
											arrayAdapter.notifyDataSetChanged();
										}
									});
								}
							}
						}
					}
				});
				// A screen that closed before the client existed could not stop it in onPause.
				if (isFinishing()) {mTcpClient.stopClient();}
				// onPostExecute runs only after this call returns or throws.
				mTcpClient.run();
			} catch (Exception e) {
				// A failure ends the task the same way as a normal return, so the dialog is still
				// shown.
				exception = e;
			}
			return null;
	    }

	    @Override
	    protected void onPostExecute(TCPClient result) {
	    	// The link has ended: refused, dropped by the unit, or stopped when leaving.
	    	disconnect();
	    }
	}
}
