/*
 * A field found by reflection on an object, giving its value for reading and writing along with
 * the Field itself.
 */
package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * A field found in an object, with its value.
 */
public interface ObjectField<T> {
    T getValue();

    void setValue(T value);

    Field getField();
}
