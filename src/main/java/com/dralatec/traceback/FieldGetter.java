/*
 * Supplies the fields of the given object that a search walks through.
 */
package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * Gives the fields of an object to search in.
 */
public interface FieldGetter {
    Field[] get(Object object);
}
