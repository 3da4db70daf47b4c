package de.daltalix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * <b>Generic Documentation</b></br>
 * The {@link IOLSession} class is the main interface between an app and the DaltaLix library.
 * It provides access to all core logging functionalities including calls to retrieve the multiIdentifier value and libary related status
 * information.
 * <p>
 * <pre>{@code
 * public class SampleDataSource extends Application {
 *
 *   {@literal @}Override
 *   public void onCreate() {
 *     super.onCreate();
 *     IOLSession.initIOLSession(this,"YourOfferIdentifier",
 *      "YourHybridIdentifier", "YourCustomerDataIdentifier", true);
 *   }
 * }
 * }</pre>
 * {@link IOLSession} has to be initialized before any other method is used on it.
 * <p>
 * The methods of the different {@link IOLSession} phases are listed as follows:
 * </p>
 * <ul>
 * <li>{@link IOLSession#logEvent(IOLEventType)}: Basic logging method which logs an {@link
 * Event} by a given {@link IOLEventType}</li>
 * <li>{@link IOLSession#logEvent(IOLEventType, String, String)}: This logging method expects the following parameters:
 * {@link IOLEventType}, category, comment.</li>
 * <li>{@link IOLSession#startSession()}: Restarts a session after it had been
 * terminated with the {@link IOLSession#terminateSession()}</li>
 * <li>{@link IOLSession#sendLoggedEvents()}: Sends all logged events. The data dispatch is performed in a seperate {@link Thread}.</li>
 * <li>{@link IOLSession#terminateSession()}: This method terminates the {@link IOLSession}. No events can be logged until the
 * {@link IOLSession} has been restarted with a {@link IOLSession#startSession()} method call. Note: After this method has been called all
 * stored (unsent) DaltaLix {@link Event}s will be deleted!</li>
 * </ul>
 */
public final class IOLSession {

  /**
   * Single session per process, created under the class lock in initIOLSession.
   */
  private static IOLSession instance;

  private final String offerIdentifier;
  private final String hybridIdentifier;

  /**
   * Attributes which can be changed during the Session.
   */
  private volatile boolean debugModeEnabled = false;
  private String customerData;

  private final Context appContext;

  private final TrackingThread trackingThread;
  private Thread dispatchThread = null;
  private RemoteConfig config;

  private EventStore eventCache;
  /**
   * Events logged but not yet handed to a dispatcher; read and replaced only on the tracking
   * thread.
   */
  private JSONArray pendingEvents = new JSONArray();

  /**
   * Number of started but not stopped activities; zero means the app is in the background.
   */
  private int activityCount = 0;
  private volatile boolean sessionActive = true;
  /**
   * True while no activity is started, so the next start runs the foreground logic once.
   */
  private boolean inBackground = true;
  private boolean firstStart = true;

  private final ComponentSet deviceInfoCollector = new ComponentSet();
  private final CompositeListener lifecycleListeners = new CompositeListener();

  private IOLSession(Context context, String offerIdentifier, String hybridIdentifier, String customerData, boolean enableDebug,
      boolean enableDeviceIDs) {
    // Holds the application context so an activity passed in is not kept alive.
    appContext = context.getApplicationContext();
    this.offerIdentifier = ParameterSanitizer.sanitize(offerIdentifier);
    this.hybridIdentifier = ParameterSanitizer.sanitize(hybridIdentifier);
    this.customerData = ParameterSanitizer.sanitize(customerData);
    this.debugModeEnabled = enableDebug;
    DeviceIdLogging.setEnabled(enableDeviceIDs);
    trackingThread = new TrackingThread();
  }

  /**
   * Starting the thread must precede postTask, because the handler is created in start; repeated
   * calls return early.
   */
  private void initTracking() {
    if (trackingThread.isStarted()) {
      return;
    } else {
      trackingThread.start();
    }
    postTask(new SessionTask() {
      @Override
      public void execute() {

        eventCache = new EventStore(appContext);

        // Runs on the tracking thread, so the exception is caught and logged by SessionTask
        // instead of reaching the caller.
        if (!RemoteConfig.hasBundledConfig(appContext)) {
          throw new RuntimeException(
              "The DaltaLix default config file could not be found!"
                  + " Please make sure you included the DaltaLix Library correctly (see Integration Guide)!");
        }
      }
    });
    startSessionInternal();
  }

  /**
   * @deprecated Use {@link #initIOLSession(Context, String, boolean)} for disabling the debugging log.
   */
  @Deprecated
  public static void initIOLSession(final Context context, final String offerIdentifier) {
    initIOLSession(context, offerIdentifier, false);
  }

  /**
   * This convenience method sets the passed offerIdentifier and initializes the session. If the session has already been initialized
   * with a different offerIdentifier an {@link IllegalArgumentException} will be thrown.
   *
   * @param context         a Context, preferably an {@link Activity} or {@link Service}
   * @param offerIdentifier the offer identifier for this session
   * @param debugMode       enable or disable the logging behaviour. Choose **false** before publishing your App to the AppStores!
   */
  public static void initIOLSession(final Context context, final String offerIdentifier, boolean debugMode) {
    initIOLSession(context, offerIdentifier, null, null, debugMode);
  }

  /**
   * This convenience method sets all allowed identifier values and initializes the session. Should be called before any measurement
   * activities are done. If the session has already been initialized with a different offerIdentifier or hybridIdentifier an
   * {@link IllegalArgumentException} will be thrown.
   *
   * <p>Note: Provided values are not required to be unique on a global level.
   * Providing values that are unique and meaningful within a company is recommended.</p>
   *
   * @param context          a Context, preferably an {@link Activity} or {@link Service}
   * @param offerIdentifier  the offer identifier
   * @param hybridIdentifier the hybrid identifier
   * @param customerData     customer data
   * @param debugMode        enable or disable the logging behaviour. Choose **false** before publishing your App to the AppStores!
   */
  public static void initIOLSession(final Context context, final String offerIdentifier, final String hybridIdentifier,
      final String customerData,
      boolean debugMode) {
    initIOLSession(context, offerIdentifier, hybridIdentifier, customerData, debugMode, false);
  }

  /**
   * This convenience method sets all allowed identifier values and initializes the session. Should be called before any measurement
   * activities are done. If the session has already been initialized with a different offerIdentifier or hybridIdentifier an
   * {@link IllegalArgumentException} will be thrown.
   *
   * <p>Note: Provided values are not required to be unique on a global level.
   * Providing values that are unique and meaningful within a company is recommended.</p>
   *
   * @param context          a Context, preferably an {@link Activity} or {@link Service}
   * @param offerIdentifier  the offer identifier
   * @param hybridIdentifier the hybrid identifier
   * @param customerData     customer data
   * @param debugMode        enable or disable the logging behaviour. Choose **false** before publishing your App to the AppStores!
   * @param deviceIDs        enable or disable the logging of device IDs. Choose **false** before publishing your App to the Google Play
   *                         Store!
   */
  public synchronized static void initIOLSession(final Context context, final String offerIdentifier, final String hybridIdentifier,
      final String customerData,
      boolean debugMode, boolean deviceIDs) {
    // Checks run before the instance exists, so a bad first call leaves no half-built session.
    if (context == null) {
      throw new IllegalArgumentException("The context must not be null when initializing IOLSession");
    } else if (offerIdentifier == null || offerIdentifier.length() == 0) {
      throw new IllegalArgumentException("The offerIdentifier must not be null or an empty String when initializing IOLSession");
    } else if (instance == null) {
      instance = new IOLSession(context, offerIdentifier, hybridIdentifier, customerData, debugMode, deviceIDs);
      ParameterSanitizer.sanitizeWithLog(offerIdentifier, "offerIdentifier");
      ParameterSanitizer.sanitizeWithLog(hybridIdentifier, "hybridIdentifier");
      ParameterSanitizer.sanitizeWithLog(customerData, "customerData");
      Logger.logDebug("IOLSession initialized");
      Logger.logVerbose(String.format("DaltaLix library version: %s(%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
      Logger.logVerbose(String.format("DaltaLix build type: %s", BuildConfig.BUILD_TYPE));
    } else {
      // TextUtils.equals treats two nulls as equal, so a repeated call without hybridIdentifier
      // passes.
      if (!TextUtils.equals(offerIdentifier, instance.offerIdentifier) || !TextUtils.equals(hybridIdentifier, instance.hybridIdentifier)) {
        throw new IllegalArgumentException("offerIdentifier or hybridIdentifier must not change");
      }
      /**
       * Attributes which can be changed during the Session.
       */
      instance.debugModeEnabled = debugMode;
      instance.setCustomerDataInternal(customerData);
      setDeviceIDsEnabled(deviceIDs);
    }
    // Also runs on repeat calls; initTracking returns early once the thread has started.
    instance.initTracking();
  }

  static IOLSession getInstance() {
    if (instance == null) {
      throw new RuntimeException(
          "IOLSession must be initialized with IOLSession.initIOLSession() before any method can be used on IOLSession!");
    }
    return instance;
  }

  /**
   * Returns the library version.
   *
   * @return the version string of this library
   */
  public static String getVersion() {
    return BuildConfig.VERSION_NAME;
  }

  /**
   * @deprecated Use {@link #requestMultiIdentifier(MultiIdentifierCallback)} instead.
   */
  @Deprecated
  public static void getMultiIdentifier() {
    // nothing to do here
  }

  /**
   * Request the multiIdentifier. Uses the given {@code callback} to return the result asynchronously.
   *
   * @param callback that will receive the multiIdentifier {@link String}
   */
  public static void requestMultiIdentifier(MultiIdentifierCallback callback) {
    getInstance().fetchMultiIdentifier(callback);
  }

  private void fetchMultiIdentifier(final MultiIdentifierCallback callback) {
    postTask(new SessionTask() {
      // Created on the calling thread, so the callback is delivered on that thread's looper, not
      // the tracking thread.
      Handler mHandler = new Handler();

      @Override
      void execute() {
        String result;
        try {
          RequestBuilder builder = new RequestBuilder(appContext);
          builder.addLibraryInfo().addClientInfo();
          // Escapes each double quote with a backslash, e.g. {"a":1} becomes {\"a\":1}.
          result = builder.getRequestJson().toString().replaceAll("\\\"", "\\\\\"");
        } catch (Exception e) {
          Logger.logError(e + " while creating multiIdentifier: " + e.getMessage());
          // On failure the callback still fires, with an empty JSON object.
          result = "{}";
        }
        final String multiIdentifier = result;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onMultiIdentifier(multiIdentifier);
          }
        });
      }
    });
  }

  /**
   * Returns true if internal logging is enabled.
   *
   * @return if internal logging is enabled
   */
  public static boolean isDebugModeEnabled() {
    return getInstance().debugModeEnabled;
  }

  /**
   * Enables internal logging.
   *
   * @param enabled true if internal logging should be enabled, false otherwise
   */
  public static void setDebugModeEnabled(boolean enabled) {
    getInstance().debugModeEnabled = enabled;
  }

  /**
   * Returns the offerIdentifier.
   *
   * @return the offerIdentifier of the session
   */
  public static String getOfferIdentifier() {
    return getInstance().offerIdentifier;
  }

  /**
   * Package private method for internal use only.
   *
   * @return the Application Context of the offerApp
   */
  Context getApplicationContext() {
    return appContext;
  }

  /**
   * Package private method for internal use only
   *
   * @return the hybridIdentifier value of the session
   */
  String getHybridIdentifierInternal() {
    return hybridIdentifier;
  }

  private synchronized String getCustomerDataInternal() {
    return this.customerData;
  }

  private synchronized void setCustomerDataInternal(String customerData) {
    this.customerData = ParameterSanitizer.sanitizeWithLog(customerData, "customerData");
  }

  /**
   * Sets customer data
   *
   * @param customerData customer data
   */
  public static void setCustomerData(String customerData) {
    getInstance().setCustomerDataInternal(customerData);
  }

  /**
   * Returns the current customer data
   *
   * @return customer data
   */
  public static String getCustomerData() {
    return getInstance().getCustomerDataInternal();
  }

  /**
   * Entry point for basic technical event logging.
   *
   * @param eventType the eventType to log
   */
  public static void logEvent(IOLEventType eventType) {
    logEvent(eventType, null, null);
  }

  /**
   * Entry point for common event logging.
   *
   * @param eventType the eventType to log
   * @param category  custom category of the event
   * @param comment   custom comment of the event
   */
  public static void logEvent(IOLEventType eventType, String category, String comment) {
    category = ParameterSanitizer.sanitizeWithLog(category, "category");
    comment = ParameterSanitizer.sanitizeWithLog(comment, "comment");
    EventLogger.logEventWithParams(eventType, category, comment);
  }

  /*
    Deprecated versions of logEvents.
   */

  /**
   * @see IOLSession#logEvent(IOLEventType, String, String)
   * @deprecated The paid parameter will be ignored.
   */
  @Deprecated
  public static void logEvent(IOLEventType eventType, String category, String comment, IOLEventType.IOLPaid paid) {
    logEvent(eventType, category, comment);
  }

  /**
   * @see IOLSession#logEvent(IOLEventType, String, String)
   * @deprecated The ad and paid parameters will be ignored.
   */
  @Deprecated
  public static void logEvent(IOLEventType eventType, String category, String comment, IOLEventType.IOLAd ad,
      IOLEventType.IOLPaid paid) {
    logEvent(eventType, category, comment);
  }

  /**
   * Logs the beginning of a new {@link Activity}.
   */
  public static void onActivityStart() {
    getInstance().handleActivityStart();
  }

  /**
   * Logs the ending of an {@link Activity}
   */
  public static void onActivityStop() {
    getInstance().handleActivityStop();
  }

  private void handleActivityStart() {
    // Activity callbacks are assumed to arrive on one thread; the counter is not synchronized.
    activityCount++;

    // only process first start call
    if (inBackground) {

      // Cached events are loaded before the config and stalled events, so the merge puts stalled
      // ones in front.
      loadCachedEvents();
      sendCachedEvents();

      Logger.logDebug("Checking config onActivityStart");
      loadConfig();

      if (firstStart) {
        firstStart = false;
        mergeStalledEvents();
        EventLogger.logEvent(IOLEventTypePrivate.ApplicationStart);
        notifyAppStart();
      }

      EventLogger.logEvent(IOLEventTypePrivate.ApplicationEnterForeground);
      startDeviceInfoCollection();
      notifyAppResume();
    }
    // Cleared after every start, so a second activity's start skips the block above.
    inBackground = false;
  }

  private void handleActivityStop() {
    activityCount--;
    // Only the last stop makes the count zero and marks the app as in background.
    inBackground = activityCount == 0;

    // only process last stop call
    if (inBackground) {

      notifyAppPause();
      stopDeviceInfoCollection();
      EventLogger.logEvent(IOLEventTypePrivate.ApplicationEnterBackground);
      // Dispatch is queued before archiving, so archiving saves what dispatch left pending.
      dispatchEvents(true);
      archiveEvents();
    }
  }

  /**
   * Returns whether or not the collection of deviceIDs is enabled.
   *
   * @return true if deviceID logging is enabled, false otherwise
   */
  public static boolean getDeviceIDsEnabled() {
    return DeviceIdLogging.getEnabled();
  }

  /**
   * Enables / disables the logging of device Ids.
   *
   * @param enabled true if device Ids should be collected
   */
  public static void setDeviceIDsEnabled(boolean enabled) {
    DeviceIdLogging.setEnabled(enabled);
  }

  /**
   * Logs the given {@link Event}. It will be stored until the number of pending events reaches maxBulkEvents
   * or a manual call on {@link IOLSession#sendLoggedEvents()}. This limit is determined by the library config.
   *
   * @param event An {@link Event} to be logged.
   */
  void logEventInternal(final Event event) {
    postTask(new SessionTask() {
      @Override
      void execute() {
        if (!sessionActive) {
          Logger.logInfo(
              String.format("%s.%s not logged because IOLSession has been terminated.", event.getType().getIdentifier(),
                  event.getType()
                      .getState()));
          return;
        } else if (!config.isEventActive(event.getType())) {
          Logger.logEventDisabled(event);
          return;
        }
        // Config is set by loadConfig, which startSessionInternal queues before any event task.
        pendingEvents.put(event.getJson());
        Logger.logEventLogged(event);
      }
    });
    // Not forced, so it only sends once maxBulkEvents events are pending.
    dispatchEvents(false);
  }

  /**
   * Restarts a new session. It automatically called by {@link IOLSession#initIOLSession(Context, String, String, String, boolean)}.
   * No {@link Event}s can be logged between {@link IOLSession#terminateSession()} and
   * {@link IOLSession#startSession()}.
   */
  public static void startSession() {
    getInstance().startSessionInternal();
  }

  private void startSessionInternal() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        if (!sessionActive) {
          Logger.logInfo("IOLSession has been restarted.");
          sessionActive = true;
        }
      }
    });
    Logger.logDebug("Checking config onStartSession");
    loadConfig();

    dispatchEvents(true);
  }

  /**
   * Terminates the session. All previously logged events are lost and no new events can be logged until
   * {@link IOLSession#startSession()} has been called.
   */
  public static void terminateSession() {
    getInstance().terminateSessionInternal();
  }

  private void terminateSessionInternal() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        if (sessionActive) {
          Logger.logInfo("IOLSession has been terminated and " + pendingEvents.length() + " Events have been deleted!");
        }
        // Runs as a task, so events queued before this call are still added and then dropped here.
        sessionActive = false;
        eventCache.discardSending();
        pendingEvents = new JSONArray();
      }
    });
  }

  /**
   * Sends all logged {@link Event}s to the DaltaLix Data Center. This method is automatically called on {@link IOLSession#onActivityStop()}.
   */
  public static void sendLoggedEvents() {
    getInstance().dispatchEvents(true);
  }

  private void dispatchEvents(final boolean enforce) {
    postTask(new SessionTask() {
      @Override
      void execute() {

        // terminate if session is not active
        if (!sessionActive) {
          Logger.logDebug("Sending events aborted. Reason: IOLSession has been terminated!");
          return;
        }

        // terminate if last send process has not finished yet
        if (dispatchThread != null) {
          Logger.logDebug("Sending events aborted! Reason: still running another dispatch process!");
          return;
        }

        // terminate if no events are pending
        if (pendingEvents.length() == 0) {
          Logger.logDebug("Sending events aborted! Reason: no events to send!");
          return;
        }

        // terminate if less than allowed are pending and not enforced
        if (!enforce) {
          if (pendingEvents.length() < config.getMaxBulkEvents()) {
            Logger.logDebug(String.format(Locale.getDefault(),
                "Sending events aborted! Reason: number of collected events(%d) is less than maxBulkEvents(%d)", pendingEvents.length(),
                config.getMaxBulkEvents()));
            return;
          } else if (pendingEvents.length() > config.getMaxBulkEvents() && !NetworkUtil.isConnected() && pendingEvents.length() % config
              .getMaxBulkEvents() != 0) {
            Logger.logDebug("Sending events aborted. Reason: no internet connection!");
            return;
          }
        }

        StatsStore stats = StatsStore.loadStats(appContext);

        long eventCount = pendingEvents.length();
        // Events older than cacheSeconds are dropped and counted in stats.
        pendingEvents = EventAgeFilter.filterByAge(pendingEvents, config.getCacheSeconds());
        long filterCount = eventCount - pendingEvents.length();
        if (filterCount > 0) {
          stats.addDroppedEvents(filterCount);
        }

        // terminate if all events have been filtered out
        if (pendingEvents.length() == 0) {
          Logger.logInfo("Sending events aborted! Reason: no events to send!");
          return;
        }

        // terminate if no connection
        if (!NetworkUtil.isConnected()) {
          Logger.logDebug("Sending events aborted. Reason: no internet connection!");
          return;
        }

        JSONArray eventsToSend = pendingEvents;
        // The batch is swapped out and saved as sending first, so a crash mid-send can be
        // recovered by mergeStalledEvents.
        pendingEvents = new JSONArray();
        eventCache.saveSending(eventsToSend);
        dispatchThread = new Thread(new EventDispatcher(appContext, eventsToSend));
        dispatchThread.start();
      }
    });
  }

  void onDispatchFinished() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        eventCache.clearSending();
        dispatchThread = null;
      }
    });
  }

  /**
   * Merges the events of the last dispatch back into the pending events and archives them.
   */
  void restoreCachedEvents() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        if (eventCache.hasSending()) {
          JSONArray events = eventCache.loadSending();
          Logger.logDebug("Cached: " + pendingEvents.length() + " events.");
          Logger.logDebug("Reenqueued: " + events.length() + " events.");
          // Returned events go in front so the older ones stay first.
          pendingEvents = JsonArrays.concatArrays(events, pendingEvents);
          eventCache.saveEvents(pendingEvents);
          Logger.logDebug("Merged: " + pendingEvents.length() + " events.");
          Logger.logDebug("Events: " + pendingEvents.toString());
          eventCache.clearSending();
        }
        dispatchThread = null;
      }
    });
  }

  /**
   * Merges events left over from an unfinished dispatch into the pending events.
   */
  private void mergeStalledEvents() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        Logger.logVerbose("Checking for stalled events.");
        if (eventCache.hasSending()) {
          JSONArray events = eventCache.loadSending();
          Logger.logDebug("Cached: " + pendingEvents.length() + " events.");
          Logger.logVerbose("Reenqueued " + events.length() + " stalled events.");
          pendingEvents = JsonArrays.concatArrays(events, pendingEvents);
          Logger.logDebug("Merged: " + pendingEvents.length() + " events.");
          eventCache.clearSending();
        } else {
          Logger.logVerbose("No stalled events found.");
        }
      }
    });
  }

  /**
   * Archives the pending events.
   */
  private void archiveEvents() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        Logger.logVerbose("Archiving events: " + pendingEvents.length() + "\n" + pendingEvents.toString());
        eventCache.saveEvents(pendingEvents);
      }
    });
  }

  /**
   * Sends the logged events if archived events exist.
   */
  private void sendCachedEvents() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        JSONArray cachedEvents = eventCache.loadEvents();

        if (cachedEvents != null && cachedEvents.length() > 0) {
          // Goes through the public entry, which posts a forced dispatch as a new task.
          sendLoggedEvents();
        }
      }
    });
  }

  private void loadCachedEvents() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        // Keeps events already in memory rather than replacing them with the archived copy.
        if (pendingEvents == null || pendingEvents.length() <= 0) {
          pendingEvents = eventCache.loadEvents();
          Logger.logVerbose("Unarchived " + pendingEvents.length() + " cached events");
        } else {
          Logger.logVerbose(pendingEvents.length() + " cached events still in memory");
        }
      }
    });

  }

  private void startDeviceInfoCollection() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        deviceInfoCollector.start(appContext);
      }
    });
  }

  private void stopDeviceInfoCollection() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        deviceInfoCollector.stop(appContext);
      }
    });
  }

  private void notifyAppStart() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        lifecycleListeners.onAppStart(appContext);
      }
    });
  }

  private void notifyAppResume() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        lifecycleListeners.onAppResume(appContext);
      }
    });
  }

  private void notifyAppPause() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        lifecycleListeners.onAppPause(appContext);
      }
    });
  }

  private void loadConfig() {
    postTask(new SessionTask() {
      @Override
      void execute() {
        config = ConfigLoader.fetchConfig(appContext);
        Logger.logVerbose("Using config: " + config.toString());
      }
    });
  }

  void processConfigCode(final IOLConfigCode code) {
    postTask(new SessionTask() {
      @Override
      void execute() {
        Logger.logDebug("IOLSession starts processing code: " + code);
        // Every code resets the expiry first; C1 does nothing more.
        Date newDate = ConfigLoader.ConfigExpiry.resetExpiry(appContext);
        Logger.logDebug(code + ": Resetting config expiration date to " + newDate);

        if (code == IOLConfigCode.C2) {
          Logger.logDebug(code + ": Deleted current cached config: " + config.getConfigVersion());
          Logger.logDebug(code + ": Deleted config json\n" + config.toString());
          RemoteConfig.deleteCache(appContext);
          // C2 falls back to the bundled config without fetching, unlike C3.
          config = RemoteConfig.loadConfig(appContext);
          Logger.logDebug(code + ": Using default config: " + config.getConfigVersion());
          Logger.logDebug(code + ": Default config json\n" + config.toString());
        } else if (code == IOLConfigCode.C3) {
          Logger.logDebug(code + ": Deleted current cached config: " + config.getConfigVersion());
          Logger.logDebug(code + ": Deleted config json\n" + config.toString());
          RemoteConfig.deleteCache(appContext);
          config = ConfigLoader.fetchConfig(appContext);
          Logger.logDebug(code + ": Using config: " + config.getConfigVersion());
          Logger.logDebug(code + ": Config json\n" + config.toString());
        }
      }
    });
  }

  /**
   * All session state is changed only in tasks run in order on the tracking thread.
   */
  private synchronized void postTask(SessionTask task) {
    trackingThread.postToThread(task);
  }

  private static final class TrackingThread extends HandlerThread {

    private Handler handler;

    private TrackingThread() {
      super("TrackingThread");
    }

    @Override
    public void start() {
      // A second start throws IllegalThreadStateException; it is logged and the existing handler
      // is kept.
      try {
        super.start();
        handler = new Handler(getLooper());
      } catch (IllegalThreadStateException e) {
        Logger.logError("Please report the following stacktrace to DaltaLix.\n");
        Logger.logError(this.toString() + " TrackingThread has already been started. This is not intended use and should not happen.\n");
        Logger.logError(String.format("DaltaLix library version %s(%d)\n", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
      }
    }

    @Override
    public String toString() {
      return super.toString() + "_STATE[" + getState() + "]";
    }

    synchronized void postToThread(SessionTask task) {
      handler.post(task);
    }

    public boolean isStarted() {
      // True once start was called, even after the thread has ended.
      return this.isAlive() || (getState() != State.NEW);
    }
  }

  private static abstract class SessionTask implements Runnable {
    @Override
    public void run() {
      // Catches every exception so one failing task does not stop the tracking thread's looper.
      try {
        execute();
      } catch (Exception e) {
        Logger.logError("An unexpected Exception has been thrown. Please report the following stacktrace" +
            " to DaltaLix.\n");
        Logger.logError(String.format("DaltaLix library version %s(%d)\n", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        try {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          e.printStackTrace(pw);
          pw.close();
          Logger.logError(sw.toString());
        } catch (Exception e1) {
          if (isDebugModeEnabled()) {
            e.printStackTrace();
          }
        }
      }
    }

    abstract void execute();
  }

  public interface MultiIdentifierCallback {
    void onMultiIdentifier(String multiIdentifier);
  }

}
