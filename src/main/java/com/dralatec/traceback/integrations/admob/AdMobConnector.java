/*
 * Lets the AdMob rewarded-video integration report through the agent. initialize adds one ad
 * listener built on this connector, and that listener may store the ad SDK's internal version with
 * setSiv once it finds one. getSdkVersion returns whatever setSiv stored last, so it reads null
 * until a version is stored. The getter and setter share the object's lock, so a value written on
 * one thread is seen by a reader on another.
 */
package com.dralatec.traceback.integrations.admob;

import android.content.Context;

import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;

/**
 * Connector of the AdMob integration: adds its listeners and keeps the ad SDK's internal version (siv),
 * which the listeners read from the ads the SDK shows.
 */
class AdMobConnector extends DralatecConnector {
    private String siv;

    AdMobConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // The listener gets this connector so that it can call setSiv back on the same object.
        addAdListener(new AdMobRewardedVideoIntegration(this));
    }

    /**
     * @return the ad SDK's internal version found in a shown ad, or null while none was found
     */
    final synchronized String getSiv() {
        return siv;
    }

    final synchronized void setSiv(String siv) {
        this.siv = siv;
    }

    @Override
    public String getConnectorName() {
        return null;
    }

    @Override
    public String getConnectorDisplayName() {
        return null;
    }

    @Override
    public String getConnectorVersion() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return getSiv();
    }

    @Override
    public String getMinAgentVersion() {
        return null;
    }

    @Override
    public String getMinSdkVersion() {
        return null;
    }

    @Override
    public String getMaxSdkVersion() {
        return null;
    }
}
