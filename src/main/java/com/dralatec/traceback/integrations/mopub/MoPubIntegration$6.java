package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.AdReport;
import com.dralatec.traceback.SafeRunnable;

final class MoPubIntegration$6 extends SafeRunnable {
    private MopubVastIntegration owner;
    private MopubVastIntegration.AdReportCallback handler;
    private AdReport report;

    MoPubIntegration$6(MopubVastIntegration owner, MopubVastIntegration.AdReportCallback handler, AdReport report) {
        this.owner = owner;
        this.handler = handler;
        this.report = report;
    }

    @Override
    public final void safeRun() throws Exception {
        this.handler.onAdReport(this.report);
    }
}
