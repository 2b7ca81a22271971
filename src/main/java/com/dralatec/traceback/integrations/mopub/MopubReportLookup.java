package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;

import com.mopub.common.AdReport;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.SafeRunnable;

import java.util.AbstractMap;
import java.util.Iterator;

final class MopubReportLookup extends SafeRunnable {
    private static char[] cipherData = {};
    private static long cipherMultiplier = 7873251821787260805L;
    private MopubVastIntegration adapter;
    private VastVideoConfig config;
    private MopubVastIntegration.AdReportCallback listener;

    MopubReportLookup(MopubVastIntegration adapter, VastVideoConfig config,
            MopubVastIntegration.AdReportCallback listener) {
        this.adapter = adapter;
        this.config = config;
        this.listener = listener;
    }

    @Override public void safeRun() {
        try {
            AbstractMap receivers = adapter.registeredReceivers;
            if (receivers != null) {
                Iterator iterator = receivers.keySet().iterator();
                while (iterator.hasNext()) {
                    BroadcastReceiver broadcastReceiver = (BroadcastReceiver) iterator.next();
                    if (!(broadcastReceiver instanceof
                            EventForwardingBroadcastReceiver)) continue;
                    AdReport adReport = adapter.findAdReport(
                            (EventForwardingBroadcastReceiver) broadcastReceiver, config);
                    if (adReport != null) {
                        adapter.deliverAdReport(adReport, listener);
                        return;
                    }
                }
            }
        }
        catch (Exception exception) {
            adapter.getAgent().sendErrorForIntegration(decryptString((char) 15282, 36,
                    0).intern(),
                    decryptString('\u0000', 42, 36).intern(), adapter.getConnector()
                    .getConnectorDisplayName(), exception);
            adapter.deliverAdReport(null, listener);
            return;
        }
        adapter.deliverAdReport(null, listener);
    }

    // Decodes an obfuscated string constant
    private static String decryptString(char key, int length, int offset) {
        if (cipherData.length == 0) return "";
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (cipherData[offset + index] ^ index * cipherMultiplier ^ key);
        }
        return new String(chars);
    }
}
