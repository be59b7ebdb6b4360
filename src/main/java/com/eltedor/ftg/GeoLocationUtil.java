package com.eltedor.ftg;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

// Class implementation for Accessing Device GPS Data 
//
public class GeoLocationUtil
{
	// Private members
	//
	private LocationManager m_locationManager;
	private LocationListener m_locationListener;
	// The minimum time between updates in milliseconds
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 0;
	// The minimum distance between updates in meters
	private static final float MINIMUM_CHANGE_IN_METERS = 0.0f;
	/**
	 * Prevents registering the listener twice. It becomes true only after requestLocationUpdates
	 * returns.
	 */
	private boolean m_bActive;
	/**
	 * Formatted coordinates of the last fix. They are empty until the first fix and keep their
	 * value after stop.
	 */
	private String latitude;
	private String longitude;
	
	// Initialize
	//
	public GeoLocationUtil()
	{
		m_locationManager = (LocationManager) Forms2Go.g_cActivity.getSystemService(Context.LOCATION_SERVICE);
		m_locationListener = null;
		m_bActive = false;
		latitude = "";
		longitude = "";
	}
	
	// Find if location is available, returns true if at least one enabled location provider is available.
	//
	public boolean isAvailable()
	{
		boolean bReturn = false;
		
		try
		{
			// check to see if at least one enabled location provider is available
			List<String> listProviders = m_locationManager.getProviders(true);
			// True if any enabled provider exists, although start listens to GPS only.
			if(listProviders != null && listProviders.size() > 0)
			{
				bReturn = true;
			}
		}
		catch (Exception e)
		{
			//
		}
		
		return bReturn;
	}
	
	// Activates GPS Location Provider Service
	//
	public void start()
	{
		// Does nothing if already active or if geo capture is disabled. With zero time and
		// distance limits, every update the provider sends is delivered.
		if(!m_bActive && Forms2Go.g_cAppOptionsInfo.getCaptureGeoCoord())
		{
			try
			{
				// Define a listener that responds to location updates
				//
				m_locationListener = new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{
						// Called when a new location is found by the GPS location provider.
						processChangedLocation(location);
					}
					
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{
						//
					}
					
					@Override
					public void onProviderEnabled(String provider)
					{
						//
					}
					
					@Override
					public void onProviderDisabled(String provider)
					{
						//
					}
				};
				
				
				// Register the listener with the Location Manager to receive location updates
				// the update interval is expressed in milliseconds
				// the distance is expressed in meters
				//
				m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_CHANGE_IN_METERS, m_locationListener);
				
				// If registration throws, this stays false, so stop will not call removeUpdates.
				m_bActive = true;
			}
			catch (Exception e)
			{
				//
			}
		}
	}
	
	// Deactivates GPS Location Provider Service
	//
	public void stop()
	{
		// m_locationListener is kept after removal. A later start replaces it.
		if(m_bActive)
		{
			m_locationManager.removeUpdates(m_locationListener);
			m_bActive = false;
		}	
	}
	
	// Returns the last available Device GPS Location Latitude
	//
	public String getDeviceLatitude()
	{
		// Returns an empty string whenever geo capture is disabled, even if a fix was stored
		// earlier.
		if(!Forms2Go.g_cAppOptionsInfo.getCaptureGeoCoord())
		{
			return "";
		}
		
		return latitude;
	}
	
	// Returns the last available Device GPS Location Longitude
	//
	public String getDeviceLongitude()
	{
		if(!Forms2Go.g_cAppOptionsInfo.getCaptureGeoCoord())
		{
			return "";
		}
		
		return longitude;
	}
	
	/**
     * Handle a new location.
     * 
     * @param location
     *            The location to process.
     */
	private void processChangedLocation(Location location)
	{
		try
		{
			// Called when a new location is found, so we save this information
			//
			latitude = String.format("%f", location.getLatitude());
			longitude = String.format("%f", location.getLongitude());
		}
		catch (Exception e)
		{
			//
		}
	}
}
