package dravobex.net.btrfid;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpsClient {
	// sends the request over HTTPS; returns the answer, or "" when it failed
	public String sendHttpsRequest(String url){
		HttpClient httpClient = new DefaultHttpClient();
		try {
			return EntityUtils.toString(httpClient.execute(new HttpGet(url)).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
