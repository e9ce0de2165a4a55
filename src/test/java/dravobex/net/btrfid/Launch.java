package dravobex.net.btrfid;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: does the host's part for BTRFID and no more. It launches BTRFID through the manifest's launcher
// intent with ServerIP set to -Dserver, reports the Bluetooth devices of -Ddevices (MACs joined by commas) as
// found during each discovery, and prints the title and both lists after each discovery cycle, for -Dseconds.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		BTRFIDTest.launch(System.getProperty("server", ""));
		String devices = System.getProperty("devices", "");
		// Each step is one cycle of about 5.5 s; the default 20 s gives four, at 0, 5500, 11000
		// and 16500 ms.
		for (long millis = 0; millis < Long.getLong("seconds", 20) * 1000; millis += 5500) {
			// An empty -Ddevices means no devices, not split's single empty string.
			BTRFIDTest.cycle(devices.isEmpty() ? new String[0] : devices.split(","));
			TextView title = BTRFID.lblTitle;
			System.out.printf("%n[%s] %s%nFound:%n%s%nRecorded:%n%s%n", title.getCurrentTextColor() == android.graphics.Color.GREEN ? "connected" : "not connected",
				title.getText(), BTRFIDTest.text(R.id.unit_found), BTRFIDTest.text(R.id.unit_recorded));
		}
	}
}
