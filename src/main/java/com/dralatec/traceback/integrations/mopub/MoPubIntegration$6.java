package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.AdReport;
import com.dralatec.traceback.SafeRunnable;

final class MoPubIntegration$6 extends SafeRunnable {
    private MoPubIntegration owner;
    private MoPubIntegration.AdReportCallback handler;
    private AdReport report;

    MoPubIntegration$6(MoPubIntegration owner, MoPubIntegration.AdReportCallback handler, AdReport report) {
        this.owner = owner;
        this.handler = handler;
        this.report = report;
    }

    @Override
    public final void safeRun() throws Exception {
        this.handler.onAdReport(this.report);
    }
}
