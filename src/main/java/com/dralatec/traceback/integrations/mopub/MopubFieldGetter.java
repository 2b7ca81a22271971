/*
 * Supplies reflected field lists to code expecting a FieldGetter, delegating every lookup to the
 * agent of its MoPub integration.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

final class MopubFieldGetter implements FieldGetter {
    private MopubVastIntegration adapter;

    MopubFieldGetter(MopubVastIntegration adapter) {
        this.adapter = adapter;
    }

    @Override
    public Field[] get(Object object) {
        // The agent is fetched from the adapter on each call, so whatever agent the adapter
        // currently returns is used.
        return adapter.getAgent().getFields(object, true);
    }
}
