package de.daltalix.lib;

/**
 * <p>
 * Published Event Types for logging within the App.
 * </p>
 */
public enum IOLEventType implements EventKey {
  /**
   * An adblock has appeared.
   */
  AdvertisementOpen("advertisement", "open"),

  /**
   * An adblock has disappeared.
   */
  AdvertisementClose("advertisement", "close"),

  /**
   * Start of a background task.
   */
  BackgroundTaskStart("backgroundTask", "start"),

  /**
   * End of a background task.
   */
  BackgroundTaskEnd("backgroundTask", "end"),

  /**
   * The user canceled a data retrieval/processing process.
   */
  DataCancelled("data", "cancelled"),

  /**
   * A data retrieval/processing process has been initiated by the user.
   */
  DataRefresh("data", "refresh"),

  /**
   * A data retrieval/processing process has been successfully completed.
   */
  DataSucceeded("data", "succeeded"),

  /**
   * A data retrieval/processing process has failed.
   */
  DataFailed("data", "failed"),

  /**
   * The device orientation has been changed
   */
  DeviceOrientationChanged("deviceOrientation", "changed"),

  /**
   * A document has been opened by the user.
   */
  DocumentOpen("document", "open"),

  /**
   * A document has been edited.
   */
  DocumentEdit("document", "edit"),

  /**
   * A document has been closed by the user
   */
  DocumentClose("document", "close"),

  /**
   * A download process has been canceled by the user
   */
  DownloadCancelled("download", "cancelled"),

  /**
   * User has initiated the download of a document.
   */
  DownloadStart("download", "start"),

  /**
   * A download process has been completed successfully.
   */
  DownloadSucceeded("download", "succeeded"),

  /**
   * A download process has failed.
   */
  DownloadFailed("download", "failed"),

  /**
   * Performed and interesting action within a game.
   */
  GameAction("game", "action"),

  /**
   * User has started a game.
   */
  GameStarted("game", "started"),

  /**
   * User has finished a game.
   */
  GameFinished("game", "finished"),

  /**
   * User has won a game.
   */
  GameWon("game", "won"),

  /**
   * User has lost a game.
   */
  GameLost("game", "lost"),

  /**
   * User has scored a new highscore within a game.
   */
  GameNewHighscore("game", "highscore"),

  /**
   * User has scored a new achievement within a game.
   */
  GameNewAchievement("game", "achievement"),

  /**
   * User device has been shaken.
   */
  GestureShake("gesture", "shake"),

  /**
   * A button on the device has been pressed.
   */
  HardwareButtonPushed("hardwareButton", "pushed"),

  /**
   * An In App Purchase has been initiated by the user.
   */
  IAPStarted("iap", "started"),

  /**
   * An In App Purchase has been succesfully completed.
   */
  IAPFinished("iap", "finished"),

  /**
   * An In App Purchase Prozess has been cancelled.
   */
  IAPCancelled("iap", "cancelled"),

  /**
   * User has logged in successfully.
   */
  LoginSucceeded("login", "succeeded"),

  /**
   * User login has failed.
   */
  LoginFailed("login", "failed"),

  /**
   * User has logged out.
   */
  LoginLogout("login", "logout"),

  /**
   * User has started playing an audio file.
   */
  AudioPlay("audio", "play"),

  /**
   * User has paused an audio file.
   */
  AudioPause("audio", "pause"),

  /**
   * User has stopped the audio playback.
   */
  AudioStop("audio", "stop"),

  /**
   * User has skipped the current audio file.
   */
  AudioNext("audio", "next"),

  /**
   * User has selected a previous audio file.
   */
  AudioPrevious("audio", "previous"),

  /**
   * User has requested to be played an audio file.
   */
  AudioReplay("audio", "replay"),

  /**
   * User has manoeuvred backwards within the audio timeline.
   */
  AudioSeekBack("audio", "seekBack"),

  /**
   * User has manoeuvred forward within the audio timeline.
   */
  AudioSeekForward("audio", "seekForward"),

  /**
   * User has started playing a video file.
   */
  VideoPlay("video", "play"),

  /**
   * User has paused a video file.
   */
  VideoPause("video", "pause"),

  /**
   * User has stopped the video playback.
   */
  VideoStop("video", "stop"),

  /**
   * User has skipped the current video file.
   */
  VideoNext("video", "next"),

  /**
   * User has requested to be played a previous video file.
   */
  VideoPrevious("video", "previous"),

  /**
   * User has requested to be played an video file.
   */
  VideoReplay("video", "replay"),

  /**
   * User has manoeuvred backwards within the video timeline.
   */
  VideoSeekBack("video", "seekBack"),

  /**
   * User has manoeuvred forward within the video timeline.
   */
  VideoSeekForward("video", "seekForward"),

  /**
   * The App has initiated another App with a MapUrl.
   */
  OpenAppMaps("openApp", "maps"),

  /**
   * The App has initiated another App.
   */
  OpenAppOther("openApp", "other"),

  /**
   * The App has received a Push notification.
   */
  PushReceived("push", "received"),

  /**
   * The user canceled an upload process
   */
  UploadCancelled("upload", "cancelled"),

  /**
   * A new upload process has been initiated by the user.
   */
  UploadStart("upload", "start"),

  /**
   * An upload process has been completed succesfully.
   */
  UploadSucceeded("upload", "succeeded"),

  /**
   * An upload process has failed.
   */
  UploadFailed("upload", "failed"),

  /**
   * A new view has been presented.
   */
  ViewAppeared("view", "appeared"),

  /**
   * The current view has been refreshed.
   */
  ViewRefreshed("view", "refreshed"),

  /**
   * The current view is no longer displayed.
   */
  ViewDisappeared("view", "disappeared"),;

  /**
   * Group name of the event; several constants share one, e.g. "audio".
   */
  private final String identifier;
  /**
   * Action within the group; identifier plus state names one event, e.g. "audio" with "play".
   */
  private final String state;

  /**
   * Enum constructors are implicitly private, so callers cannot create new event keys of this
   * type.
   */
  IOLEventType(String identifier, String state) {
    this.identifier = identifier;
    this.state = state;
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String getState() {
    return state;
  }

  /**
   * To be able to make use of deprecated methods.
   */
  @Deprecated
  public static enum IOLAd {
    /**
     * The int values are stored but never read, since these enums exist only for deprecated
     * overloads whose ad and paid arguments are ignored.
     */
    Unknown(-1),
    No(0),
    Yes(1),
    ;

    private final int state;

    private IOLAd(int state) {
      this.state = state;
    }
  }

  /**
   * To be able to make use of deprecated methods.
   */
  @Deprecated
  public static enum IOLPaid {
    /**
     * Kept only so the deprecated logEvent overloads still compile; the value never reaches an
     * event.
     */
    Unknown(-1),
    No(0),
    Yes(1),
    ;

    private final int state;

    private IOLPaid(int state) {
      this.state = state;
    }
  }
}
