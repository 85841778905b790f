package no.dalletro.application;

import android.util.Log;

import app.data.mapping.ExceptionReporter;

public class AppLog
{
  private static boolean silent = false;
  public static boolean logToLogcat = silent;
  public static boolean reportCrashes = silent ^ true;
  public static boolean reportDetails = silent ^ true;
  public static boolean printTraces = silent;
  public static final boolean verboseLogging = logToLogcat;
  public static final boolean traceLogging = verboseLogging;
  public static final boolean strictLogging = traceLogging;
  
  public AppLog() {}
  
  // Intentionally does nothing.
  public static void logMessage(String paramString1, String paramString2)
  {
  }
  
  public static void logError(String paramString1, String paramString2, Exception paramException)
  {
    if (logToLogcat) {
      Log.e(paramString1, paramString2, paramException);
    }
    if (reportCrashes) {
      new ExceptionReporter(paramException, reportDetails);
    }
    if (printTraces) {
      paramException.printStackTrace();
    }
  }
  
  public static void logException(Exception paramException)
  {
    if (reportCrashes) {
      new ExceptionReporter(RRApp.getAppContext(), paramException, reportDetails);
    }
    if (printTraces) {
      paramException.printStackTrace();
    }
  }
}
