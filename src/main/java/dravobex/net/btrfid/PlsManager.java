/*
 * Reports one location as a "latitude|longitude|provider" string. Each GetLocation call checks
 * which providers are enabled and registers one shared listener with GPS, or with the network
 * provider if GPS is off. It then overwrites the stored coordinates with that provider's last
 * known fix, when there is one. The listener keeps writing the same fields as fixes arrive, until
 * StopLocation unregisters it.
 */
package dravobex.net.btrfid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class PlsManager  {
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 5;
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000 * 2; 
	private  LocationManager lm;
	private  LocationListener locationListener;

	/**
	 * These start at 0 and keep the last value seen, so when no provider is enabled or no fix is
	 * known the returned string repeats them.
	 */
	private  double latitude=0 ,longitude=0;
	boolean gps_enabled=false;
	boolean network_enabled=false;
	
	String accuracy="";
	
	public String GetLocation(LocationManager lm){
		try{
			gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){}
		try{
			network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){}
		
		// Created once and then reused, so StopLocation removes the exact instance that was
		// registered.
		if(locationListener == null) locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	longitude=location.getLongitude();
		    	latitude=location.getLatitude(); 
		    }
		
		    public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}
		};
		
		if(gps_enabled){
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			accuracy="gps";
		}else if(network_enabled){
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			accuracy="network";			
		}
		// the listener's fixes come after this returns: the provider's last known fix is the one to report
		Location lastKnown = (gps_enabled || network_enabled) ? lm.getLastKnownLocation(accuracy) : null;
		if(lastKnown != null){
			latitude=lastKnown.getLatitude();
			longitude=lastKnown.getLongitude();
		}
		// Example: latitude 52.5 and longitude 13.4 from GPS give "52.5|13.4|gps".
		return (latitude+"|"+longitude+"|"+accuracy);
	}

	public void StopLocation(LocationManager lm){
		if(locationListener != null) lm.removeUpdates(locationListener);
	}
}
