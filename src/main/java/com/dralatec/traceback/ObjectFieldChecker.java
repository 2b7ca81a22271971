/*
 * Predicate applied to each field visited while searching an object.
 */
package com.dralatec.traceback;

/**
 * Tells whether a field found while searching an object is the one wanted.
 */
public interface ObjectFieldChecker {
    boolean check(ObjectField field);
}
