/*
 * Fluent builder for a FieldDefinition. Each setter returns the builder for chaining, build
 * produces the definition, and reset lets the same builder describe another search.
 */
package com.dralatec.traceback;

/**
 * Builds a {@link FieldDefinition}.
 */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder addTypeToIgnore(Class typeToIgnore);

    FieldDefinition build();

    FieldDefinitionBuilder searchForExactType(boolean exact);

    FieldDefinitionBuilder searchInSuperclass(boolean search);

    /**
     * Overload that also sets the limit that getSuperLevelLimit reports.
     */
    FieldDefinitionBuilder searchInSuperclass(boolean search, int levelLimit);

    FieldDefinitionBuilder setTypeToFind(Class type);

    FieldDefinitionBuilder skipFields(int count);

    FieldDefinitionBuilder addModifiersToInclude(int modifiers);

    FieldDefinitionBuilder addModifiersToExclude(int modifiers);

    FieldDefinitionBuilder reset();
}
