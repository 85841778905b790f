/*
 * Background IntentService that receives a Location in an intent extra and writes its coordinates,
 * a formatted fix time and the raw milliseconds into UserPrefs. Intents are handled one at a time
 * on a worker thread, and onCreate builds the UserPrefs writer before any intent is handled.
 * Intent redelivery is enabled, so an intent cut short when the process is killed is delivered
 * again.
 */
package no.dalletro.location.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;
import android.widget.Toast;

import app.data.constants.LocationConstants;
import app.config.UserPrefs;

import java.util.Calendar;

public class LocationUpdateService
  extends IntentService
{
  protected static String serviceName = "LocationUpdateService";
  protected UserPrefs dataWriter;
  
  public LocationUpdateService()
  {
    super(serviceName);
    
    setRedelivery(true);
  }
  
  protected void setRedelivery(boolean enabled)
  {
    setIntentRedelivery(enabled);
  }
  
  public void onCreate()
  {
    super.onCreate();
    
    dataWriter = new UserPrefs(this);
  }
  
  protected void onHandleIntent(Intent intent)
  {
    // Intents without the location extra write no location data.
    if (intent.hasExtra(LocationConstants.LOCATION_DATA_EXTRA)) {
      saveLocation(intent.getParcelableExtra(LocationConstants.LOCATION_DATA_EXTRA));
    }
    Calendar.getInstance().setTimeInMillis(System.currentTimeMillis());
  }
  
  private void saveLocation(Location location)
  {
    // Latitude and longitude are stored as decimal strings, both as the map centre and as the last
    // known position.
    dataWriter.saveMapCenter(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    dataWriter.setLatitude(String.valueOf(location.getLatitude()));
    dataWriter.setLongitude(String.valueOf(location.getLongitude()));
    saveTimestamp(location.getTime());
  }
  
  public void saveTimestamp(long time)
  {
    if (String.valueOf(time).compareTo("") == 0)
    {
      Toast.makeText(this, "Location Not Available", Toast.LENGTH_SHORT).show();
      
      dataWriter.setLocation(false);
    }
    else
    {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      // The calendar uses the device's default time zone, so the stored text is local time in
      // year-month-day hour:minute:second form.
      CharSequence formattedTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar.getTime());
      // The fix time is stored twice: as the formatted string and as raw milliseconds.
      dataWriter.setLocation(true);
      dataWriter.setTime(String.valueOf(formattedTime));
      dataWriter.setMilliseconds(time);
    }
  }
}
