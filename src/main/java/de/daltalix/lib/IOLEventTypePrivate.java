package de.daltalix.lib;

/**
 * Events the library logs by itself; package private so apps can only log IOLEventType values.
 */
enum IOLEventTypePrivate implements EventKey {

  /**
   * The App has started.
   */
  ApplicationStart("application", "start"),

  /**
   * The App has entered the background.
   */
  ApplicationEnterBackground("application", "enterBackground"),

  /**
   * The App has entered the foreground from the background.
   */
  ApplicationEnterForeground("application", "enterForeground"),

  /**
   * The App has crashed.
   */
  ApplicationCrashed("application", "crashed"),

  /**
   * The internet connection has been established.
   */
  InternetConnectionEstablished("internetConnection", "established"),

  /**
   * The internet connection has been lost.
   */
  InternetConnectionLost("internetConnection", "lost"),

  /**
   * The internet interface has been changed (WiFi to GSM, or GSM/UTMS, LTE)
   */
  InternetConnectionSwitchedInterface("internetConnection", "switchedInterface"),

  /**
   * The webview has been initialized.
   */
  WebViewInit("webView", "init"),
  ;

  private final String identifier;
  private final String state;

  private IOLEventTypePrivate(String identifier, String state) {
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
   * Orientation codes exposed through getState, from 0 for unknown up to 3 for square.
   */
  public enum DeviceOrientationType {
    Unknown(0),
    Portrait(1),
    Landscape(2),
    Square(3),
    ;

    private final int state;

    private DeviceOrientationType(int state) {
      this.state = state;
    }

    public int getState() {
      return state;
    }
  }
}
