package dravobex.net.btrfid;

// the type of BTRFID's field HttpsClient; the app's requests go through ConnectionManager
public class HttpsClient {
}
