package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class MoPubIntegration$3$1 extends CallbackSafeRunnable {
    private static int branchState = 0;
    private static int branchSeed = 1;
    private static char[] encodedChars = {};
    private static long decodeKey = -5137153328119603900L;
    private MoPubIntegration$3 outer;

    MoPubIntegration$3$1(MoPubIntegration$3 outerInstance) {
        this.outer = outerInstance;
    }

    @Override
    public final void safeRun() {
        int step = branchState + 35;
        branchSeed = step % 128;

        JSONObject enriched = this.outer.owner.getAgent().copyJSONObject(this.outer.owner.getExtraData());
        try {
            enriched.put(this.outer.owner.EVENT_KEY_CLICK_URL, this.outer.owner.getClickUrl());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 36, 0).intern(), decode('\0', 25, 36).intern() + e.getLocalizedMessage());
            this.outer.owner.trackClick(enriched);
            return;
        }
        step = branchState + 33;
        branchSeed = step % 128;
        this.outer.owner.trackClick(enriched);
    }

    private static String decode(char c, int length, int offset) {
        int step = branchState + 51;
        branchSeed = step % 128;
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ c);
        }
        String str = new String(chars);
        step = branchSeed + 107;
        branchState = step % 128;
        return str;
    }
}
