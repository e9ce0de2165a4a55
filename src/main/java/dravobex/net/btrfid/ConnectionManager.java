/*
 * Reads the whole answer behind the stored URL as UTF-8 text, opening a new connection on each
 * call and blocking until the stream ends.
 */
package dravobex.net.btrfid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class ConnectionManager {
	private String url;

	public ConnectionManager(String url){
		this.url = url;
	}

	// returns the server's answer, each line ending with a newline
	public String sendRequest() throws IOException{
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = in.readLine()) != null){
				// readLine strips "\r\n" as well as "\n", so every returned line ends in "\n"
				// only.
				sb.append(line).append("\n");
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
