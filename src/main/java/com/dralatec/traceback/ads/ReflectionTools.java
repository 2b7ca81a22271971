/*
 * Bundles one FieldFinder and one FieldCollector per instance; the getters return these same
 * objects, so callers share the finder's cached state.
 */
package com.dralatec.traceback.ads;

@SuppressWarnings("rawtypes")
public final class ReflectionTools {

    private FieldFinder fieldFinder = new FieldFinder();

    private FieldCollector fieldCollector = new FieldCollector();

    public final FieldFinder getFieldFinder() {
        return this.fieldFinder;
    }

    public final FieldCollector getFieldCollector() {
        return this.fieldCollector;
    }
}
