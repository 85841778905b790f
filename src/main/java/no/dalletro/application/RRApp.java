/*
 * Application subclass that sets up process-wide services at startup: multidex in
 * attachBaseContext, then in onCreate the static application context, the device id, the analytics
 * trackers and app-event logging. getAppContext exposes that context to static code such as
 * AppLog, and it stays null until onCreate has run. getTracker lazily builds one analytics Tracker
 * per TrackerId and caches it in a map. onLowMemory discards the AppSession singleton.
 */
package no.dalletro.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import app.data.analytics.AnalyticsTrackers;
import app.data.mapping.DeviceInfo;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import no.dalletro.mobileticket.flybuss.tide.R;

public class RRApp
  extends Application
{
  private static Context appContext;
  private final String logTag = RRApp.class.getSimpleName();
  HashMap<TrackerId, Tracker> trackers = new HashMap<>();
  
  public static Context getAppContext()
  {
    return appContext;
  }
  
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Runs in attachBaseContext, which the platform calls before onCreate, so classes from
    // secondary dex files can be loaded during onCreate.
    androidx.multidex.MultiDex.install(base);
  }
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    if (Log.isLoggable(logTag, Log.VERBOSE)) {
      newConfig.toString();
    }
    super.onConfigurationChanged(newConfig);
    
  }
  
  public void onCreate()
  {
    super.onCreate();
    
    appContext = getApplicationContext();
    // A failure while reading the device id is logged and startup continues.
    try {
      DeviceInfo.initDeviceId(this);
    } catch (Exception e) {
      Log.e(logTag, "Unable to read the device id", e);
    }
    AnalyticsTrackers.initialize(this);
    AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    
    AppEventsLogger.activateApp(this);
  }
  
  public void onLowMemory()
  {
    // Drops the session so its memory can be reclaimed; the next getInstance starts an inactive
    // session.
    AppSession.clearInstance();
    super.onLowMemory();
  }
  
  public void onTerminate()
  {
    super.onTerminate();
  }
  


 /**
  * Synchronized so concurrent callers share one map and do not create two trackers for the same
  * id. Each id is built once and then returned from the map; E_COMMERCE_TRACKER falls to the
  * default branch and uses the same XML configuration as GLOBAL_TRACKER.
  */
 public synchronized Tracker getTracker(TrackerId trackerId)
	  {
	    if (!trackers.containsKey(trackerId))
	 
	     {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      
	
	      Tracker t;
	      switch (trackerId)
	      {
	        case APP_TRACKER: 
	    	 t =  analytics.newTracker("");
	          break;
	        case GLOBAL_TRACKER: 
	         t= analytics.newTracker(R.xml.app_tracker);
	          break;
	
	        default: 
	        	 t= analytics.newTracker(R.xml.app_tracker);
	          break;
	      }
	      this.trackers.put(trackerId, t);
	    }
	 	 return this.trackers.get(trackerId);
  }
  
  public static enum TrackerId
  {
    APP_TRACKER,  GLOBAL_TRACKER,  E_COMMERCE_TRACKER;
  }
}
