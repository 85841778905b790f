/*
 * Lazily created process-wide session holder; clearInstance drops it so the next getInstance
 * returns a fresh one with active false.
 */
package no.dalletro.application;

public class AppSession
{
  private static AppSession instance = null;
  public boolean active = false;
  
  private AppSession() {}
  
  public static AppSession getInstance()
  {
    if (instance == null) {
      instance = new AppSession();
    }
    return instance;
  }
  
  public static void clearInstance()
  {
    instance = null;
  }
}
