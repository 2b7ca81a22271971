/*
 * Static helpers for an ad-tracking layer: they pull query parameters, hosts and identifiers out
 * of URLs, compare version strings, copy or strip a fixed set of JSON keys, run regex extraction,
 * compute an HMAC and decrypt an AES payload. Most literal strings come from decode, which reads
 * slices of a char table that the static initializer loads through initStringTable before any
 * method can run, so that table and stringKey are state shared by every caller. The URL helpers
 * chain: getHost unwraps nested URLs through decodeNestedUrl, while extractPackageName and
 * extractAmazonId first run fullyUrlDecode. showAlert hands an AlertTask to the main thread, and
 * the dialog's button is wired to DismissListener.
 */
package com.dralatec.traceback.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clock {
  // Encoded character table that all strings of this class are decoded from
  private static char[] stringTable;
  /**
   * Mixed into every decoded char together with the char's index, so equal table chars at
   * different positions decode differently.
   */
  private static long stringKey;
  /**
   * Prepended to the key tail in computeHmac to form the second key half.
   */
  private static final String secretPrefix;

  static {
    // Must run before anything calls decode; static initialization order guarantees the table is
    // set before secretPrefix and before any method body runs.
    initStringTable();
    secretPrefix = new String(new char[]{});
  }

  @TargetApi(Build.VERSION_CODES.CUPCAKE)
  public static void executeTask(AsyncTask<Object, Object, Object> task, Object... params) {
    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor is
    // named to let tasks run in parallel; older releases only offer execute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    } else {
      task.execute(params);
    }
  }

  public static String getUrlParameter(String url, String param) {
    try {
      // Rewrites one decoded sequence into the same separator that decodeNestedUrl and getHost
      // split on, so the sanitizer sees every parameter.
      url = url.replace(decode(0, '\ue1a8', 5).intern(), decode(5, '\udde9', 1).intern());
      UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
      if (sanitizer.hasParameter(param)) {
        return sanitizer.getValue(param);
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Splits str on regex, drops the text before the first match, cuts each remaining piece at the
   * first occurrence of a second decoded pattern and glues the regex text back in front. Example:
   * str "xAfooAbar" with regex "A" (and no cut pattern present) gives ["Afoo", "Abar"]. The prefix
   * is the regex string itself, so it reads back as the matched text only when regex holds no
   * metacharacters; an exception stops the loop and the parts collected so far are returned.
   */
  public static List<String> splitWithDelimiter(String str, String regex) {
    List<String> parts = new ArrayList<String>();
    try {
      String[] tokens = str.split(regex);
      for (int i = 1; i < tokens.length; i++) {
        String p = tokens[i].split(decode(6, '\u2e9b', 5).intern())[0];
        p = regex + p;
        parts.add(p);
      }
    } catch (Exception e) {
      ErrorLogger.logError(decode(11, '\0', 21).intern(), decode(32, '\0', 14).intern() + regex + decode(46, '\0', 15).intern(), e, false);
    }
    return parts;
  }

  /**
   * Looks past the first marker char, splits the rest into parameters and key/value pairs,
   * URL-decodes each value, and recurses into the first value that starts with either decoded
   * prefix, so the innermost embedded URL wins. With no such value, or on any error, the URL comes
   * back unchanged.
   */
  private static String decodeNestedUrl(String url) {
    if (url.contains(decode(61, '\u525b', 1).intern())) {
      try {
        String rightPart = url.substring(url.indexOf(decode(61, '\u525b', 1).intern()) + 1);
        String[] parts = rightPart.split(decode(5, '\udde9', 1).intern());
        for (String p : parts) {
          String[] kv = p.split(decode(62, '\0', 1).intern());
          // Parameters without a value are skipped; only kv[1] is used, so a value holding the
          // key/value separator is cut there.
          if (kv.length > 1) {
            String fullValue = URLDecoder.decode(kv[1], decode(63, '\u1ee2', 5).intern());
            if (fullValue.startsWith(decode(68, '\0', 7).intern()) || fullValue.startsWith(decode(75, '\0', 8).intern())) {
              return decodeNestedUrl(fullValue);
            }
          }
        }
      } catch (Exception e) {
        ErrorLogger.logError(decode(11, '\0', 21).intern(), decode(83, '\0', 29).intern() + url, e, false);
      }
    }
    return url;
  }

  /**
   * Strips characters matching a decoded pattern, splits both strings into parts, skips the equal
   * leading parts and compares the first differing pair as integers. Example: parts [1,2,10]
   * against [1,2,9] gives 1, because 10 > 9. When one list is a prefix of the other the longer
   * wins, so [1,2] against [1,2,0] gives -1. A non-numeric differing part throws
   * NumberFormatException to the caller.
   */
  public static int compareVersions(String a, String b) {
    a = a.replaceAll(decode(112, '\0', 7).intern(), "");
    b = b.replaceAll(decode(112, '\0', 7).intern(), "");
    String[] aParts = a.split(decode(119, '\u96ec', 2).intern());
    String[] bParts = b.split(decode(119, '\u96ec', 2).intern());
    int i = 0;
    while (i < aParts.length && i < bParts.length && aParts[i].equals(bParts[i])) {
      i++;
    }
    if (i < aParts.length && i < bParts.length) {
      return Integer.signum(Integer.valueOf(aParts[i]).compareTo(Integer.valueOf(bParts[i])));
    }
    return Integer.signum(aParts.length - bParts.length);
  }

  /**
   * Wall-clock time, which can jump when the device clock changes; use getElapsedRealtime for
   * intervals.
   */
  public static long getTimeMillis() {
    Calendar calendar = Calendar.getInstance();
    return calendar.getTimeInMillis();
  }

  /**
   * Monotonic milliseconds since boot, counting deep sleep.
   */
  public static long getElapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Removes the seven tracked keys and the two extra keys from payload in place.
   */
  public static void removeTrackedKeys(JSONObject payload) {
    List<String> allKeys = getKeyNames();
    // getKeyNames builds a fresh list on every call, so adding the extras here leaves
    // hasAnyValue's key set untouched.
    allKeys.add(JsonKeys.FIRST_EXTRA_KEY);
    allKeys.add(JsonKeys.SECOND_EXTRA_KEY);
    for (String key : allKeys) {
      payload.remove(key);
    }
  }

  /**
   * Builds a new object holding the same nine keys; opt yields null for a missing key and putting
   * null into a JSONObject stores nothing, so the copy only holds keys that payload has.
   */
  public static JSONObject copyTrackedKeys(JSONObject payload) {
    List<String> allKeys = getKeyNames();
    allKeys.add(JsonKeys.FIRST_EXTRA_KEY);
    allKeys.add(JsonKeys.SECOND_EXTRA_KEY);
    JSONObject keysCopy = new JSONObject();
    for (String key : allKeys) {
      try {
        keysCopy.put(key, payload.opt(key));
      }
      catch (JSONException e) {
      }
    }
    return keysCopy;
  }

  // Returns true as soon as one of the tracked keys holds a non-empty value
  public static boolean hasAnyValue(JSONObject payload) {
    // Checks only the seven tracked keys, not the two extras; a missing key reads as an empty
    // string.
    for (String key : getKeyNames()) {
      if (!TextUtils.isEmpty(payload.optString(key))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a new mutable list each time so callers may append to it.
   */
  private static List<String> getKeyNames() {
    List<String> allKeys = new ArrayList<String>();
    allKeys.add(JsonKeys.FIRST_TRACKED_KEY);
    allKeys.add(JsonKeys.SECOND_TRACKED_KEY);
    allKeys.add(JsonKeys.THIRD_TRACKED_KEY);
    allKeys.add(JsonKeys.FOURTH_TRACKED_KEY);
    allKeys.add(JsonKeys.FIFTH_TRACKED_KEY);
    allKeys.add(JsonKeys.SIXTH_TRACKED_KEY);
    allKeys.add(JsonKeys.SEVENTH_TRACKED_KEY);
    return allKeys;
  }

  public static SharedPreferences getPreferences(Context context) {
    // Every caller gets the same private preferences file, named by a decoded string.
    return context.getSharedPreferences(decode(121, '\ud52f', 16).intern(), android.content.Context.MODE_PRIVATE);
  }

  /**
   * Builds an HMAC key from slices of two halves, a head from keyHead and a tail from KeyMaterial,
   * joined by one decoded char; offsets both supplies slice bounds and indexes into itself. The
   * input is signed after stripping two characters, and the digest is returned Base64-encoded, or
   * null when anything throws.
   */
  public static String computeHmac(String hexValue) {
    String retval = null;
    final int[] offsets = new int[]{};
    final char[] keyHead = new char[]{};
    decode(137, '\u36df', 6).intern();
    for (int i = 0; i < 21; i++) {
      if (keyHead[i] % 2 == 0) {
        decode(143, '\0', 7).intern();
        break;
      }
    }
    final String head = new String(keyHead);
    for (int i = 0; i < 21; i++) {
      if (keyHead[i] % 3 == 0) {
        decode(150, '\u75a7', 7).intern();
        break;
      }
    }
    // The tail is combined with secretPrefix below to form the second key half.
    final String tail = KeyMaterial.getKeyPart();
    final String first = new String(new char[]{}) + head;
    final String second = secretPrefix + tail;
    // The HMAC key is put together from slices of both key halves
    final String hmacKey = first.substring(offsets[offsets[3]], offsets[offsets[3]] + offsets[2])
        + first.substring(offsets[offsets[14]], offsets[offsets[14]] + offsets[offsets[16]])
        + first.substring(offsets[5] + offsets[offsets[17]], offsets[5] + offsets[offsets[17]] + 4)
        + first.substring(offsets[offsets[13]], offsets[offsets[13]] + offsets[2])
        + first.substring(offsets[offsets[4]], offsets[offsets[4]] + offsets[10])
        + decode(157, '\u00c7', 1).intern()
        + second.substring(offsets[7] - (offsets[5] + offsets[offsets[17]]), offsets[7] - (offsets[5] + offsets[offsets[17]]) + offsets[2] - offsets[1])
        + second.substring(offsets[offsets[7] - 2], offsets[offsets[7] - 2] + offsets[6] - offsets[5])
        + second.substring(offsets[offsets[7] - 2] << 1, (offsets[offsets[7] - 2] << 1) + offsets[16] - offsets[13])
        + second.substring(offsets[12] - (offsets[7] - 2), offsets[12] - (offsets[7] - 2) + 1)
        + second.substring(offsets[12] - (offsets[7] - offsets[6] / 2) - 2, offsets[12] - (offsets[7] - offsets[6] / 2) - 2 + offsets[2]);
    // The same decoded charset is used for the key bytes and the message bytes, so both sides must
    // agree on it to reproduce the digest.
    try {
      final Mac mac = Mac.getInstance(new String(new char[]{}));
      mac.init(new SecretKeySpec(hmacKey.getBytes(decode(63, '\u1ee2', 5).intern()), mac.getAlgorithm()));
      // replaceAll treats each one-char pattern as a regex; inputs differing only in those
      // characters produce the same digest.
      final byte[] digest = mac.doFinal(hexValue.replaceAll(decode(158, '\0', 1).intern(), "").replaceAll(decode(159, '\u68fa', 1).intern(), "").getBytes(decode(63, '\u1ee2', 5).intern()));
      retval = Base64.encode(digest);
    }
    catch (Exception e) {
      // Errors are logged and retval stays null.
      LogUtils.LogError(decode(11, '\0', 21).intern(), decode(160, '\0', 7).intern() + e.getLocalizedMessage());
    }
    return retval;
  }

  /**
   * Base64-decodes the blob, skips its first 16 bytes, derives a 256-bit key from key and the hex
   * salt with one PBKDF iteration, and streams the rest through the cipher. On failure the error
   * is logged and whatever text was collected so far is returned, possibly none.
   */
  public static String decryptAes(String base64Blob, String key, String ivHex, String saltHex) {
    byte[] inputBytes = android.util.Base64.decode(base64Blob.getBytes(), android.util.Base64.DEFAULT);
    // A blob shorter than 16 bytes makes copyOfRange throw here, outside the try, so the caller
    // receives the exception.
    byte[] cipherBytes = Arrays.copyOfRange(inputBytes, 16, inputBytes.length);
    CipherInputStream in = null;
    StringBuilder collector = new StringBuilder();
    Cipher cipher = null;
    try {
      byte[] iv = hexToBytes(ivHex);
      byte[] salt = hexToBytes(saltHex);
      cipher = Cipher.getInstance(decode(167, '\0', 20).intern());
      PBEKeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, 1, 256);
      SecretKeyFactory factory = SecretKeyFactory.getInstance(decode(187, '\0', 34).intern(), decode(221, '\0', 2).intern());
      // Only the first block-size bytes of iv are used, so the hex IV must decode to at least one
      // block.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(iv, 0, cipher.getBlockSize()));
      in = new CipherInputStream(new ByteArrayInputStream(cipherBytes), cipher);
      String charset = decode(63, '\u1ee2', 5).intern();
      byte[] buffer = new byte[8192];
      // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192 bytes is
      // turned into text with the decoded charset.
      int read = in.read(buffer);
      while (read >= 0) {
        collector.append(new String(buffer, 0, read, charset));
        read = in.read(buffer);
      }
    } catch (Exception e) {
      ErrorLogger.logError(decode(11, '\0', 21).intern(), decode(223, '\u2ce0', 23).intern(), e, false);
    } finally {
      if (in != null) {
        // A failure while closing is ignored; the text already collected is still returned.
        try {in.close();} catch (IOException e) {}
      }
    }
    return collector.toString();
  }

  /**
   * Turns each pair of hex digits into one byte, high nibble first. Example: "0aff" gives 0*16+10
   * = 10 and 15*16+15 = 255, stored as byte -1. An odd length throws
   * StringIndexOutOfBoundsException on the last charAt.
   */
  private static byte[] hexToBytes(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Fully URL-decodes the input, then tries six patterns in order; matches() needs the whole
   * string to match, and group 1 of the first full match is returned. Null input or no match gives
   * null.
   */
  public static String extractPackageName(String url) {
    if (url != null) {
      url = fullyUrlDecode(url);
      final String[] patterns = { decode(246, '\0', 67).intern(), decode(313, '\uc4b6', 34).intern(), decode(347, '\0', 32).intern(), decode(379, '\ufea9', 36).intern(), decode(415, '\0', 43).intern(), decode(458, '\ud991', 49).intern() };
      for (int i = 0; i < patterns.length; ++i) {
        final Matcher matcher = Pattern.compile(patterns[i]).matcher(url);
        if (matcher.matches()) {
          return matcher.group(1);
        }
      }
    }
    return null;
  }

  /**
   * Same approach as extractPackageName with a single pattern.
   */
  public static String extractAmazonId(String url) {
    if (url != null) {
      url = fullyUrlDecode(url);
      final Matcher matcher = Pattern.compile(decode(507, '\u95d3', 38).intern()).matcher(url);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  /**
   * Parses the innermost URL; if URI rejects it, retries with the text before the first separator,
   * or failing that before the first marker char. Null results when both attempts fail or neither
   * char is present, and getHost itself can return null.
   */
  public static String getHost(String urlString) {
    String url = decodeNestedUrl(urlString);
    try {
      return new URI(url).getHost();
    } catch (URISyntaxException e) {
      try {
        if (url.contains(decode(5, '\udde9', 1).intern())) {
          String fragment = url.substring(0, url.indexOf(decode(5, '\udde9', 1).intern()));
          return new URI(fragment).getHost();
        } else if (url.contains(decode(61, '\u525b', 1).intern())) {
          String fragment = url.substring(0, url.indexOf(decode(61, '\u525b', 1).intern()));
          return new URI(fragment).getHost();
        }
      } catch (URISyntaxException e2) {
        LogUtils.LogError(decode(11, '\0', 21).intern(), decode(545, '\0', 29).intern() + url, e2);
      }
    }
    return null;
  }

  /**
   * Applies URLDecoder until the output stops changing, so "%2520" becomes "%20", then " ", then
   * stays. If the decoder throws, four fixed literal replacements run instead and their result is
   * returned without another decoder pass.
   */
  private static String fullyUrlDecode(String encoded) {
    String pre = encoded;
    while (true) {
      String decoded;
      try {
        decoded = URLDecoder.decode(pre, decode(63, '\u1ee2', 5).intern());
        if (decoded.equals(pre)) {
          return decoded;
        }
      }
      catch (Exception e) {
        // The decoder failed, so each escape sequence is replaced until nothing changes
        String target = decode(574, '\0', 3).intern();
        String replacement = decode(577, '\ue3a4', 1).intern();
        // Each loop reruns replace until a pass changes nothing.
        while (!(decoded = pre.replace(target, replacement)).equals(pre)) {
          pre = decoded;
        }
        target = decode(578, '\0', 3).intern();
        replacement = decode(61, '\u525b', 1).intern();
        while (!(decoded = pre.replace(target, replacement)).equals(pre)) {
          pre = decoded;
        }
        target = decode(581, '\u9186', 3).intern();
        replacement = decode(62, '\0', 1).intern();
        while (!(decoded = pre.replace(target, replacement)).equals(pre)) {
          pre = decoded;
        }
        target = decode(584, '\0', 3).intern();
        replacement = decode(587, '\0', 1).intern();
        while (!(decoded = pre.replace(target, replacement)).equals(pre)) {
          pre = decoded;
        }
        // After the last loop decoded equals pre, so this holds every replacement made.
        return decoded;
      }
      pre = decoded;
    }
  }

  /**
   * Can be called from any thread; the dialog itself is built on the main thread.
   */
  public static void showAlert(final Context context, final String message) {
    MainThread.runOnMainThread(new AlertTask(context, message));
  }

  public static List<String> findMatches(String value, String regex) {
    // Collects every group of every match, or whole matches when regex has no groups.
    return matchGroups(value, regex, false);
  }

  public static List<String> findAllMatches(String value, JSONArray regexArray) {
    List<String> matches = new ArrayList<String>();
    for (int i = 0; i < regexArray.length(); i++) {
      // Results are concatenated in array order; an empty regex matches at each position, so "ab"
      // adds three empty strings.
      matches.addAll(matchGroups(value, regexArray.optString(i), false));
    }
    return matches;
  }

  /**
   * Returns the first result of the first regex that yields a non-null one; a group that did not
   * take part is null, so the next regex is then tried.
   */
  public static String findFirstMatch(String value, JSONArray regexArray) {
    if (regexArray != null) {
      for (int i = 0; i < regexArray.length(); i++) {
        final List<String> matches = matchGroups(value, regexArray.optString(i), true);
        String firstMatch = (matches.size() > 0) ? matches.get(0) : null;
        if (firstMatch != null) {
          return firstMatch;
        }
      }
    }
    return null;
  }

  /**
   * Without groups each whole match is added; with groups every group 1..n is added, null for
   * groups that did not match. Example: "a1b2" with "([a-z])(\d)" gives [a, 1, b, 2], and with
   * stopAfterFirst only [a]. An invalid regex throws PatternSyntaxException to the caller.
   */
  private static List<String> matchGroups(String value, String regex, boolean stopAfterFirst) {
    List<String> rv = new ArrayList<String>();
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(value);
    while (matcher.find()) {
      if (matcher.groupCount() == 0) {
        rv.add(matcher.group());
        if (stopAfterFirst) {
          return rv;
        }
      } else {
        for (int g = 1; g <= matcher.groupCount(); g++) {
          rv.add(matcher.group(g));
          if (stopAfterFirst) {
            return rv;
          }
        }
      }
    }
    return rv;
  }

  public static String findFirstQueryParam(String url, JSONArray paramNames) {
    for (int i = 0; i < paramNames.length(); i++) {
      // getUrlParameter returns null both when the name is absent and when parsing fails, so
      // either case moves on to the next name.
      String value = getUrlParameter(url, paramNames.optString(i));
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Each output char is table[offset + i] XOR (i * stringKey) XOR key; the long product is cut to
   * its low 16 bits by the casts. A table that failed the length check in initStringTable
   * short-circuits before any indexing.
   */
  private static String decode(int offset, char key, int length) {
    if (stringTable.length == 0) return "";
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      // At i = 0 the product is 0, so the first char depends only on the table and key.
      chars[i] = (char) (int) (stringTable[offset + i] ^ i * stringKey ^ key);
    }
    return new String(chars);
  }

  /**
   * Reads the bytes as ISO-8859-1, one char per byte, then views them as big-endian two-byte
   * chars; fewer than 588 chars leaves an empty table. A missing charset becomes
   * IllegalStateException, which fails class initialization.
   */
  static void initStringTable() {
    try {
      char[] table = new char[588];
      java.nio.CharBuffer data = ByteBuffer.wrap(""
          .getBytes("ISO-8859-1")).asCharBuffer();
      if (data.remaining() < 588) table = new char[0]; else data.get(table, 0, 588);
      stringTable = table;
      stringKey = 2556827621548443408L;
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  // Shows the alert on the main thread.
  static final class AlertTask extends SafeRunnable {

    /**
     * Key schedule for decodeString; each call works on its own clone.
     */
    private static int[] keyWords = {};
    private Context context;
    private String message;

    AlertTask(Context context, String message) {
      this.context = context;
      this.message = message;
    }

    /**
     * Builds the dialog with a decoded title and a neutral button labelled by decoded text; an
     * AlertDialog needs a context that can host windows, such as an Activity.
     */
    @Override
    public final void safeRun() {
      final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this.context).create();
      dialog.setTitle(decodeString(new int[]{}, 14).intern());
      dialog.setMessage(message);
      dialog.setButton(DialogInterface.BUTTON_NEUTRAL, decodeString(new int[]{}, 2).intern(), new DismissListener(this));
      dialog.show();
    }

    /**
     * Each int packs two chars, high 16 bits first, and each pair of ints forms a four-char block
     * deciphered by BlowfishCipher with false as its third argument. encoded must hold an even
     * number of ints, and length may not exceed twice its size; with 8 ints, 16 chars result and
     * the title call keeps the first 14.
     */
    private static String decodeString(int[] encoded, int length) {
      if (encoded.length == 0) return "";
      char[] block = new char[4];
      char[] data = new char[encoded.length << 1];
      int[] key = keyWords.clone();
      // Each pair of ints holds four chars that are deciphered as one block
      for (int i = 0; i < encoded.length; i += 2) {
        block[0] = (char) (encoded[i] >> 16);
        block[1] = (char) encoded[i];
        block[2] = (char) (encoded[(i + 1)] >> 16);
        block[3] = (char) encoded[(i + 1)];
        BlowfishCipher.cipherBlock(block, key, false);
        data[(i << 1)] = block[0];
        data[((i << 1) + 1)] = block[1];
        data[((i << 1) + 2)] = block[2];
        data[((i << 1) + 3)] = block[3];
      }
      return new String(data, 0, length);
    }
  }

  // The alert's button: it closes the alert.
  static final class DismissListener implements DialogInterface.OnClickListener {
    private AlertTask owner;

    DismissListener(AlertTask owner) {
      this.owner = owner;
    }

    /**
     * Whatever button value arrives in which, the dialog is closed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
  }
}
