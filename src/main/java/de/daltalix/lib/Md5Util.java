/*
 * Hashes a string with MD5 and renders the 16-byte digest as lowercase hex, logging failures and
 * returning an empty string or null instead of throwing.
 */
package de.daltalix.lib;

import java.security.MessageDigest;

final class Md5Util
{

  static String md5Hex(final String input)
  {
    if (input == null) return "";
    final byte[] digest = md5Digest(input.getBytes());

    if(digest == null) return "";
    try {
      final StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < digest.length; i++)
      {
        String s = Integer.toHexString(digest[i] & 0xFF);
        // Pads single-digit values, e.g. 0x0A gives "a" then "0a", keeping each byte two
        // characters.
        if (s.length() == 1) hexString.append('0');
        hexString.append(s);
      }

      return hexString.toString();
    } catch (final Exception e) {
      Logger.logError(e + " while creating hex string from md5 hash: " + e.getMessage());
    }
    return "";
  }

  static byte[] md5Digest(final byte[] input)
  {
    try {
      final MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(input);
      return md5.digest();
    } catch (final Exception e) {
      Logger.logError(e + " when creating md5 hash: " + e.getMessage());
    }
    // Null marks failure, and md5Hex maps it to an empty string.
    return null;
  }

}
