package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.JsCallback;

import org.json.JSONObject;

final class MopubJsCallback implements JsCallback {
    private static long maskLong = 0L;
    private static int maskInt = 0;
    private static char maskChar = '\u6250';
    private MopubVastIntegration adapter;
    private Runnable onDone;

    MopubJsCallback(MopubVastIntegration adapter, Runnable onDone) {
        this.adapter = adapter;
        this.onDone = onDone;
    }

    @Override
    public void onResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(decryptString("", "", (char) 62921, -664747500, "\u0000\u0000\u0000\u0000"))) {
                String integrationError = (String) jsonObject.remove(decryptString("", "", (char) 62921, -664747500, "\u0000\u0000\u0000\u0000"));
                adapter.getAgent().sendErrorForIntegration(decryptString("", "", (char) 0, 0, "\u0000\u0000\u0000\u0000"), integrationError, decryptString("", "", (char) 2718, 84535061, "\u0000\u0000\u0000\u0000"), null, jsonObject);
            } else {
                adapter.getAgent().copyJSONEntries(adapter.locateUserData, jsonObject);
                // Only forwarded while no network has been located yet
                if (adapter.mediationNetwork == null
                        && adapter.locateUserData.has(decryptString("", "", (char) 50597, 0, "\u0000\u0000\u0000\u0000"))) {
                    String value = adapter.locateUserData.optString(decryptString("", "", (char) 50597, 0, "\u0000\u0000\u0000\u0000"), null);
                    adapter.setMediationNetwork(value);
                }
            }
        }
        catch (Exception exception) {
            adapter.getAgent().sendErrorForIntegration(decryptString("", "", (char) 0, 0, "\u0000\u0000\u0000\u0000"), decryptString("", "", (char) 0, -84892674, "\u0000\u0000\u0000\u0000"), decryptString("", "", (char) 2718, 84535061, "\u0000\u0000\u0000\u0000"), exception);
        }
        onDone.run();
    }

    @Override
    public void onError(String error) {
        adapter.getAgent().sendErrorForIntegration(decryptString("", "", (char) 0, 0, "\u0000\u0000\u0000\u0000"), error, decryptString("", "", (char) 2718, 84535061, "\u0000\u0000\u0000\u0000"), null);
        onDone.run();
    }

    // Decodes an obfuscated string constant
    private static String decryptString(String input, String key, char xorChar, int shift, String seed) {
        char[] seedChars = seed != null ? seed.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] inputChars = input != null ? input.toCharArray() : null;
        if (inputChars.length == 0) return "";
        char[] keyState = keyChars.clone();
        char[] seedState = seedChars.clone();
        keyState[0] = (char) (keyState[0] ^ xorChar);
        seedState[2] += (char) shift;
        int length = inputChars.length;
        char[] output = new char[length];
        for (int index = 0; index < length; index++) {
            StateMixer.mixState(keyState, seedState, index);
            output[index] = (char) (inputChars[index] ^ keyState[(index + 3) % 4] ^ maskLong ^ maskInt ^ maskChar);
        }
        String decoded = new String(output);
        return decoded.intern();
    }

}
