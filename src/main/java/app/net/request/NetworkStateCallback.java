/*
 * Watches connectivity and tells the current RootViewActivity whether an internet-capable cellular
 * or Wi-Fi network is available. It calls onFlag(true) when such a network appears and
 * onFlag(false) when it is lost or none is found. The callback does not register itself;
 * networkRequest is exposed for whatever code registers it with ConnectivityManager. Each handler
 * prints and swallows any exception, including a ClassCastException when the current activity is
 * not a RootViewActivity.
 */
package app.net.request;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback
{

   /**
    * Multiple transport types are alternatives, so either cellular or Wi-Fi matches, and the
    * INTERNET capability is required in both cases.
    */
   public final NetworkRequest networkRequest =  new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

    public NetworkStateCallback()
    {
    	super();
    	
    }


    @Override
    public void onAvailable(@NonNull Network network)
    {
        try
        {
            if (DashfaceApplication.instance != null)
            {
                RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
                
                // With no current activity the change is simply dropped, not queued for later.
                if (activity != null)
                {
                	activity.onFlag(true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLost(@NonNull Network network)
    {
        try
        {
        	if (DashfaceApplication.instance != null)
        	{
        		RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;

        		if (activity != null)
        		{
        			activity.onFlag(false);
        		}
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnavailable() {
        try
        {   
        	if (DashfaceApplication.instance != null)
        	{
        		RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;

        		if (activity != null)
        		{
        			activity.onFlag(false);
        		}
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
