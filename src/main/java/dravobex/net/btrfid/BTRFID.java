/*
 * Runs a full-screen reader screen that switches Bluetooth discovery on and off in a loop. It
 * gathers the addresses of devices found in each window and treats them, together with NFC tag IDs
 * broadcast to it, as tags in a fixed table. After each window it sends the IDs to an HTTPS server
 * as one pipe-separated request, and the comma-separated reply names tags, renames readers or
 * confirms a proximity-sensor gesture. A table scan then marks each named tag Detected, Out or In
 * again, reports every change to the server and redraws two on-screen lists. The fields RFIDlist,
 * nfcTagNote, patternCode and currenLocation are shared state that the request string is built
 * from, so callers set them just before asking the server.
 */
package dravobex.net.btrfid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Also listens to shared preference changes, so the reader ID, server host and pattern setting can
 * change while the screen is running.
 */
public class BTRFID extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{

	HttpsClient httpsClient;
	ConnectionManager connectionManager;
	/**
	 * Set true when the last server reply was empty, contained "failed" or "Error", or threw while
	 * being handled; a good reply sets it back to false.
	 */
	public static boolean DISCONNECTED = false;
	static TextView lblTitle;
	TextView lblFoundTags;
	TextView lblRecordedTags;
	MediaPlayer mp;
	private String ServerIP;
	private String ReaderID = "";
	private String ReaderID_def = "1";
	private String ServerIP_def = "rfidserver.example";
	private String RFIDlist ="";
	private String NFCIDlist ="";
	private String nfcTagNote ="";
	private static final int REQUEST_ENABLE_BT = 3;
	private long mLastShakeTime;
	Context androidCtx = null;
	View mylayout;
	static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Holds the Bluetooth addresses that mReceiver collects during one discovery window;
	 * btDiscoveryDisabler drains and clears it when the window closes.
	 */
	public static Vector<String> mArrayAdapter =  new Vector<String>(); 
	HttpClient httpClient = new DefaultHttpClient(); 
	boolean bStarted = false;
	/**
	 * Starts at creation time, so sendAlert cannot fire within the first 10 seconds.
	 */
	long lastTimeAlertSent = System.currentTimeMillis();
	/**
	 * A new discovery starts 500 ms after the previous one is cancelled, and each discovery runs
	 * for 5000 ms, so one full cycle takes about 5.5 seconds.
	 */
	private long DiscoveryEnabledAfter = 500;
	private long DiscoveryDisabledAfter = 5000;
	int maxNumberOfRFID = 200;
	int numberRFIDparams = 6;	
	static String[][] tagArray;
	/**
	 * Reader IDs index this array directly, so an ID that is not a number from 0 to 199 throws
	 * wherever the title is set from it.
	 */
	String [] readerNames = new String[maxNumberOfRFID];
	String listUnitsRecorded = "";
	/**
	 * Holds the system screen timeout read in onCreate, which is written back on exit; the 180000
	 * value is used only if that read fails.
	 */
	private long defScreenTimeOut = 180000;
	private long tStart = 0;
	private long tStop = 0;
	/**
	 * Milliseconds after the last uncover event before the gesture buffer is cleared by
	 * checkProximityUpdatesTimeout.
	 */
	private int PROXIMITYMOVETHRESOLD = 1200;
	/**
	 * Stays -1 until ProximityPattern returns a code of 0 or more, and it is sent in every server
	 * request.
	 */
	private int patternCode = -1;
	private boolean usePattern = false;
	private String smsRecipients = "";
	private final float SHAKE_THRESHOLD = 1.25f; 
	private final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 100; 
	private double latitude = 0; 
	private double longitude = 0;
	LocationManager lm; 
	String currenLocation = "";
	Handler scheduleHandler;
	Handler btDiscoveryHandler;
	AlertDialog alertDialog;
	Vibrator vibrator;
	PlsManager plsManager;
	ProximityPattern proximityPattern;
	BroadcastReceiver mIntentReceiver;

	@Override
	public void onAttachedToWindow(){
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the search key is reported as handled, so it does nothing; all other
		// keys get the default handling.
		return (keyCode == KeyEvent.KEYCODE_SEARCH && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS ) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {  
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BTRFID.this);
		alertDialogBuilder.setTitle("Exit RFID Tag Reader?");
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("Yes", 
				new DialogInterface.OnClickListener() { 

			@Override 
			public void onClick(DialogInterface dialog, int id){ 
				// Stops the discovery loop before turning Bluetooth off and putting back the saved
				// screen timeout, then ends the whole process.
				stop_timers();
				BTRFID.mBluetoothAdapter.disable(); 
				Settings.System.putLong(BTRFID.this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defScreenTimeOut);
				System.exit(0);  
			}  
		})  

		.setNegativeButton("No", 
				new DialogInterface.OnClickListener(){  
			@Override  
			public void onClick(DialogInterface dialog, int id) {  
				dialog.cancel();
			}
		});  
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


	/**
	 * Proximity readings drive gesture input. Covering the sensor stamps tStart, and uncovering
	 * stamps tStop and passes the covered time to ProximityPattern if it is under 60 s. For
	 * example, covered at 1000 ms and uncovered at 1400 ms passes 400, and a code of 0 or more
	 * sends a PATTERNCODE request.
	 */
	private final SensorEventListener ProximitySensorListener
	= new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy){}

		public void onSensorChanged(SensorEvent event){
			if(usePattern){
				if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
					float proximity_lv = event.values[0];
					// A reading at or below 1 counts as covered, and anything above it counts as
					// uncovered.
					if(proximity_lv <= 1.00f){
						tStart = System.currentTimeMillis();		
					}else {
						tStop = System.currentTimeMillis();	
						if((tStop - tStart) <  60000){
							patternCode = proximityPattern.updatePattern(tStop - tStart);
							if(patternCode >= 0){
								updateServer("PATTERNCODE");	
							}
						}
					}
				}
			}			

			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {   
				// check for shaking
				long curTime = System.currentTimeMillis();
				// Counts at most one shake per 100 ms window.
				if( (curTime - mLastShakeTime)  > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {

					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					// This is the length of the acceleration vector minus standard gravity, so a
					// phone at rest reads near 0, and (0, 0, 11.1) gives about 1.29, which is
					// above the 1.25 threshold.
					double acceleration = Math.sqrt(Math.pow(x, 2) +
							Math.pow(y, 2) +
							Math.pow(z, 2)) 
							- SensorManager.GRAVITY_EARTH;

					if (acceleration > SHAKE_THRESHOLD) {
						mLastShakeTime = curTime;
					}
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		// The full-screen flag and the no-title feature must be set before setContentView, or
		// requestWindowFeature throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		try { 
			// Reads the current timeout (300 if the setting is missing) so it can be restored on
			// exit. If writing system settings is not allowed, the exception is only printed and
			// the timeout stays unchanged.
			defScreenTimeOut = Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 300); 
			Settings.System.putLong(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 6000 * 60000); // 6000 min (100 hr) 
		} catch (Exception e) { 
			e.printStackTrace(); 
		}

		setContentView(R.layout.main);
		androidCtx = this;

		btDiscoveryHandler = new Handler(); 
		
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    // Registered before the first discovery starts, so no ACTION_FOUND broadcast from the
	    // first window is missed.
	    this.registerReceiver(mReceiver, filter);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts switched off; btDiscoveryEnabler turns it back on 500 ms after
		// start_timers runs.
		mBluetoothAdapter.disable();
		mBluetoothAdapter.isEnabled();
		mylayout = findViewById(R.id.my_layout);         


		ReaderID = Prefs.getREADERID(getApplicationContext());
		// An empty preference falls back to reader 1, and an empty server host falls back to the
		// built-in default below.
		if(ReaderID.equals("")){ReaderID = ReaderID_def;};

		ServerIP = Prefs.getSERVERIP(getApplicationContext());
		if(ServerIP.equals("")){ServerIP = ServerIP_def;};

		usePattern = Prefs.getPATTERN(getApplicationContext());

		// Every reader slot gets the default title until the server's INIT reply supplies real
		// names.
		for (int r=0; r<maxNumberOfRFID; r++) {
			readerNames[r] = "RFID Tag Reader";
		}
		lblTitle = (TextView)findViewById(R.id.hello); 
		lblTitle.setTextSize(40);

		lblTitle.setTextColor(Color.rgb(30,144,255));
		lblTitle.setText(readerNames[Integer.valueOf(ReaderID)]);

		playSoundFile(2);

		lblFoundTags = (TextView)findViewById(R.id.unit_found); 
		lblFoundTags.setTextSize(18);
		lblFoundTags.setTextColor(Color.GREEN);
		lblFoundTags.setMovementMethod(new ScrollingMovementMethod());

		lblRecordedTags = (TextView)findViewById(R.id.unit_recorded); 
		lblRecordedTags.setTextSize(18);
		lblRecordedTags.setTextColor(Color.YELLOW);
		lblRecordedTags.setMovementMethod(new ScrollingMovementMethod());

		// Create tagArray for maxNumberOfRFID
		// 1				2				3					4						5
		//[RFID tag]   [Unit name]   [Last Time Detected]   [In-Out Status]		[Checkout time]
		tagArray = new String[maxNumberOfRFID][numberRFIDparams];		
		// Filling every cell with "" lets later equals calls run without null checks, and an empty
		// tag column marks a row as free.
		for (int i = 0; i < maxNumberOfRFID; i++) {
			for (int j = 0; j < numberRFIDparams; j++) {
					tagArray[i][j] = "";
			}
		}
	
		// Handles NFC broadcasts. A note is shown in a dialog and kept in nfcTagNote before the
		// tag is processed, so the RFIDLIST request sent for that tag carries the note as well.
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(MimeType.NFC_DEMO)){
					Bundle extra=intent.getExtras() != null ? intent.getExtras() : new Bundle();
					nfcTagNote=extra.getString("nfcTagNote", "");
					if(!nfcTagNote.equals("")){
						onNoteReceived(nfcTagNote);    						
					}
					String nfcTag=extra.getString("nfcTag", "");
					if(!nfcTag.equals("")){
						processNFCtag(nfcTag);    						
					}
				}
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter(MimeType.NFC_DEMO);
		this.registerReceiver(mIntentReceiver, intentToReceiveFilter);
		
    	// This lets onSharedPreferenceChanged run on any preference edit; onDestroy removes the
    	// listener again.
    	PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		SensorManager mySensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// ignoring accelerometer sensor
		proximityPattern = new ProximityPattern();
		Sensor Proximity=mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Only the proximity sensor is registered, and devices without one never produce gesture
		// codes.
		if(Proximity!=null) mySensorManager.registerListener(ProximitySensorListener,Proximity,SensorManager.SENSOR_DELAY_NORMAL);
		scheduleHandler = new Handler(); 
		// Runs checkProximityUpdatesTimeout right away and then every 300 ms until onDestroy
		// removes all callbacks.
		scheduleHandler.postDelayed(new Runnable(){ 
			public void run(){ 
				checkProximityUpdatesTimeout();
				scheduleHandler.postDelayed(this, 300);
			} 
		}, 0); 
		vibrator = (Vibrator) androidCtx.getSystemService(Context.VIBRATOR_SERVICE);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// When GPS is off, a dialog asks for location; touching outside it does not close it, and
		// OK opens the location settings screen.
		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please enable Location services");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			//create the dialog and show it
			Dialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
		plsManager = new PlsManager();
		// Started last because the discovery runnables use plsManager, lm and the table, which
		// must exist first.
		start_timers();
	} 

	@Override
	protected void onDestroy() {
		// Undoes each registration made in onCreate, stopping the discovery loop and the 300 ms
		// pattern timer first.
		stop_timers();
		scheduleHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mReceiver);
		unregisterReceiver(mIntentReceiver);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(ProximitySensorListener);
		plsManager.StopLocation(lm);
		super.onDestroy();
	}
		
	
	/**
	 * Clears the gesture buffer once more than 1200 ms has passed since the last uncover. Moving
	 * tStop to now means the next clear can come at least 1200 ms later.
	 */
	public void checkProximityUpdatesTimeout(){
		if((System.currentTimeMillis() - tStop) > PROXIMITYMOVETHRESOLD){
			proximityPattern.clearBuffer();
			tStop = System.currentTimeMillis();		
		} 
	}

    public void start_timers(){
		btDiscoveryHandler.postDelayed(btDiscoveryEnabler, DiscoveryEnabledAfter);
    }
	
    /**
     * Each runnable posts the other, so both must be removed to end the loop.
     */
    public void stop_timers(){
		btDiscoveryHandler.removeCallbacks(btDiscoveryEnabler);
		btDiscoveryHandler.removeCallbacks(btDiscoveryDisabler);
    }
	
    /**
     * Turns Bluetooth on if it is off, starts a discovery window and schedules btDiscoveryDisabler
     * to close it 5000 ms later.
     */
    public Runnable btDiscoveryEnabler = new Runnable(){
		@Override     
		public void run() {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();  
            }
			mBluetoothAdapter.startDiscovery();
			btDiscoveryHandler.postDelayed(btDiscoveryDisabler, DiscoveryDisabledAfter);
        }
    };

    
    /**
     * Closes a discovery window. It first records the location and posts the next enabler, then
     * processes the addresses only if Bluetooth is on. The first time this happens it sends INIT
     * to get reader names.
     */
    public Runnable btDiscoveryDisabler = new Runnable(){
		@Override     
		public void run() {
			currenLocation = plsManager.GetLocation(lm);
        	mBluetoothAdapter.cancelDiscovery();
			btDiscoveryHandler.postDelayed(btDiscoveryEnabler, DiscoveryEnabledAfter);
			if (mBluetoothAdapter.isEnabled()) {
                if(bStarted == false){
                	updateServer("INIT");
                    bStarted = true;	                	
                }

                String strMACs = "";
        		Iterator<String> iterator = mArrayAdapter.iterator();
                while(iterator.hasNext()){
                	// Addresses are normalised by removing colons and uppercasing, so
                	// "00:11:22:aa:bb:cc" becomes "001122AABBCC".
                	String btMAC = iterator.next().replace(":","").toUpperCase();
    				updateTagArray(btMAC,"rfid");
                	strMACs= strMACs+btMAC+"~";
                }
                // Each address is followed by "~", and the last NFC tag (NFCIDlist) is appended;
                // it keeps riding along each round until a server reply naming tags clears it.
                RFIDlist = strMACs+NFCIDlist;
                if(!RFIDlist.equals("")){updateServer("RFIDLIST");}
                checkStatus();
                // The list is cleared after the table is updated, so each round reports only the
                // devices found in that window.
                mArrayAdapter.clear(); 
            }
		}  
	};    

           
    // Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	  // Adds the address of every device found. The same device can be added more than once per
	  // window; the table only refreshes its time for repeats.
	  public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      // When discovery finds a device
	      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	          // Get the BluetoothDevice object from the Intent
	          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	          mArrayAdapter.add(device.getAddress());  
	      }
	  }
	};

    	    
	private void updateServer(String requestType){
		// The request reads the shared fields at call time, in this order: type, a fixed 1, reader
		// ID, tag list, note, pattern code and location. Any earlier value left in RFIDlist or
		// nfcTagNote is sent again.
		String serverRequest = "BTRFID|"+requestType+"|1|"+ReaderID+"|"+RFIDlist+"|"+nfcTagNote+"|"+patternCode+"|"+currenLocation;
		final String url = "https://"+ServerIP+"/"+"BTRFID"+"/Request.asp?reqType="+"rfidTagRequest"+"&reqParam="+URLEncoder.encode(serverRequest);
		// the server is asked on a background thread, one request at a time, and its answer is handled on the main thread
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Each task replaces the shared connectionManager field. A failed request returns
				// "", which the result handler treats as disconnected.
				connectionManager = new ConnectionManager(url);
				try {
					return connectionManager.sendRequest();
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}

			@Override
			protected void onPostExecute(String infoBack) {
				try {
					// A reply counts as good only if it is non-empty and contains neither "failed"
					// nor "Error"; the title colour shows the result (green or red).
					if(!infoBack.equals("") && infoBack.indexOf("failed")==-1 && infoBack.indexOf("Error")==-1){
						DISCONNECTED = false;
						lblTitle.setTextColor(Color.GREEN);
						lblTitle.setText(readerNames[Integer.valueOf(ReaderID)]);
						// checkStatus after dispatch can send further requests for tags that just
						// got names.
						dispatchCommand(infoBack);
						checkStatus();
					} else {
						DISCONNECTED = true;
						lblTitle.setTextColor(Color.RED);
						lblTitle.setText(readerNames[Integer.valueOf(ReaderID)]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					DISCONNECTED = true;
					lblTitle.setTextColor(Color.RED);
					lblTitle.setText(readerNames[Integer.valueOf(ReaderID)]);
				}
			}
		}.execute();
	}

	/**
	 * Splits the reply on commas. RFIDLIST and INIT replies use field 1 as the reader ID, field 2
	 * as the name and field 4 as the tag list. PATTERNCODE replies use field 2 as the reader name,
	 * field 5 as the pattern text and field 6 as SMS recipients. A reply with too few fields
	 * throws, and onPostExecute then shows the title in red.
	 */
	private void dispatchCommand(String response) throws UnsupportedEncodingException{
		String[] resp = response.split("\\,");

		if(response.startsWith("RFIDLIST") || response.startsWith("INIT")){
			String tagReaderId=resp[1];
			String tagReaderName=resp[2];
			if(readerNames[Integer.valueOf(tagReaderId)] != tagReaderName){readerNames[Integer.valueOf(tagReaderId)] = tagReaderName;
				// For INIT, field 2 is the whole reader list rather than one name, so the title is
				// set from the parsed list below instead.
				if(!response.startsWith("INIT")){
					lblTitle.setText(tagReaderName);
				}
			}
			// An empty tag list, "_" or a lone newline means the server named no tags.
			if(!(resp[4].equals("") || resp[4].equals("_")|| resp[4].equals("\n"))){
				playSoundFile(1);
				updateTagArray(resp[4], "server");
				// Clearing NFCIDlist stops the last NFC tag from being re-sent in later discovery
				// rounds.
				NFCIDlist = "";
			}
			if(response.startsWith("INIT")){
				updateReaderNames(tagReaderName);
				lblTitle.setText(readerNames[Integer.valueOf(tagReaderId)]);
			}
		} else if(response.startsWith("PATTERNCODE")){
			String confirmedPattern=resp[5];	        	
			String readerName=resp[2];
			smsRecipients = resp[6].trim();
			displayMessage(confirmedPattern);		
			// Any text not containing "unknown pattern" counts as confirmed. The phone then
			// vibrates, a map link is added when the location came from the gps or network
			// provider, and an SMS goes out if recipients were given.
			if(!confirmedPattern.toLowerCase().contains("unknown pattern")){
				vibrator.vibrate(200);
				if(currenLocation.contains("gps") || currenLocation.contains("network")){
					// The location string is split on "|", and its first two fields are used as
					// latitude and longitude.
					String pli[] = currenLocation.split("\\|");
					String lat = pli[0];
					String lon = pli[1];
					readerName = URLEncoder.encode(readerName, "UTF-8");
					confirmedPattern = confirmedPattern+"  https://rfidserver.example/sa1/observernotepad/gmapviewer.htm?"+"lat="+lat+"&lon="+lon+"&name="+readerName;
				}
				if(!smsRecipients.equals("")){sendSMSMessage(smsRecipients, confirmedPattern);};
			}
		}
	}

	/**
	 * Each "|" entry is split on ":", and only fields 0 (ID) and 2 (name) are used. For example,
	 * "1:x:Gate|2:y:Dock" sets names for slots 1 and 2 and saves entries "Gate,Dock" with values
	 * "1,2" to the reader list preference.
	 */
	private void updateReaderNames(String readerslist){
		String entries = "";
		String entryvalues = "";
		String d = "";
		String readers[] = readerslist.split("\\|");
		for (int i = 0; i < readers.length; i++){
			String[] params = readers[i].split("\\:");
			String r_ID = params[0];
			String r_Full_Name = params[2];
			readerNames[Integer.valueOf(r_ID)] = r_Full_Name;
			entries = entries+d+r_Full_Name;
			entryvalues = entryvalues+d+r_ID;
			d = ",";     	
		}    	
		Prefs pref = new Prefs();
		pref.SetListPrefs(entries, entryvalues);
	}

	/**
	 * For "rfid" and "nfc" modes, the method scans all 200 rows and notes the first free row. A
	 * known tag only gets its last-seen time refreshed, and a new tag takes the first free row.
	 * When the table is full a new tag is dropped with no notice.
	 */
	private void updateTagArray(String mac, String mode){
		long currTimeMills = System.currentTimeMillis();
		int indexFirstEmpty = -1;
		boolean tagFound = false;
		if(mode.equals("rfid") || mode.equals("nfc")){
			for (int i = 0; i < maxNumberOfRFID; i++) {
				if(tagArray[i][0]=="" && indexFirstEmpty==-1)indexFirstEmpty = i;
				if(tagArray[i][0].equals(mac)){
					tagFound = true;
					tagArray[i][2]=Long.toString(currTimeMills);
					break;
				}
			} 
			if(tagFound==false && indexFirstEmpty!=-1){
				tagArray[indexFirstEmpty][0]=mac;
				tagArray[indexFirstEmpty][2]=Long.toString(currTimeMills);;
			}
		} else if (mode.equals("server")){
			// In server mode the text is a ";" list of "tag_name" or "tag_name_note" items, and
			// only rows already in the table get the name and note. For example,
			// "001122AABBCC_Forklift 3" names that row, and an item without "_" throws.
			String[] arr = mac.split(";");
			for (int i = 0; i < arr.length; i++) {
				String[] parts = arr[i].split("_");
				String rfid = parts[0]; 
				String nm = parts[1]; 
				String nfcnote = ""; 
				if( parts.length > 2 ){
					nfcnote = new StringBuilder(parts[2]).toString();
					if(nfcnote!="" && !nfcnote.equals("\n")){
						storeNfcNote(nfcnote);
					}
				}
				for (int j = 0; j < maxNumberOfRFID; j++) {
					if(tagArray[j][0].equals(rfid)){
						tagArray[j][1]=nm;
						tagArray[j][5] = nfcnote;
						break;
					}
				}
			}
		}
	}	

	/**
	 * Checks only rows that have both a tag and a name. The status is read once before the checks,
	 * so a new row last seen over 30 s ago is first marked Detected and then Out in the same pass,
	 * sending two requests. RFIDlist is set to the one tag before each request.
	 */
	private void checkStatus(){	
		long currTimeMills = System.currentTimeMillis();  
		String rfidTag;
		String nm;
		String lastUpdate;
		String unitStatus;
        String listUnitsFound = "";
        String dateIn;
        SimpleDateFormat formatDT = new SimpleDateFormat("HH:mm:ss");

		for (int i = 0; i < maxNumberOfRFID; i++) {
			rfidTag = tagArray[i][0]; 
			nm = tagArray[i][1]; 
			lastUpdate = tagArray[i][2]; 
			unitStatus = tagArray[i][3];
			if(rfidTag != "" && nm != ""){
				long millsDifference = currTimeMills - Long.valueOf(lastUpdate);
				String timeDiff = timeDiffToString(millsDifference);
				if(unitStatus==""){
					// mark as detected and notify the server
					RFIDlist = rfidTag;
					tagArray[i][3] = "Detected";
					updateServer("RFIDDETECTED");
					nfcTagNote = "";
				} 
				if(millsDifference > 30000 && (unitStatus=="" || unitStatus=="In" || unitStatus=="Detected")){
					// mark as lost and notify the server
					RFIDlist = rfidTag;
					tagArray[i][3] = "Out";
					updateServer("TAGLOST");
					nfcTagNote = "";
				}
				if(millsDifference <= 30000 && unitStatus=="Out"){
					// mark as reacquired and notify the server
					RFIDlist = rfidTag;
					tagArray[i][3] = "In";
					tagArray[i][4] = "";
					updateServer("TAGREACQUIRED");
					nfcTagNote = "";
				}
				// An Out row gets its checkout time stamped once and is added to the top of the
				// recorded list. A tag that comes back In and goes Out again gets a new entry.
				if(tagArray[i][3].equals("Out")){
					if(tagArray[i][4].equals("")){  //update time in- out
				    	Date date = new Date();
						dateIn = formatDT.format(date);
						tagArray[i][4] = dateIn; 
						listUnitsRecorded ="  "+tagArray[i][4]+" "+nm+"\n"+listUnitsRecorded;
					}
				} else {
					// Rows unseen for over 3 s show seconds since last seen. Only the seconds
					// within the current minute appear, so 75,000 ms shows as "15 sec".
					if(millsDifference > 3000){
						listUnitsFound = listUnitsFound+"  "+timeDiff+" sec  "+nm+"\n";
					} else {
						listUnitsFound = listUnitsFound+"  "+nm+"\n";
					}
				}
			}
		}
		// Collapses doubled newlines that appear when a name already ends with a newline.
		listUnitsRecorded = listUnitsRecorded.replace("\n\n", "\n");
		listUnitsFound = listUnitsFound.replace("\n\n", "\n");
		lblFoundTags.setText(listUnitsFound);
		lblRecordedTags.setText(listUnitsRecorded);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		super.onCreateOptionsMenu(menu); 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu); 
		return true; 
	} 

	@Override 
	public boolean onOptionsItemSelected (MenuItem item){ 
		boolean status; 
		// The settings item opens the Prefs screen, and any other item is left to the default
		// handling.
		switch(item.getItemId()){ 
		case R.id.settings: 
			startActivity(new Intent(this, Prefs.class)); 
			status = true; 
			break; 
		default: 
			status = false; 
		} 
		return status; 
	} 

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){     
		// Only the "paramUpdate" key changes the reader ID, but every change writes the current ID
		// back under "ReaderID". It also refreshes the title and rereads the server host and
		// pattern flag.
		if(key.equals("paramUpdate")){
			ReaderID = Prefs.getPARAMUPDATE(getApplicationContext());
			if(ReaderID.equals("")){ReaderID = ReaderID_def;};
		}
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(androidCtx); 
    	SharedPreferences.Editor pe = pref.edit();
    	pe.putString("ReaderID",ReaderID);
    	pe.commit();
		lblTitle.setText(readerNames[Integer.valueOf(ReaderID)]);
		
		ServerIP = Prefs.getSERVERIP(getApplicationContext());
		if(ServerIP.equals("")){ServerIP = ServerIP_def;};
		
		usePattern = Prefs.getPATTERN(getApplicationContext());
	}

	public void playSoundFile(int soundId) { 
		int resourceId=0;
		// Sound 1 is the tag beep, 2 the start bell and 3 the alarm. Any other ID leaves resource
		// 0, so create gives no player and the exception is swallowed.
		switch (soundId){
		case 1: 
			resourceId = R.raw.beep7;
			break;
		case 2: 
			resourceId = R.raw.deskbell;
			break;
		case 3: 
			resourceId = R.raw.alarm;
			break;
		} 
		try { 
			mp = MediaPlayer.create(BTRFID.this, resourceId); 
			// Each player plays at 10% volume and releases itself when playback finishes.
			mp.setVolume(0.1f, 0.1f); 
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start(); 
		} catch (Exception e) {
		} 
	} 

	private void sendAlert(){
		// Sends at most one alert every 10 seconds, turning the background red and playing the
		// alarm.
		long now = System.currentTimeMillis();
		if(now - lastTimeAlertSent > 10000){
			updateServer("ALERT");
			mylayout.setBackgroundColor(Color.RED);
			lastTimeAlertSent = System.currentTimeMillis();
			playSoundFile(3);
		}
	}

	private String timeDiffToString(long durationMillis){
		// Integer division drops the milliseconds before rounding, and only the seconds within the
		// minute are kept, padded to two digits. For example, 65,900 ms gives 65 s, then 1 minute,
		// so the result is "05".
		int seconds = Math.round(durationMillis/1000);
		int minutes = seconds/60;
        String res = String.valueOf(seconds-minutes*60);
        if(res.length()==1)
        {
            res = "0"+res;
        }
		return res;
	}

    private void processNFCtag(String tag) {
    	// The tag goes into the table and is sent alone as an RFIDLIST request. NFCIDlist keeps it
    	// so later discovery rounds append it too.
    	if(tag!="" ){
			updateTagArray(tag,"nfc");
        	NFCIDlist = tag+"~";
        	RFIDlist = NFCIDlist;
			updateServer("RFIDLIST");
			checkStatus();
        }
    }    

	public void displayMessage(String message) {
		 Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
	}

    public void onNoteReceived(String note) {
		// Shows the note in 30-size text and closes it after 7 seconds through the shared
		// alertDialog field.
		alertDialog = new AlertDialog.Builder(this).setMessage(note).show();
    	((TextView)alertDialog.findViewById(android.R.id.message)).setTextSize(30);
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    	  public void run() {
				alertDialog.cancel();
				alertDialog.dismiss();
    	  }
    	}, 7000);
    } 

    public void storeNfcNote(String nfcnote) {
    	// Only the latest note is kept, under the "NfcNote" key.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this); 
    	SharedPreferences.Editor pe = pref.edit();
    	pe.putString("NfcNote",nfcnote);
    	pe.commit();
    }    

    //---sends an SMS message to another device---
    protected void sendSMSMessage(String phoneNumbers, String message) {
       	try {
            SmsManager smsManager = SmsManager.getDefault();
        	// Recipients are split on a colon followed by any spaces, so "111: 222" sends to 111
        	// and 222. Any failure stops the rest and shows one toast.
        	String[] numbers = phoneNumbers.split(": *");
        	for(String phoneNo:numbers){
        		smsManager.sendTextMessage(phoneNo, null, message, null, null);
        	}
        } catch(Exception e){
        	Toast.makeText(getApplicationContext(), 
	      			"SMS faild, please try again.", Toast.LENGTH_LONG).show();
        	e.printStackTrace();
		} 
    }
}
