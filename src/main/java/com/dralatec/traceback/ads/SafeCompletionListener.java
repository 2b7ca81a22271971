/*
 * Wraps a MediaPlayer completion listener so that a tracking listener runs first and the original
 * listener runs after it. Failures in the tracking listener are caught and logged through
 * ErrorLogger with a false flag, so the original still gets the callback. The class-wide counters
 * opState and opBase are rewritten on each call, and the returned results do not depend on them.
 */
package com.dralatec.traceback.ads;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

public final class SafeCompletionListener implements OnCompletionListener {
   private static int opState = 0;
   private static long xorKey = 5751968922227347868L;
   private OnCompletionListener originalListener;
   private OnCompletionListener trackingListener;
   private static int opBase = 1;

   public SafeCompletionListener(OnCompletionListener original, OnCompletionListener tracking) {
      this.originalListener = original;
      this.trackingListener = tracking;
   }

   @Override
   public final void onCompletion(MediaPlayer mp) {
      int step = opBase + 23;
      opState = step % 128;
      try {
         // A null trackingListener raises NullPointerException here, which this catch also
         // handles.
         this.trackingListener.onCompletion(mp);
      } catch (Exception e) {
         ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), e, false);
      }

      // The original listener is optional, and any exception it throws is not caught.
      if (this.originalListener != null) {
         this.originalListener.onCompletion(mp);
      }

      int tailStep = opBase + 75;
      opState = tailStep % 128;
   }

   // Decodes an obfuscated string literal
   private static String decodeString(String scrambledStr) {
      if (scrambledStr == null || scrambledStr.isEmpty()) return "";
      int headStep = opState + 39;
      opBase = headStep % 128;

      char[] scrambledChars;
      if (scrambledStr == null) {
         scrambledChars = null;
      } else {
         int branchStep = opBase + 95;
         opState = branchStep % 128;
         scrambledChars = scrambledStr.toCharArray();
      }

      // Scrambles the characters with CharShuffler using xorKey. For each index from 4 on, the
      // character is then XORed with one of the first four characters (i % 4) and with the low
      // bits of xorKey*(i-4).
      char[] descrambledChars = CharShuffler.shuffleChars(xorKey, scrambledChars);

      for(int i = 4; i < descrambledChars.length; ++i) {
         descrambledChars[i] = (char)(descrambledChars[i] ^ descrambledChars[i % 4] ^ (int)(xorKey * (long)(i - 4)));
         int loopStep = opState + 87;
         opBase = loopStep % 128;
      }

      // Drops the first four characters. If the array is shorter than four, the negative count
      // makes the String constructor throw.
      String ret = new String(descrambledChars, 4, descrambledChars.length - 4);
      int tail = opState + 67;
      opBase = tail % 128;
      // Both branches return ret, so the counter has no effect on the result.
      return tail % 2 == 0 ?ret:ret;
   }
}
