/*
 * Bridges Unity scripts to the survey SDK on Android and relays SDK callbacks back to a Unity
 * object through UnitySendMessage. Configuration is deferred: configure posts a ConfigureAction to
 * the main looper, and only its run sets sConfigured. Setters called before then cache their
 * values in static fields, and run replays them under the class lock. Availability checks return
 * false until that flag is set, while showSurvey posts ShowSurvey to the main thread.
 */
package com.fenlania.unitybridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchPlacementsListener;
import com.fenlania.sdk.TapResearchSurveyListener;
import com.unity3d.player.UnityPlayer;

public final class TRUnityBridge {

  /**
   * Stored by configure so that ConfigureAction.run, which executes later on the main thread, can
   * pass it to the SDK.
   */
  @SuppressLint("StaticFieldLeak")
  private static Activity sCurrentActivity = null;

  /**
   * These cached values are replayed by ConfigureAction.run, and the setters keep updating them
   * after configuration as well.
   */
  private static String sNavigationBarText = null;
  private static String sNavigationBarColorHex = null;
  private static String sNavigationBarTextColorHex = null;
  /**
   * Unlike the other cached fields, this one is written only while unconfigured; an empty string
   * is not replayed.
   */
  private static String sUserIdentifiers = null;
  private static boolean sIsDebugMode = false;

  private static final String TAG = TRUnityBridge.class.getName();
  /**
   * Set only on the main thread, in ConfigureAction.run, not when configure returns.
   */
  private static boolean sConfigured = false;
  /**
   * Created and registered in ConfigureAction.run; held statically so the SDK's listeners stay
   * referenced.
   */
  private static RewardListener sRewardListener;
  private static SurveyModalListener sSurveyModalListener;
  private static SurveyPlacementListener sSurveyPlacementListener;

  private TRUnityBridge() {
  }

  /**
   * Returns before the SDK is configured; the actual setup runs later on the main thread, so
   * isSurveyAvailable reports false until then.
   */
  public static void configure(String apiToken, Activity activity) {
    if (!sConfigured) {
      sCurrentActivity = activity;
      new ConfigureAction(apiToken);
    }
  }

  public static boolean isSurveyAvailable() {
    // Avoids touching the SDK instance before ConfigureAction.run has configured it.
    return sConfigured ? TapResearch.getInstance().isSurveyAvailable() : false;
  }

  public static boolean isSurveyAvailable(String offerIdentifier) {
    return sConfigured ? TapResearch.getInstance().isSurveyAvailable(offerIdentifier) : false;
  }

  /**
   * The ShowSurvey constructor posts itself to the main looper, so the SDK call happens after this
   * returns.
   */
  public static void showSurvey() {
    new ShowSurvey();
  }

  public static void showSurvey(String surveyIdentifier) {
    new ShowSurvey(surveyIdentifier);
  }

  /**
   * Synchronized on the class lock, the same lock the replay block in ConfigureAction.run holds,
   * so a value is either cached and replayed or forwarded directly.
   */
  public static synchronized void setUniqueUserIdentifier(String userIdentifer) {
    if (sConfigured) {
      TapResearch.getInstance().setUniqueUserIdentifier(userIdentifer);
    } else {
      sUserIdentifiers = userIdentifer;
    }
  }

  public static synchronized void setDebugMode(boolean debugMode) {
    Log.i(TAG, "Setting debug mode " + debugMode);
    sIsDebugMode = debugMode;
    if (sConfigured) {
      TapResearch.getInstance().setDebugMode(debugMode);
    }
  }

  public static synchronized void setNavigationBarText(String text) {
    sNavigationBarText = text;
    if (sConfigured) {
      TapResearch.getInstance().setActionBarText(text);
    }
  }

  public static synchronized void setNavigationBarColor(String hexColor) {
    sNavigationBarColorHex = hexColor;
    if (sConfigured) {
      // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" yields
      // 0xFFFF0000; an unparsable string throws IllegalArgumentException.
      int color = Color.parseColor(hexColor);
      TapResearch.getInstance().setActionBarColor(color);
    }
  }

  public static synchronized void setNavigationBarTextColor(String hexColor) {
    sNavigationBarTextColorHex = hexColor;
    if (sConfigured) {
      int color = Color.parseColor(hexColor);
      TapResearch.getInstance().setActionBarTextColor(color);
    }
  }

  /**
   * Each placement event is forwarded with the placement identifier as the Unity message argument.
   */
  static class SurveyPlacementListener implements TapResearchPlacementsListener {

    @Override
    public void onSurveyAvailable(String placementIdentifier) { 
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyAvailableWithPlacement", placementIdentifier);
    }

    @Override
    public void onSurveyNotAvailable(String placementIdentifier) {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyNotAvailableWithPlacement", placementIdentifier);
    }

    @Override
    public void onSurveyModalOpened(String placementIdentifier) {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyModalOpenedWithPlacement", placementIdentifier);
    }

    @Override
    public void onSurveyModalClosed(String placementIdentifier) {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyModalDismissedWithPlacement", placementIdentifier);
    }
  }

  /**
   * These callbacks carry no placement, so an empty string is sent as the message argument.
   */
  static class SurveyModalListener implements TapResearchSurveyListener {

    @Override
    public void onSurveyAvailable() {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyAvailable", "");
    }

    @Override
    public void onSurveyNotAvailable() {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyNotAvailable", "");
    }

    @Override
    public void onSurveyModalOpened() {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyModalOpened", "");
    }

    @Override
    public void onSurveyModalClosed() {
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchSurveyModalDismissed", "");
    }
  }

  static class RewardListener implements TapResearchOnRewardListener {

    @Override
    public void onDidReceiveReward(int rewardAmount, String transactionIdentifier, String currencyName, int payoutEvent, String offerIdentifier) {
      // For example, 50, "tx1", "coins", 1, "offerA" becomes "50|tx1|coins|1|offerA".
      String message = rewardAmount + "|" + transactionIdentifier + "|" + currencyName + "|" + payoutEvent + "|" + offerIdentifier;
      UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchDidReceiveReward", message);
    }
  }

  /**
   * Posts itself to the main looper from its constructor; a null identifier selects the SDK's
   * no-argument showSurvey.
   */
  static class ShowSurvey implements Runnable {
    private String mSurveyIdentifier = null;

    ShowSurvey() {
      new Handler(Looper.getMainLooper()).post(this);
    }

    ShowSurvey(String surveyIdentifier) {
      mSurveyIdentifier = surveyIdentifier;
      new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
      if (mSurveyIdentifier == null) {
        TapResearch.getInstance().showSurvey();
      } else {
        TapResearch.getInstance().showSurvey(mSurveyIdentifier);
      }
    }
  }

  static class ConfigureAction implements Runnable {

    private final String mApiToken;

    ConfigureAction(String apiToken) {
      mApiToken = apiToken;
      new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
      // Only logged; configuration still proceeds with the stored activity.
      if (sCurrentActivity.getApplication() == null) {
        Log.d(TAG, "appliction is null");
      }

      // Must precede the getInstance calls below, which register listeners on the configured
      // instance.
      TapResearch.configure(mApiToken, sCurrentActivity);
      sRewardListener = new RewardListener();
      TapResearch.getInstance().setOnRewardListener(sRewardListener);
      sSurveyModalListener = new SurveyModalListener();
      TapResearch.getInstance().setSurveyListener(sSurveyModalListener);
      sSurveyPlacementListener = new SurveyPlacementListener();
      TapResearch.getInstance().setPlacementsListener(sSurveyPlacementListener);

      // Set with the replay under the class lock that the setters take, so a setter called meanwhile
      // either is replayed or forwards its value itself.
      synchronized (TRUnityBridge.class) {
        // Set first so that the setters called below take their forwarding branch; Java's
        // reentrant monitor lets them re-acquire this lock.
        sConfigured = true;
        // The setter now forwards this value to the SDK.
        if (sUserIdentifiers != null && sUserIdentifiers.length() > 0) {
          setUniqueUserIdentifier(sUserIdentifiers);
        }

        // Only true is replayed; false is never forwarded during replay.
        if (sIsDebugMode) {
          setDebugMode(sIsDebugMode);
        }

        if (sNavigationBarText != null) {
          setNavigationBarText(sNavigationBarText);
        }

        if (sNavigationBarColorHex != null) {
          setNavigationBarColor(sNavigationBarColorHex);
        }

        if (sNavigationBarTextColorHex != null) {
          setNavigationBarTextColor(sNavigationBarTextColorHex);
        }
      }
    }
  }
}
