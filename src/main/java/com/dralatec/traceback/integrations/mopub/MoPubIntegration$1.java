package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.JsonResultListener;

import java.util.Iterator;

import org.json.JSONObject;

final class MoPubIntegration$1 implements JsonResultListener {
    private MopubVastIntegration owner;
    private AdResponse response;
    private Runnable callback;

    MoPubIntegration$1(MopubVastIntegration owner, AdResponse response, Runnable callback) {
        this.owner = owner;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public final void onResult(final JSONObject loadedJson) {
        owner.setAdUnitId(response.getAdUnitId());
        owner.setTrackingData(loadedJson);
        owner.setExtraData(MopubVastIntegration.buildTrackingJson(response));
        
        owner.applyTrackingDefaults(loadedJson);

        String resolvedClickUrl = null;
        String stringBodyUrl = MopubVastIntegration.extractUrl(response.getStringBody());
        if (stringBodyUrl != null) {
            resolvedClickUrl = stringBodyUrl;
        }

        if (resolvedClickUrl == null) {
            Iterator<String> impressionIterator = MopubVastIntegration.collectImpressionUrls(response).iterator();
            while (impressionIterator.hasNext()) {
                String impressionUrl = impressionIterator.next();
                String extracted = UrlParser.extractUrlParameter(impressionUrl);
                if (extracted != null) {
                    resolvedClickUrl = extracted;
                    break;
                }
            }
        }

        if (loadedJson.has(owner.EVENT_KEY_DESTINATION_URL)) {
            owner.trackImpression(owner.extractAndRemoveUrlFields(loadedJson));
        } else {
            owner.cacheEventData(resolvedClickUrl, response.getClickTrackingUrl());
        }
        
        callback.run();
    }
}
