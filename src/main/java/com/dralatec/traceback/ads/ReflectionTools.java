package com.dralatec.traceback.ads;

@SuppressWarnings("rawtypes")
public final class ReflectionTools {

    private FieldFinder fieldFinder = new FieldFinder();

    private FieldCollector helper = new FieldCollector();

    public final FieldFinder getFieldFinder() {
        return this.fieldFinder;
    }

    public final FieldCollector getHelper() {
        return this.helper;
    }
}
