package de.daltalix.lib;

/**
 * Codes that force specific config behaviours on the library.
 */
public enum IOLConfigCode {
  /**
   * Resets the config expiration date.
   */
  C1("C1", "TTL-Update"),

  /**
   * The cached config will be deleted. The library falls back to the default config that has been packaged with the library.
   */
  C2("C2", "Default-Config-Fallback"),

  /**
   * Forces the library to delete the cached config and load it again.
   */
  C3("C3", "Force-Config-Update");

  /**
   * Short code used in toString, e.g. "C1(TTL-Update)".
   */
  final String code;
  final String message;

  /**
   * @param code    the short code
   * @param message human readable message
   */
  private IOLConfigCode(String code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return code + "(" + message + ")";
  }
}
