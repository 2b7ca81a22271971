/*
 * Describes one reflection search for a field: the type to find and whether it must match exactly,
 * how many fields to skip, the modifier masks to require or reject, the superclass depth, and the
 * types to ignore.
 */
package com.dralatec.traceback;

import java.util.List;

/**
 * What a reflection search for a field looks for.
 */
public interface FieldDefinition {
    Class getTypeToFind();

    int getSkipFields();

    boolean shouldSearchForExactType();

    int getModifiersToInclude();

    int getModifiersToExclude();

    boolean shouldSearchInSuperclass();

    int getSuperLevelLimit();

    List<Class> getTypesToIgnore();
}
