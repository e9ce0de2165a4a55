package dravobex.net.btrfid;

/**
 * Changing this alters the type that newly written tags carry.
 */
public class MimeType  {
	// Mime Type variable to use for NFC Writing
	public static final String NFC_DEMO = "text/plain.dravobex";
}
