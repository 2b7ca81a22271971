/*
 * Searches an object graph by reflection for a field that a caller-supplied checker accepts, and
 * separately gathers every String or String-list value reachable from a root. findField first
 * replays a remembered chain of fields for the root's class and settings through getCachedField.
 * Only if that fails does it run the recursive collectFields walk, whose tracked FieldList becomes
 * the new cache entry. collectFields descends depth-first into list elements, live weak-reference
 * referents and other field values whose class passes matchesFilter, skipping nulls, visited
 * objects and Activities below the root. Matches are returned as FieldValue wrappers that read and
 * write the field on its owning object when asked.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldCollector {
    /**
     * Read once at construction from the shared consent flag and used to gate most of the
     * diagnostic logging, so changing the flag later does not affect an existing collector.
     */
    private boolean debugEnabled;

    /**
     * Maps the settings of an earlier successful findField call to the chain of fields that led
     * from the root to the match; an entry is dropped when replaying it no longer yields an
     * accepted field.
     */
    private Map<CacheKey, FieldList> cache;

    public FieldCollector() {
        this.cache = new HashMap<CacheKey, FieldList>();
        this.debugEnabled = DralatecTracebackImpl.getInstance().getConsentFlag();
    }

    /**
     * Returns the first field accepted by checker, or null if none is found within depth levels.
     * The key uses the runtime classes of the root, checker and getter rather than the instances,
     * so two checkers of one class share a cache entry.
     */
    public final <T> ObjectField<T> findField(Object object,
                                  ObjectFieldChecker checker,
                                  FieldGetter getter,
                                  List<String> packagePrefixes,
                                  int depth,
                                  boolean restrictFakeFields)
    {
        // The start time feeds the elapsed-milliseconds figure appended to the debug messages.
        long startTime = System.currentTimeMillis();

        CacheKey cacheKey = new CacheKey(object.getClass(),
                checker.getClass(),
                getter.getClass(),
                packagePrefixes,
                depth);
        FieldList cachedPath = cache.get(cacheKey);
        ObjectField<T> field = null;
        if (cachedPath != null) {
            // Replays the remembered chain against this particular object; the result is checked
            // again because the values along the chain can differ from those of the object that
            // produced it.
            field = this.<T>getCachedField(object, cachedPath);

            if (field != null && checkField(checker, field)) {
                String msg = decodeString(0, '\u8693', 31).intern() +
                        (System.currentTimeMillis() - startTime) + decodeString(31, '\0', 2).intern();
                if (debugEnabled) LogUtils.LogDebug(decodeString(96, '\u9d42', 19).intern(), msg);

                return field;
            } else {
                String msg = decodeString(33, '\0', 21).intern();
                if (debugEnabled) {
                    LogUtils.LogError(decodeString(96, '\u9d42', 19).intern(), msg);
                }
                // A stale path is removed so that the fresh search below can store its
                // replacement.
                cache.remove(cacheKey);
            }
        }

        FieldList fieldList = new FieldList();
        List<ObjectField> potentialFields = new ArrayList<ObjectField>();
        // The identity-based visited set compares objects by reference, so equal but distinct
        // objects are each searched, while a cycle ends at its second visit. stopAtFirst is true,
        // so the FieldList left behind holds the path to the first match.
        collectFields(object, checker, getter, packagePrefixes, depth, 0,
            restrictFakeFields, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), fieldList, potentialFields, true);

        if (potentialFields.size() > 0) {
            String msg = decodeString(54, '\u8d5b', 21).intern() +
                    (System.currentTimeMillis() - startTime) + decodeString(31, '\0', 2).intern();
            if (debugEnabled) LogUtils.LogDebug(decodeString(96, '\u9d42', 19).intern(), msg);

            // The path is stored only when something matched; a failed search leaves no entry and
            // is repeated in full on the next call.
            cache.put(cacheKey, fieldList);
            // Index 0 is the first match in depth-first order.
            field = potentialFields.get(0);
        } else {
            String msg = decodeString(75, '\0', 21).intern();
            if (debugEnabled) {
                LogUtils.LogDebug(decodeString(96, '\u9d42', 19).intern(), msg);
            }
            field = null;
        }

        return field;
    }

    /**
     * Walks the recorded chain from the root, reading each field from the object produced by the
     * previous step, and returns a wrapper for the last field bound to its owner. For example, a
     * chain [a, b] reads root.a into an intermediate object and returns b wrapped with that object
     * as target. Any failure is logged without the debug gate and yields null, which findField
     * treats as a miss.
     */
    private <T> ObjectField<T> getCachedField(Object object, FieldList cachedPath) {

        try {
            Object curObject = object;
            Object parent = null;
            Field currentField = null;

            Iterator<Field> it = cachedPath.getFields().iterator();
            while (it.hasNext()) {
                parent = curObject;
                currentField = it.next();
                // Fields typed as WeakReference are unwrapped to their referent; if it has been
                // cleared, the next step reads from null and the exception ends the replay with
                // null.
                if (WeakReference.class.isAssignableFrom(currentField.getType())) {
                    curObject = ((WeakReference) currentField.get(curObject)).get();
                } else {
                    curObject = currentField.get(curObject);
                }
            }

            // Only the owner of the last field is kept, because the wrapper reads the final value
            // live.
            return new FieldValue<T>(currentField, parent);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(96, '\u9d42', 19).intern(), decodeString(115, '\0', 35).intern(), e);
        }

        return null;
    }

    /**
     * Visits the fields the getter returns for object, records matches in potentialFields and
     * recurses into candidates. With depth 2, the root's fields and the fields of objects they
     * reference are examined. A negative depth never equals currentDepth, so only the visited set
     * stops the walk. When fieldList is non-null, it mirrors the current chain of fields from the
     * root.
     */
    private void collectFields(Object object,
                               ObjectFieldChecker checker,
                               FieldGetter getter,
                               List<String> packagePrefixes,
                               int depth,
                               int currentDepth,
                               boolean restrictFakeFields,
                               Set<Object> visitedObjects,
                               FieldList fieldList,
                               List<ObjectField> potentialFields,
                               boolean stopAtFirst)
    {
        // The depth test comes first, so an object reached exactly at the limit is neither marked
        // visited nor searched.
        if (currentDepth == depth || object == null || visitedObjects.contains(object)) {
            return; // No object provided to search, or max depth reached, or already been checked, skip...
        }

        // Activities are only searched at the top level.
        if (currentDepth > 0 && object instanceof Activity) return;

        // Marked before its fields are scanned, so a field pointing back to this object or to an
        // ancestor ends at once.
        visitedObjects.add(object);

        try {
            for (Field field: getter.get(object)) {
                // Opens private fields for the reads below and for later reads and writes through
                // the returned wrapper.
                field.setAccessible(true);
                try {
                    if (fieldList != null) {
                        // Pushed before the check so that, if this field or something beneath it
                        // matches, the chain still contains it when the loop breaks.
                        fieldList.track(field);
                    }

                    ObjectField<?> objField = wrapField(field, object);
                    // A checker that throws counts as a non-match through checkField. A matching
                    // field is not descended into.
                    if (checkField(checker, objField)) {
                        potentialFields.add(objField);
                    } else {
                        boolean collectionField = false;

                        // Every list element is searched without the package filter; null elements
                        // return immediately.
                        if (field.get(object) instanceof List) {
                            for (Object listObj: ((List) field.get(object)).toArray()) {
                                collectFields(listObj, checker, getter, packagePrefixes,
                                        depth, currentDepth+1, restrictFakeFields, visitedObjects, fieldList,
                                        potentialFields, stopAtFirst);
                            }

                            collectionField = true;
                        }

                        // A live weak reference is followed to its referent when fake fields are restricted.
                        boolean followedReference = false;
                        if (!collectionField && field.get(object) instanceof WeakReference) {
                            WeakReference ref = (WeakReference) field.get(object);
                            if (ref.get() != null && restrictFakeFields
                                    && matchesFilter(ref.get(), packagePrefixes)) {
                                collectFields(ref.get(), checker, getter, packagePrefixes,
                                        depth, currentDepth + 1, restrictFakeFields, visitedObjects, fieldList,
                                        potentialFields, stopAtFirst);
                                followedReference = true;
                            }
                        }

                        // The general case descends into the field's value if its class passes the
                        // filter. For a weak reference that was not followed, that value is the
                        // WeakReference object itself.
                        if (!collectionField && !followedReference
                                && matchesFilter(field.get(object), packagePrefixes)) {
                            collectFields(field.get(object), checker, getter, packagePrefixes,
                                    depth, currentDepth + 1, restrictFakeFields, visitedObjects, fieldList,
                                    potentialFields, stopAtFirst);
                        }
                    }

                    // The tracked path is kept when the search stops at the first match.
                    if (stopAtFirst && potentialFields.size() > 0) {
                        // Each enclosing call reaches this test after its recursive call returns
                        // and breaks as well, leaving fieldList holding every field from the root
                        // down to the match.
                        break;
                    }

                    if (fieldList != null) {
                        // Pops the innermost occurrence; lastIndexOf matters because the same
                        // Field can appear more than once when objects of one class nest.
                        fieldList.untrack(field);
                    }
                } catch (IllegalAccessException e) {
                    LogUtils.LogError(decodeString(96, '\u9d42', 19).intern(),
                            decodeString(150, '\ubb6b', 7).intern() + e.getLocalizedMessage());
                }

            }
        } catch (Throwable e) {
            // Failures outside a single field's read, such as from the getter or setAccessible,
            // abandon the rest of this object but keep the matches already collected.
            LogUtils.LogError(decodeString(96, '\u9d42', 19).intern(), decodeString(157, '\0', 25).intern(), e);
        }
    }

    /**
     * Collects every String value and every String-list element reachable from object within depth
     * levels, in depth-first order. No path is tracked, the search does not stop at the first
     * match, and weak references are followed because restrictFakeFields is passed as true.
     */
    public final List<String> findStrings(Object object,
                                          List<String> packagePrefixes,
                                          int depth)
    {
        ObjectFieldChecker stringChecker = new ObjectFieldChecker() {
            @Override
            public final boolean check(ObjectField objectField) {
                // A list qualifies when it is non-empty and its first element is a String; later
                // elements are not checked here.
                return objectField.getField().getType() != null &&
                        objectField.getValue() != null &&
                        (
                                objectField.getValue() instanceof String ||
                                (objectField.getValue() instanceof List && ((List) objectField.getValue()).size() > 0 && ((List) objectField.getValue()).get(0) instanceof String)
                        );
            }
        };

        FieldGetter allFieldGetter = new FieldGetter() {
            @Override
            public final Field[] get(Object object) {
                FieldFinder finder = new FieldFinder();
                // Fields come from the object's runtime class, not from the declared type of the
                // field that led to it.
                return finder.getAllFields(object.getClass(), true, -1);
            }
        };

        List<ObjectField> fields = new ArrayList<ObjectField>();
        this.collectFields(object, stringChecker, allFieldGetter, packagePrefixes, depth, 0, true, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), null, fields, false);

        List<String> strings = new ArrayList<String>();
        for (ObjectField field: fields) {
            // Each match holds either a single String or a List, whose entries are flattened in
            // order. The value is read again here, so a field that changed to null since the check
            // adds null.
            if (!(field.getValue() instanceof List)) {
                strings.add((String)field.getValue());
            } else {
                for (String string: (List<String>)field.getValue()) {
                    strings.add(string);
                }
            }
        }

        return strings;
    }

    /**
     * Turns any Exception thrown by a checker, such as a ClassCastException from an unexpected
     * value, into false, so one field cannot end the walk.
     */
    private static boolean checkField(ObjectFieldChecker checker, ObjectField<?> field) {
        try {
            return checker.check(field);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decides whether the walk may descend into object. Null never matches, and an empty prefix
     * list matches everything. A prefix matches by class-name start, so "java.util." accepts
     * java.util.ArrayList; an empty prefix accepts only classes with no package or the unnamed
     * package.
     */
    private static boolean matchesFilter(Object object, List<String> packagePrefixes) {
        if (object == null) {
            return false;
        }

        if (packagePrefixes.isEmpty()) return true;

        for (String filter: packagePrefixes) {
            if (filter.equals("")) {
                if (object.getClass().getPackage() == null || object.getClass().getPackage().getName().equals("")) return true;
            } else if (filter.equals("") || object.getClass().getName().startsWith(filter)) {
                return true;
            }
        }

        // Otherwise only objects from this class's own package match.
        String className = FieldCollector.class.getName();
        // This fallback is reached only when no prefix matched. It is skipped, returning false,
        // when this class's own name starts with the decoded prefix.
        if (!className.startsWith(decodeString(182, '\0', 10).intern())) {
            if (FieldCollector.class.getPackage() == null) {
                if (object.getClass().getPackage() == null) return true;
                else return false;
            } else if (FieldCollector.class.getPackage().equals(object.getClass().getPackage())) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Binds field to object without reading it; the value is fetched on each getValue call.
     */
    public final <T> ObjectField<T> wrapField(Field field, Object object) {
        return new FieldValue<T>(field, object);
    }

    /**
     * A stack of fields describing the route from the search root to the object being visited;
     * track pushes and untrack pops.
     */
    final class FieldList {
        private List<Field> fields;

        private FieldList() {
            this.fields = new ArrayList<Field>();
        }

        final void track(Field field) {
            fields.add(field);
        }

        final void untrack(Field field) {
            fields.remove(fields.lastIndexOf(field));
        }

        /**
         * Returns the live list, so the cache entry and the replay share one instance.
         */
        final List<Field> getFields() {
            return fields;
        }
    }

    /**
     * Combines root class, checker and getter classes, prefix list and depth; equals and hashCode
     * use the same five parts, as HashMap requires, and the prefixes are compared by contents.
     */
    final class CacheKey {
        private Class objectClass;
        private Class<? extends ObjectFieldChecker> checkerClass;
        private Class<? extends FieldGetter> getterClass;
        private List<String> prefixes;
        private int depth;

        CacheKey(Class objectClass, Class<? extends ObjectFieldChecker> checkerClass, Class<? extends FieldGetter> getterClass, List<String> prefixes, int depth) {
            this.objectClass = objectClass;
            this.checkerClass = checkerClass;
            this.getterClass = getterClass;
            // The caller's list is stored as given, so changing it after the key is cached changes
            // the key's hash.
            this.prefixes = prefixes;
            this.depth = depth;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (depth != cacheKey.depth) return false;
            if (objectClass != null ? !objectClass.equals(cacheKey.objectClass) : cacheKey.objectClass != null)
                return false;
            if (checkerClass != null ? !checkerClass.equals(cacheKey.checkerClass) : cacheKey.checkerClass != null)
                return false;
            if (getterClass != null ? !getterClass.equals(cacheKey.getterClass) : cacheKey.getterClass != null)
                return false;
            return prefixes != null ? prefixes.equals(cacheKey.prefixes) : cacheKey.prefixes == null;

        }

        @Override
        public final int hashCode() {
            int result = objectClass != null ? objectClass.hashCode() : 0;
            result = 31 * result + (checkerClass != null ? checkerClass.hashCode() : 0);
            result = 31 * result + (getterClass != null ? getterClass.hashCode() : 0);
            result = 31 * result + (prefixes != null ? prefixes.hashCode() : 0);
            // Null parts contribute 0, matching the null handling in equals.
            result = 31 * result + depth;
            return result;
        }
    }

    /**
     * A live view of one field on one target object.
     */
    final class FieldValue<T> implements ObjectField<T> {
        private Field field;
        private Object target;

        FieldValue(Field field, Object target) {
            this.field = field;
            this.target = target;
        }

        @Override
        public final T getValue() {
            // Any exception from the read is swallowed, so null means either a null value or an
            // unreadable field.
            T value = null;
            try {
                value = (T)field.get(target);
            } catch (Exception e) {
                // Do nothing...
            }
            return value;
        }

        @Override
        public final void setValue(T obj) {
            try {
                field.set(target, obj);
            } catch (IllegalAccessException e) {
                // Unlike getValue, a failed write is not silent; it surfaces as an
                // IllegalStateException wrapping the cause.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public final Field getField() {
            return field;
        }
    }

    private static char[] DATA = {};

    private static long ONCE = -8663308446328937407L;

    // Decodes an obfuscated string stored in DATA.
    private static String decodeString(int offset, char key, int length) {
        if (DATA.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output character XORs the table entry with the key and with i times ONCE,
            // keeping the low 16 bits, so the same slice decodes differently under different keys.
            chars[i] = (char) (DATA[offset + i] ^ (i * ONCE) ^ key);
        }

        return new String(chars);
    }

}
