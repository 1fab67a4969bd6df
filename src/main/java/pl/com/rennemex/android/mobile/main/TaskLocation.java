package pl.com.rennemex.android.mobile.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the device position for meeting start and end. getLocation gives the newest fix known,
 * or null while none is (no permission, no provider, no fix yet).
 */
public class TaskLocation implements LocationListener
{
	private static final String TAG = TaskLocation.class.getName();
	// updates at most every 30 s or 10 m
	private static final long MIN_TIME = 30000L;
	private static final float MIN_DISTANCE = 10f;

	private final LocationManager manager;
	private volatile Location location = null;

	public TaskLocation(Context context)
	{
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return;
		try
		{
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "no location permission");
		}
		location = getLastKnownLocation();
	}

	/**
	 * The newest fix received, else the newest last known one of the enabled providers.
	 */
	public Location getLocation()
	{
		if (location == null)
			location = getLastKnownLocation();
		return location;
	}

	public void stopTaskLocation()
	{
		if (manager != null)
			manager.removeUpdates(this);
	}

	private Location getLastKnownLocation()
	{
		Location newest = null;
		if (manager != null)
		{
			try
			{
				for (String provider : manager.getProviders(true))
				{
					Location last = manager.getLastKnownLocation(provider);
					if (last != null && (newest == null || last.getTime() > newest.getTime()))
						newest = last;
				}
			}
			catch (SecurityException e)
			{
				Log.w(TAG, "no location permission");
			}
		}
		return newest;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
