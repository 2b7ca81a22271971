/*
 * Holds the settings for a field search: the type to find, how many fields to skip, whether the
 * type must match exactly, include and exclude modifier bitmasks, whether and how deep to search
 * superclasses, and types to ignore. The getters expose these settings through FieldDefinition.
 * The nested Builder sets fields directly on one shared instance, and build() returns that same
 * object. Builder calls made after build() therefore still change the definition already handed
 * out. configure() resets the object first, which also empties the ignored-types list.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

public final class FieldSearchCriteria implements FieldDefinition {
   private Class typeToFind;
   private int skipFields;
   private boolean exactType;
   private int includedModifiers;
   private int excludedModifiers;
   private boolean searchInSuperclass;
   private int superLevelLimit;
   private List<Class> typesToIgnore;

   public FieldSearchCriteria() {
      // The list must exist before resetToDefaults runs, because reset clears it in place and
      // would throw NullPointerException on a null list.
      this.typesToIgnore = new ArrayList<>();
      this.resetToDefaults();
   }

   /**
    * Restores exact-type matching to true and sets everything else to null, false or zero. The
    * ignored-types list is cleared rather than replaced, so any list reference taken earlier from
    * getTypesToIgnore becomes empty too.
    */
   final void resetToDefaults() {
      this.typeToFind = null;
      this.skipFields = 0;
      this.exactType = true;
      this.includedModifiers = 0;
      this.excludedModifiers = 0;
      this.searchInSuperclass = false;
      this.superLevelLimit = 0;
      this.typesToIgnore.clear();
   }

   public final void configure(Class typeToFind, int skipFields, boolean exactType, int includedModifiers, int excludedModifiers, boolean searchInSuperclass, int superLevelLimit) {
      // configure takes no ignored types, so resetting first means any earlier ignored types are
      // always dropped.
      this.resetToDefaults();
      this.typeToFind = typeToFind;
      this.skipFields = skipFields;
      this.exactType = exactType;
      this.includedModifiers = includedModifiers;
      this.excludedModifiers = excludedModifiers;
      this.searchInSuperclass = searchInSuperclass;
      this.superLevelLimit = superLevelLimit;
   }

   @Override
   public final Class getTypeToFind() {
      return this.typeToFind;
   }

   @Override
   public final int getSkipFields() {
      return this.skipFields;
   }

   @Override
   public final boolean shouldSearchForExactType() {
      return this.exactType;
   }

   @Override
   public final int getModifiersToInclude() {
      return this.includedModifiers;
   }

   @Override
   public final int getModifiersToExclude() {
      return this.excludedModifiers;
   }

   @Override
   public final boolean shouldSearchInSuperclass() {
      return this.searchInSuperclass;
   }

   @Override
   public final int getSuperLevelLimit() {
      return this.superLevelLimit;
   }

   @Override
   public final List<Class> getTypesToIgnore() {
      // Returns the live list, not a copy, so callers that modify it change these criteria.
      return this.typesToIgnore;
   }

   public static final class Builder implements FieldDefinitionBuilder {
      /**
       * A single instance is created per builder, and every setter mutates it directly.
       */
      private FieldSearchCriteria definition = new FieldSearchCriteria();

      @Override
      public final FieldDefinitionBuilder addTypeToIgnore(Class typeToIgnore) {
         this.definition.typesToIgnore.add(typeToIgnore);
         return this;
      }

      @Override
      public final FieldDefinition build() {
         return this.definition;
      }

      @Override
      public final FieldDefinitionBuilder searchForExactType(boolean exact) {
         this.definition.exactType = exact;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder searchInSuperclass(boolean search) {
         this.definition.searchInSuperclass = search;
         // This overload always stores -1 as the limit, while the two-argument form stores the
         // caller's value.
         this.definition.superLevelLimit = -1;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder searchInSuperclass(boolean search, int levelLimit) {
         this.definition.searchInSuperclass = search;
         this.definition.superLevelLimit = levelLimit;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder setTypeToFind(Class type) {
         this.definition.typeToFind = type;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder skipFields(int count) {
         this.definition.skipFields = count;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder addModifiersToInclude(int modifiers) {
         // Bits accumulate by OR: adding 0x1 and then 0x8 leaves 0x9. Only reset() can remove
         // bits.
         this.definition.includedModifiers = this.definition.includedModifiers | modifiers;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder addModifiersToExclude(int modifiers) {
         this.definition.excludedModifiers = this.definition.excludedModifiers | modifiers;
         return this;
      }

      @Override
      public final FieldDefinitionBuilder reset() {
         // Resets the shared instance, so any definition already returned by build() is reset as
         // well.
         this.definition.resetToDefaults();
         return this;
      }
   }
}
