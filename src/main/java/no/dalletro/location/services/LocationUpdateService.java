package no.dalletro.location.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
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
  
  protected void setRedelivery(boolean paramBoolean)
  {
    setIntentRedelivery(paramBoolean);
  }
  
  public void onCreate()
  {
    super.onCreate();
    
    ConnectivityManager localConnectivityManager = (ConnectivityManager)getSystemService("connectivity");
    
    Object localObject = getContentResolver();
    
    dataWriter = new UserPrefs(this);
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    Location localLocation = new Location(LocationConstants.LOCATION_PROVIDER);
    if (paramIntent.hasExtra(LocationConstants.LOCATION_DATA_EXTRA)) {
      saveLocation((Location)paramIntent.getParcelableExtra(LocationConstants.LOCATION_DATA_EXTRA));
    }
    Calendar.getInstance().setTimeInMillis(System.currentTimeMillis());
  }
  
  private void saveLocation(Location paramLocation)
  {
    dataWriter.saveMapCenter(String.valueOf(paramLocation.getLatitude()), String.valueOf(paramLocation.getLongitude()));
    dataWriter.setLatitude(String.valueOf(paramLocation.getLatitude()));
    dataWriter.setLongitude(String.valueOf(paramLocation.getLongitude()));
    saveTimestamp(paramLocation.getTime());
  }
  
  public void saveTimestamp(long paramLong)
  {
    if (String.valueOf(paramLong).compareTo("") == 0)
    {
      Toast.makeText(this, "Location Not Available", 0).show();
      
      dataWriter.setLocation(false);
    }
    else
    {
      Calendar localCalendar = Calendar.getInstance();
      localCalendar.setTimeInMillis(paramLong);
      CharSequence localCharSequence = DateFormat.format("yyyy-MM-dd kk:mm:ss", localCalendar.getTime());
      dataWriter.setLocation(true);
      dataWriter.setTime(String.valueOf(localCharSequence));
      dataWriter.setMilliseconds(paramLong);
    }
  }
}
