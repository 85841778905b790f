/*
 * Static logging switches and helpers that send errors to Logcat, to an ExceptionReporter and to
 * stack-trace printing, each path gated by its own flag. Every flag derives from the single silent
 * value: with silent false, crash reporting with details is on, while Logcat output and trace
 * printing are off.
 */
package no.dalletro.application;

import android.util.Log;

import app.data.mapping.ExceptionReporter;

public class AppLog
{
  private static boolean silent = false;
  public static boolean logToLogcat = silent;
  public static boolean reportCrashes = !silent;
  public static boolean reportDetails = !silent;
  public static boolean printTraces = silent;
  /**
   * These final flags are fixed at class load from logToLogcat, so later changes to logToLogcat do
   * not reach them.
   */
  public static final boolean verboseLogging = logToLogcat;
  public static final boolean traceLogging = verboseLogging;
  public static final boolean strictLogging = traceLogging;
  
  public AppLog() {}
  
  // Intentionally does nothing.
  public static void logMessage(String tag, String message)
  {
  }
  
  public static void logError(String tag, String message, Exception exception)
  {
    if (logToLogcat) {
      Log.e(tag, message, exception);
    }
    if (reportCrashes) {
      // Built without a Context, unlike logException, which passes the application context.
      new ExceptionReporter(exception, reportDetails);
    }
    if (printTraces) {
      exception.printStackTrace();
    }
  }
  
  public static void logException(Exception exception)
  {
    if (reportCrashes) {
      new ExceptionReporter(RRApp.getAppContext(), exception, reportDetails);
    }
    if (printTraces) {
      exception.printStackTrace();
    }
  }
}
