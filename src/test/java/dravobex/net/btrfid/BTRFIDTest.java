/*
 * Robolectric tests that run the BTRFID activity against a separate HTTPS server process and check
 * both its screen and the requests the server receives. startServer runs stubs/RfidServer.java in
 * a child JVM on a free port and copies its output into serverOut on a background thread, where
 * serverGot searches for the request lines the server prints. Each test builds the activity
 * through build or launch, which store ServerIP and clear serverOut. Tests then move time with
 * idle and cycle, which alternate between the paused main looper and AsyncTask's serial executor
 * until both are quiet. app, server and serverOut are static and shared by all tests in the class.
 */
package dravobex.net.btrfid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTRFIDTest {
	/**
	 * The tests expect the server's data to name KNOWN as Forklift 7 and to hold no unit for
	 * UNKNOWN, so UNKNOWN is sent in RFIDLIST but never listed.
	 */
	static final String KNOWN = "00:11:22:33:44:AA", UNKNOWN = "66:77:88:99:00:FF";
	static Process server;
	static String serverIP;
	/**
	 * A StringBuffer because the reader thread appends while the test thread searches; its methods
	 * are synchronized.
	 */
	static final StringBuffer serverOut = new StringBuffer();
	static BTRFID app;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port argument 0 makes the server take a free port, and the java launcher runs the source
		// file directly; stderr is merged so start-up errors also reach serverOut.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RfidServer.java", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The first output line announces the port, and stripping every non-digit leaves only the
		// port, e.g. "listening on port 45123" gives "localhost:45123", so that line must hold no
		// other digits.
		serverIP = "localhost:" + out.readLine().replaceAll("\\D", "");
		// Draining the output keeps the child from stalling on a full pipe and lets each request
		// line reach serverOut as it is printed.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) serverOut.append(line).append('\n');
			} catch (IOException e) {}
		}).start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// BTRFID as the launcher intent of the manifest names it, with ServerIP set, not yet created
	@SuppressWarnings("unchecked")
	static ActivityController<BTRFID> build(String serverIP) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so ServerIP is stored before the activity is created.
		prefs().edit().putString("ServerIP", serverIP).commit();
		// Clearing here keeps requests from an earlier test from satisfying serverGot or failing
		// sentNothing.
		serverOut.setLength(0);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// buildActivity only constructs the controller; no lifecycle method runs until setup, so
		// tests can still add sensors or change providers first.
		return Robolectric.buildActivity((Class<BTRFID>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static BTRFID launch(String serverIP) throws ClassNotFoundException {
		return app = build(serverIP).setup().get();
	}

	// the app asks the server in the background, one request at a time, and handles each answer on the main thread
	static void idle(long millis) throws Exception {
		// Runs every main-thread task due within millis of looper time, advancing the clock;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		while (true) {
			// An empty task on the serial executor runs only after every task queued before it, so
			// waiting on it waits for all pending background requests.
			FutureTask<Void> asked = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(asked);
			asked.get();
			// Results handled on the main thread may queue further requests, so a finished request
			// that posts a result which sends another request takes a second pass.
			if (shadowOf(Looper.getMainLooper()).isIdle()) return;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// one discovery cycle from the end of the one before: the radio finds the devices given
	static void cycle(String... macs) throws Exception {
		// Discovery starts 500 ms into a cycle and stops 5000 ms later, as the first test checks,
		// so one call spans 5500 ms.
		idle(500);
		for (String mac : macs) {
			// Each MAC is announced by an ACTION_FOUND broadcast, as the radio would during
			// discovery; getRemoteDevice builds a device from any valid MAC.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
		}
		idle(5000);
	}

	static String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	// the server prints each request before it answers, and its output is read on another thread
	static boolean serverGot(String s) throws InterruptedException {
		// Polls every 100 ms for up to 50 tries, so a missing request fails after about five
		// seconds.
		for (int i = 0; i < 50 && serverOut.indexOf(s) < 0; i++) Thread.sleep(100);
		return serverOut.indexOf(s) >= 0;
	}

	static String unreachable() throws IOException {
		// The socket is closed on return, so nothing listens on the returned port and requests to
		// it fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "localhost:" + socket.getLocalPort();
		}
	}

	static void sentNothing(String type) throws InterruptedException {
		Thread.sleep(300);
		assertEquals(-1, serverOut.indexOf(type));
	}

	@Test
	public void startsAndTurnsRedWhenTheServerIsUnreachable() throws Exception {
		// Every media source reports 400 ms length and no preparation delay, so the app's
		// MediaPlayer can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ActivityController<BTRFID> controller = build(unreachable());
		app = controller.setup().get();
		assertEquals("RFID Tag Reader", text(R.id.hello));
		// 6000 minutes in milliseconds: 6000 * 60000 = 360,000,000 ms, 100 hours, still within int
		// range.
		assertEquals(6000 * 60000, Settings.System.getLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		// Discovery is off right after setup, starts within 500 ms, and after 5000 ms more the
		// unreachable server has turned the title red and discovery has stopped.
		assertFalse(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(500);
		assertTrue(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(5000);
		assertEquals(Color.RED, BTRFID.lblTitle.getCurrentTextColor());
		assertFalse(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(500);
		assertTrue(BTRFID.mBluetoothAdapter.isDiscovering());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(app.mp).getState());
		// once destroyed, it leaves nothing registered or scheduled behind
		controller.pause().stop().destroy();
		idle(0);
		assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(app.lm).getLocationUpdateListeners().isEmpty());
		// Changing the reader after destroy must not write ReaderID, showing the preference
		// listener is gone.
		prefs().edit().putString("paramUpdate", "2").commit();
		assertFalse(prefs().contains("ReaderID"));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void scanCycleNamesTheReaderAndListsKnownUnits() throws Exception {
		launch(serverIP);
		cycle(KNOWN, UNKNOWN);
		// ReaderID was never set, so reader 1 is used; MACs go out without colons, each followed
		// by ~.
		assertTrue(serverGot("BTRFID|INIT|1|1||"));
		assertTrue(serverGot("BTRFID|RFIDLIST|1|1|0011223344AA~66778899" + "00FF~|"));
		// First and last positions match, so exactly one INIT reached the server.
		assertEquals(serverOut.indexOf("|INIT|"), serverOut.lastIndexOf("|INIT|"));
		assertEquals(Color.GREEN, BTRFID.lblTitle.getCurrentTextColor());
		// The server's reader name replaces the initial title, and only KNOWN gets a line,
		// indented by two spaces.
		assertEquals("Main Gate", text(R.id.hello));
		assertEquals("  Forklift 7\n", text(R.id.unit_found));
	}

	@Test
	public void unitNotSeenFor30sIsLostThenReacquired() throws Exception {
		launch(serverIP);
		cycle(KNOWN);
		// After one cycle without KNOWN, 5500 ms, its line shows the whole seconds since last
		// seen, 05.
		cycle();
		assertEquals("  05 sec  Forklift 7\n", text(R.id.unit_found));
		// Five more empty cycles make 33 s unseen, past 30 s, so TAGLOST is sent and the unit
		// moves to recorded with a clock time.
		for (int i = 0; i < 5; i++) cycle();
		assertTrue(serverGot("BTRFID|TAGLOST|1|1|0011223344AA|"));
		assertEquals("", text(R.id.unit_found));
		assertTrue(text(R.id.unit_recorded).matches("  \\d\\d:\\d\\d:\\d\\d Forklift 7\n"));
		cycle(KNOWN);
		assertTrue(serverGot("BTRFID|TAGREACQUIRED|1|1|0011223344AA|"));
		assertEquals("  Forklift 7\n", text(R.id.unit_found));
	}

	@Test
	public void readerListShowsTheServersReaders() throws Exception {
		launch(serverIP);
		// One cycle lets the INIT answer arrive; its readers fill paramUpdate, names as entries
		// and IDs as values, in the server's order.
		cycle();
		ListPreference readers = (ListPreference) Robolectric.setupActivity(Prefs.class).findPreference("paramUpdate");
		assertArrayEquals(new CharSequence[] {"Main Gate", "Loading Dock"}, readers.getEntries());
		assertArrayEquals(new CharSequence[] {"1", "2"}, readers.getEntryValues());
	}

	@Test
	public void unitNoteIsStored() throws Exception {
		launch(serverIP);
		// The tests expect the server's data to give this MAC the note Battery low; trim ignores
		// padding around the stored note.
		cycle("00:11:22:33:44:BB");
		assertEquals("Battery low", Prefs.getNFCNOTE(app).trim());
	}

	@Test
	public void unknownReaderTurnsTheTitleRedAndListsNothing() throws Exception {
		prefs().edit().putString("ReaderID", "7").commit();
		launch(serverIP);
		cycle(KNOWN);
		assertEquals(Color.RED, BTRFID.lblTitle.getCurrentTextColor());
		assertEquals("", text(R.id.unit_found));
		// Requests still go out with reader 7 after the title turned red.
		serverOut.setLength(0);
		cycle(KNOWN);
		assertTrue(serverGot("BTRFID|RFIDLIST|1|7|0011223344AA~|"));
	}

	static void sendNfc(String tag, String note) throws Exception {
		app.sendBroadcast(new Intent(MimeType.NFC_DEMO).putExtra("nfcTag", tag).putExtra("nfcTagNote", note));
		idle(100);
	}

	@Test
	public void nfcBroadcastShowsItsNoteAndListsItsTag() throws Exception {
		launch(serverIP);
		// while earlier requests hold the background, the broadcast is handled without waiting for the answer
		CountDownLatch serverBusy = new CountDownLatch(1);
		// AsyncTask.execute uses the serial executor, so this task holds back every later request
		// until the latch opens.
		AsyncTask.execute(() -> { try { serverBusy.await(); } catch (InterruptedException e) {} });
		app.sendBroadcast(new Intent(MimeType.NFC_DEMO).putExtra("nfcTag", "NFC-0042").putExtra("nfcTagNote", "Check the lid"));
		// Only the main looper runs here; idle() would wait forever on the held executor.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(R.id.unit_found));
		serverBusy.countDown();
		idle(100);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Check the lid", shadowOf(note).getMessage().toString());
		assertTrue(serverGot("BTRFID|RFIDLIST|1|1|NFC-0042~|Check the lid|"));
		assertEquals("  Toolbox 3\n", text(R.id.unit_found));
		// The note dialog closes by itself within 7 s.
		idle(7000);
		assertFalse(note.isShowing());
		serverOut.setLength(0);
		// An empty tag, and a broadcast without extras, open no new dialog and send no RFIDLIST.
		sendNfc("", "");
		app.sendBroadcast(new Intent(MimeType.NFC_DEMO));
		idle(100);
		assertSame(note, ShadowAlertDialog.getLatestAlertDialog());
		sentNothing("RFIDLIST");
	}

	@Test
	public void settingsChooseTheReaderAndTheServer() throws Exception {
		launch(serverIP);
		cycle();
		shadowOf(app).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), settings.getComponent().getClassName());
		Prefs prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
		((ListPreference) prefs.findPreference("paramUpdate")).setValue("2");
		// Choosing a reader stores its ID as ReaderID and retitles the main screen at once.
		assertEquals("2", Prefs.getREADERID(app));
		assertEquals("Loading Dock", text(R.id.hello));
		cycle(KNOWN);
		assertTrue(serverGot("BTRFID|RFIDLIST|1|2|0011223344AA~|"));
		((EditTextPreference) prefs.findPreference("ServerIP")).setText(unreachable());
		cycle(KNOWN);
		assertEquals(Color.RED, BTRFID.lblTitle.getCurrentTextColor());
	}

	/**
	 * Each duration is one cover: proximity 0, that many milliseconds, then 5 and 100 ms
	 * uncovered; four covers make one pattern.
	 */
	static void covers(SensorManager sensors, long... millis) throws Exception {
		for (long cover : millis) {
			for (float value : new float[] {0, 5}) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[] {value}).build());
				idle(value == 0 ? cover : 100);
			}
		}
	}

	@Test
	public void proximityPatternSendsItsCodeAndTextsTheMessage() throws Exception {
		ActivityController<BTRFID> controller = build(serverIP);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// Added before setup so the activity finds the proximity sensor when it is created.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		app = controller.setup().get();
		cycle();
		covers(sensors, 800, 200, 800, 200);
		sentNothing("PATTERNCODE");
		prefs().edit().putBoolean("UsePattern", true).commit();
		covers(sensors, 800, 200, 800, 200);
		// 800, 200, 800, 200 codes to 10, sent with latitude and longitude 0.0.
		assertTrue(serverGot("|PATTERNCODE|1|1|||10|0.0|0.0|gps"));
		assertEquals("Help needed", ShadowToast.getTextOfLatestToast());
		assertEquals(200, shadowOf(app.vibrator).getMilliseconds());
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("5555678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Help needed  https://rfidserver.example/sa1/observernotepad/gmapviewer.htm?lat=0.0&lon=0.0&name=Main+Gate",
			sms.getLastSentTextMessageParams().getText());
		sms.clearLastSentTextMessageParams();
		// Near-equal durations code to 0, which the server answers as an unknown pattern, and no
		// SMS follows.
		covers(sensors, 500, 510, 490, 505);
		assertEquals("Unknown pattern", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());
		controller.destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void requestsCarryTheGpsLocationAndGpsOffAsksForIt() throws Exception {
		ActivityController<BTRFID> controller = build(serverIP);
		LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app = controller.setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please enable Location services", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		// The last known fix goes into the first requests after the pattern -1: latitude,
		// longitude and provider gps.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		cycle();
		assertTrue(serverGot("BTRFID|INIT|1|1|||-1|52.5|13.4|gps"));
		fix = new Location(fix);
		fix.setLatitude(48.1);
		// A location update replaces the fix, so the next request carries 48.1 with the unchanged
		// longitude.
		shadowOf(app.lm).simulateLocation(fix);
		cycle(KNOWN);
		assertTrue(serverGot("|RFIDLIST|1|1|0011223344AA~||-1|48.1|13.4|gps"));
		// Turning GPS back on left exactly one location listener registered.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void backAsksToExitAndNoGoesOnScanning() throws Exception {
		launch(serverIP);
		app.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit RFID Tag Reader?", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(500);
		assertFalse(exit.isShowing());
		assertTrue(BTRFID.mBluetoothAdapter.isDiscovering());
	}
}
