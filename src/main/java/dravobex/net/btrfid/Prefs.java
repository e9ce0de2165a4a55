/*
 * Settings screen plus static readers for the app's stored preferences. Every getter reads the
 * default SharedPreferences by its key and falls back to an empty string or false. The reader list
 * under the paramUpdate key is filled from two comma-separated strings held in static fields.
 * SetListPrefs must therefore run before the screen is created for those choices to appear.
 * getSelectedValue then reads that same list preference.
 */
package dravobex.net.btrfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class Prefs extends PreferenceActivity   {
	private static final String KEY_NFCTAG = "NfcTag";
	private static final String KEY_NFCTAG_DEF = "";
	private static final String KEY_NFCNOTE = "NfcNote";
	private static final String KEY_NFCNOTE_DEF = "";
	private static final String KEY_READERID = "ReaderID";
	private static final String KEY_READERID_DEF = "";
	private static final String KEY_SERVERIP = "ServerIP";
	private static final String KEY_SERVERIP_DEF = "";
	private static final String KEY_CLEARNOTE = "ClearNote";
	private static boolean KEY_CLEARNOTE_DEF = false;
	private static final String KEY_PATTERN = "UsePattern";
	private static boolean KEY_PATTERN_DEF = false;
	private static final String KEY_PARAMUPDATE = "paramUpdate";
	/**
	 * Set in onCreate, so it stays null until the screen has been created once, and
	 * getSelectedValue depends on it.
	 */
	private static ListPreference listPrefsReaders;
	private static final String KEY_PARAMUPDATE_DEF = "";
	private static String entries;
	private static String entryvalues;

/**
 * Stores labels and values for the next onCreate. The two strings should split into the same
 * number of items, so that each label lines up with its value by position.
 */
public void SetListPrefs(String entries,String entryvalues){
	Prefs.entries=entries;
	Prefs.entryvalues=entryvalues;
}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings);
	    
	    listPrefsReaders = (ListPreference) findPreference(KEY_PARAMUPDATE);
	    // If SetListPrefs was never called, the null strings throw here. The exception is printed,
	    // and the list keeps whatever the settings resource gave it.
	    try{
		    // Example: "Dock,Gate" becomes the labels {"Dock","Gate"}, and an empty string yields
		    // one empty item.
		    final String[] parts = entries.split("\\,");
		    List<String> wordList = Arrays.asList(parts);
		    final CharSequence[] cs = wordList.toArray(new CharSequence[wordList.size()]);
		    
		    final String[] partsValues = entryvalues.split("\\,");
		    List<String> wordList2 = Arrays.asList(partsValues);
		    final CharSequence[] cs2 = wordList2.toArray(new CharSequence[wordList2.size()]);
		    
		    listPrefsReaders.setEntries(cs);
		    listPrefsReaders.setEntryValues(cs2);
	    	}catch(Exception ex){System.out.println(ex);}

	}
	public static String getREADERID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_READERID, KEY_READERID_DEF);
	}
	public static String getSERVERIP(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_SERVERIP, KEY_SERVERIP_DEF);
	}
	public static String getNFCTAG(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_NFCTAG, KEY_NFCTAG_DEF);
	}
	public static String getNFCNOTE(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_NFCNOTE, KEY_NFCNOTE_DEF);
	}
	public static boolean getCLEARNOTE(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(KEY_CLEARNOTE, KEY_CLEARNOTE_DEF);
	}
	public static boolean getPATTERN(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(KEY_PATTERN, KEY_PATTERN_DEF);
	}
	public static String getPARAMUPDATE(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_PARAMUPDATE, KEY_PARAMUPDATE_DEF);
	}
	public static String getSelectedValue () {
	    return listPrefsReaders.getValue();

	}

}
