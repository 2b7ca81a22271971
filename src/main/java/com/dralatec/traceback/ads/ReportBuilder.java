/*
 * Builds the JSON object for a report. It adds the install and update times from the package
 * helper and optional flags driven by the config state, then the user id. Attribution details from
 * the reporter are filled in next, then the connector manager's config and error JSON are merged.
 * Every key comes from decodeString reading a slice of a char table. A JSONException during the
 * puts is logged, and the partly filled object still goes through the later steps.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportBuilder {

    private static char[] encodedTable = {};

    public static JSONObject buildReport(
            String userId,
            LocalConfig reporter,
            ConnectorManager connectorManager,
            AppPackageHelper appPackageHelper,
            Context context,
            boolean newSession,
            ConfigState configState) {

        JSONObject data = new JSONObject();
        // Both times are added only when positive, so a zero or negative value from the helper
        // leaves its key out entirely.
        long firstInstallTime = appPackageHelper.getFirstInstallTime(context.getPackageName());
        long lastUpdateTime = appPackageHelper.getLastUpdateTime(context.getPackageName());

        try {
            if (firstInstallTime > 0) {
                data.put(
                        decodeString(0, '\0', 3).intern(),
                        firstInstallTime);
            }
            if (lastUpdateTime > 0) {
                data.put(
                        decodeString(3, '\ud621', 3).intern(),
                        lastUpdateTime);
            }
            // Flags are written only in one direction: true for a new session or consent, and
            // false when advertising id collection, version validation or attribution sending is
            // off; an absent key means the other state.
            if (newSession) {
                data.put(
                        decodeString(6, '\ud7e9', 2).intern(),
                        true);
            }
            if (configState.hasUserConsent()) {
                data.put(
                        decodeString(8, '\u4c8b', 5).intern(),
                        true);
            }
            if (!configState.isCollectAdvertisingId()) {
                data.put(
                        decodeString(13, '\0', 5).intern(),
                        false);
            }
            if (!configState.shouldValidateVersions()) {
                data.put(
                        decodeString(18, '\u7021', 6).intern(),
                        false);
            }
            if (!configState.shouldSendAttributionData()) {
                data.put(
                        decodeString(24, '\0', 5).intern(),
                        false);
            }
            // The user id is put unconditionally; org.json's put with a null value removes the
            // mapping, so a null id leaves no entry.
            data.put(
                    decodeString(29, '\0', 4).intern(),
                    userId);
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeString(33, '\0', 30).
                            intern(),
                    decodeString(63, '\ud905', 51).
                            intern(),
                    e);
        }
        // This uses the same setting that wrote the false flag above, so the reporter fills data
        // only when that flag was not written.
        if (configState.shouldSendAttributionData()) {
            reporter.fillReport(context, data);
        }
        // The merges sit outside the try, so they run even if one of the puts failed.
        JsonUtils.mergeJson(data, connectorManager.getConfigsJson());
        JsonUtils.mergeJson(data, connectorManager.getErrorsJson());

        return data;
    }

    // XORs a slice of the encoded table with a position-dependent mask and the key.
    private static String decodeString(int offset, char key, int length) {
        // Without this guard an empty table would throw on the first array read below.
        if (encodedTable.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The XOR is done in long arithmetic and only the low 16 bits survive the cast to
            // char; for i = 0 the mask is zero, so the first char is the table value XORed with
            // the key.
            chars[i] = (char) (int) (encodedTable[offset + i] ^ i * -7334924091616363802L ^ key);
        }
        return new String(chars);
    }
}
