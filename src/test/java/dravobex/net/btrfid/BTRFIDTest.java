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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTRFIDTest {
	static final String KNOWN = "00:11:22:33:44:AA", UNKNOWN = "66:77:88:99:00:FF";
	static Process server;
	static String serverIP;
	static final StringBuffer serverOut = new StringBuffer();
	static BTRFID app;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RfidServer.java", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		serverIP = "localhost:" + out.readLine().replaceAll("\\D", "");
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
		prefs().edit().putString("ServerIP", serverIP).commit();
		serverOut.setLength(0);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity((Class<BTRFID>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static BTRFID launch(String serverIP) throws ClassNotFoundException {
		return app = build(serverIP).setup().get();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// one discovery cycle from the end of the one before: the radio finds the devices given
	static void cycle(String... macs) {
		idle(500);
		for (String mac : macs) {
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
		for (int i = 0; i < 50 && serverOut.indexOf(s) < 0; i++) Thread.sleep(100);
		return serverOut.indexOf(s) >= 0;
	}

	static String unreachable() throws IOException {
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
		launch(unreachable());
		assertEquals("RFID Tag Reader", text(R.id.hello));
		assertEquals(6000 * 60000, Settings.System.getLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertFalse(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(500);
		assertTrue(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(5000);
		assertEquals(Color.RED, BTRFID.lblTitle.getCurrentTextColor());
		assertFalse(BTRFID.mBluetoothAdapter.isDiscovering());
		idle(500);
		assertTrue(BTRFID.mBluetoothAdapter.isDiscovering());
	}

	@Test
	public void scanCycleNamesTheReaderAndListsKnownUnits() throws Exception {
		launch(serverIP);
		cycle(KNOWN, UNKNOWN);
		assertTrue(serverGot("BTRFID|INIT|1|1||"));
		assertTrue(serverGot("BTRFID|RFIDLIST|1|1|0011223344AA~66778899" + "00FF~|"));
		assertEquals(Color.GREEN, BTRFID.lblTitle.getCurrentTextColor());
		assertEquals("Main Gate", text(R.id.hello));
		assertEquals("  Forklift 7\n", text(R.id.unit_found));
	}

	@Test
	public void unitNotSeenFor30sIsLostThenReacquired() throws Exception {
		launch(serverIP);
		cycle(KNOWN);
		cycle();
		assertEquals("  05 sec  Forklift 7\n", text(R.id.unit_found));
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
		cycle();
		ListPreference readers = (ListPreference) Robolectric.setupActivity(Prefs.class).findPreference("paramUpdate");
		assertArrayEquals(new CharSequence[] {"Main Gate", "Loading Dock"}, readers.getEntries());
		assertArrayEquals(new CharSequence[] {"1", "2"}, readers.getEntryValues());
	}

	@Test
	public void unitNoteIsStored() throws Exception {
		launch(serverIP);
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
		serverOut.setLength(0);
		cycle(KNOWN);
		assertTrue(serverGot("BTRFID|RFIDLIST|1|7|0011223344AA~|"));
	}
}
