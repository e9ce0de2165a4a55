package dravobex.net.btrfid;

// the type of BTRFID's field httpsClient; the app's requests go through ConnectionManager
public class HttpsClient {
}
