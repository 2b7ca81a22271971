/*
 * Finds fields by reflection and uses them to read values or to swap listeners on Android views
 * and video views. Lookups go through collectMatchingFields, which takes candidates from
 * getCandidateFields and keeps those a FieldMatcher accepts, making each accessible. The matcher
 * reads its rules from a FieldDefinition, while findFieldByTypePrefix uses an anonymous matcher
 * that tests the type name instead. Instance lookups share the cachedFields list, the matcher and
 * searchCriteria under a lock on the Clock class object. The listener setters read the current
 * listener and wrap it together with the new one unless it is already a wrapper.
 */
package com.dralatec.traceback.ads;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("rawtypes")
public final class FieldFinder {

    /**
     * Fixed key that decodeString passes to the shuffle step and mixes into every character it
     * returns.
     */
    private static long cipherKey = -8440029773876916076L;

    /**
     * Result list reused by findFieldByTypePrefix and findFirstField; it is cleared at the start
     * of each call, so only its first element is read, and only under the Clock lock.
     */
    private List<Field> cachedFields;
    /**
     * Created lazily by collectFields and given a new definition on each call, which also resets
     * its skip count.
     */
    private FieldMatcher matcher;
    private FieldSearchCriteria searchCriteria;
    /**
     * Scratch rectangle reused by every isVisibleOnScreen call on this instance.
     */
    private Rect hitRect = new Rect();

    /**
     * Passes a null instance, so only static String fields can be read; reading an instance field
     * then throws and that field is skipped.
     */
    public static String findStaticStringValue(Class clazz, String regex) {
        return findStringValueIn(null, clazz, regex);
    }

    /**
     * Searches only the fields declared on the instance's runtime class, not its superclasses; a
     * null instance throws at getClass.
     */
    public static String findStringValue(Object instance, String regex) {
        return findStringValueIn(instance, instance.getClass(), regex);
    }

    /**
     * Returns the first String field declared on clazz whose value matches regex as a whole, in
     * getDeclaredFields order, or null. Example: regex "[0-9]+" accepts "123" but not "a123",
     * since matches() needs the full value to fit.
     */
    private static String findStringValueIn(Object instance, Class clazz, String regex) {
        Field[] fields = clazz.getDeclaredFields();

        String value;

        for (int idx = 0; idx < fields.length; idx++) {
            // Exact type test, so fields typed Object or CharSequence are never read, even when
            // they hold a String.
            if (fields[idx].getType().equals(String.class)) {
                fields[idx].setAccessible(true);
                try {
                    value = (String) fields[idx].get(instance);
                    if (value != null) {
                        // The pattern is compiled again for each non-null String value; an invalid
                        // regex throws here, is caught, and the method ends with null.
                        if (Pattern.compile(regex).matcher(value).matches()) {
                            return value;
                        }
                    }
                } catch (Exception e) {
                    // unreadable field or bad pattern, go on with the next field
                }
            }
        }

        return null;
    }


    /**
     * Returns the first field declared on clazz whose type's full name starts with prefix,
     * ignoring case, or null. Example: prefix "android.widget" matches a field of type
     * android.widget.TextView. The anonymous matcher has no definition, so only declared fields
     * are candidates and no skip count applies.
     */
    public final Field findFieldByTypePrefix(Class clazz, final String prefix) {
        final FieldMatcher currentMatcher = new FieldMatcher() {
            @Override
            public final boolean matches(Field field) {
                return field.getType().getName().toLowerCase().startsWith(prefix.toLowerCase());
            }
        };

        // Guards cachedFields; because the lock is the Clock class object, lookups in every
        // FieldFinder instance run one at a time. The returned Field stays usable after later
        // calls clear the list.
        synchronized (Clock.class) {
            if (this.cachedFields == null) {
                this.cachedFields = new ArrayList<Field>();
            }

            this.cachedFields.clear();

            FieldFinder.collectMatchingFields(clazz, currentMatcher, this.cachedFields);

            return this.cachedFields.isEmpty() ? null : this.cachedFields.get(0);
        }
    }

    /**
     * The same as {@link #findFirstField} but configures search definition.
     * This method is synchronized, but concurrent access is preferred to be avoided.
     */
    public final <T> Field findFieldOfType(Class clazz, Class<T> type, int skipFields, boolean exactMatch, int modifiersToInclude, int modifiersToExclude, boolean deepSearch, int superLevelLimit) {
        // Configuring the shared searchCriteria and searching with it happen under one lock, so no
        // other thread can change the criteria in between; the nested lock in findFirstField is
        // reentrant.
        synchronized (Clock.class) {
            if (this.searchCriteria == null) {
                this.searchCriteria = new FieldSearchCriteria();
            }

            this.searchCriteria.configure(type, skipFields, exactMatch, modifiersToInclude, modifiersToExclude, deepSearch, superLevelLimit);

            return this.findFirstField(clazz, this.searchCriteria);
        }
    }

    /**
     * Searches for first field that matches definition.
     * This method is synchronized, but concurrent access is preferred to be avoided.
     */
    public final Field findFirstField(Class clazz, FieldDefinition definition) {
        synchronized (Clock.class) {
            if (this.cachedFields == null) {
                this.cachedFields = new ArrayList<Field>();
            }

            this.cachedFields.clear();

            this.collectFields(clazz, definition, this.cachedFields);

            return this.cachedFields.isEmpty() ? null : this.cachedFields.get(0);
        }
    }

    /**
     * Searches for all fields that matches definition and returns new instance of list cointaining them.
     * This method is thread safe, but concurrent access can lead to performance issues.
     */
    public final List<Field> findFields(Class clazz, FieldDefinition definition) {
        // A fresh list per call, so these results do not share cachedFields and stay valid for the
        // caller.
        List<Field> fields = new ArrayList<Field>();

        this.collectFields(clazz, definition, fields);

        return fields;
    }

    /**
     * Searches for all {@link Field}s that matches {@link FieldDefinition} and populates <b>results</b> parameter.
     * This method is synchronized, but concurrent access is preferred to be avoided.
     */
    private void collectFields(Class clazz, FieldDefinition definition, List<Field> results) {
        synchronized (Clock.class) {
            if (this.matcher == null) {
                this.matcher = new FieldMatcher();
            }

            // Must come before collectMatchingFields, which takes both the candidate set, via
            // getDefinition, and the tests from this matcher.
            this.matcher.setDefinition(definition);

            FieldFinder.collectMatchingFields(clazz, this.matcher, results);
        }
    }

    /**
     * Returns new instance of builder for constructing {@link FieldDefinition}
     */
    public static FieldDefinitionBuilder newDefinitionBuilder() {
        return new FieldSearchCriteria.Builder();
    }

    /**
     * Checks whether view is visible on a screen or not
     */
    public final boolean isVisibleOnScreen(View view) {
        // Returns what getGlobalVisibleRect reports: true when any part of the view is visible in
        // global coordinates, with the visible bounds written into hitRect.
        view.getHitRect(this.hitRect);
        return view.getGlobalVisibleRect(this.hitRect);
    }

    /**
     * Field matcher providing possibility to
     * skip certain number of matches and ability to define rules with
     * field definition.
     */
    class FieldMatcher {

        /**
         * Rules used by matches; when null, no field matches.
         */
        private FieldDefinition definition;
        /**
         * Count of type matches still to pass over before matches returns true.
         */
        private int skipCount;

        public final void setDefinition(FieldDefinition definition) {
            this.definition = definition;

            // Resets the counter for a new search; a null definition throws here.
            this.skipCount = this.definition.getSkipFields();
        }

        public final FieldDefinition getDefinition() {
            return this.definition;
        }

        /**
         * A field passes only if it carries every bit of getModifiersToInclude, none of
         * getModifiersToExclude, and a type not in getTypesToIgnore. Example: include 0 with
         * exclude Modifier.FINAL accepts any non-final field.
         */
        public boolean matches(Field field) {
            boolean result = false;

            if (this.definition == null) {
                result = false;
            } else if ((field.getModifiers() & this.definition.getModifiersToInclude()) != this.definition.getModifiersToInclude()) {
                result = false;
            } else if ((field.getModifiers() & this.definition.getModifiersToExclude()) != 0) {
                result = false;
            } else if (this.definition.getTypesToIgnore().contains(field.getType())) {
                result = false;
            } else if (this.definition.shouldSearchForExactType() ? field.getType().equals(this.definition.getTypeToFind()) : this.definition.getTypeToFind().isAssignableFrom(field.getType())) {
                if (this.skipCount == 0) {
                    result = true;
                } else {
                    this.skipCount--;
                }
            }

            return result;
        }
    }

    /**
     * Wraps the current click listener with listener in a DualClickListener; if the current one is
     * already a DualClickListener the call does nothing, so wrappers never nest and listener is
     * not added.
     */
    public static void setOnClickListenerSafe(View view, View.OnClickListener listener) {
        View.OnClickListener prev = ViewScanner.getClickListener(view);

        if (!(prev instanceof DualClickListener)) {
            view.setOnClickListener(new DualClickListener(prev, listener));
        }
    }

    /**
     * Same rule as for click listeners, using DualTouchListener.
     */
    public static void setOnTouchListenerSafe(final View view, View.OnTouchListener listener) {
        View.OnTouchListener prev = ViewScanner.getTouchListener(view);

        if (!(prev instanceof DualTouchListener)) {
            view.setOnTouchListener(new DualTouchListener(prev, listener));
        }
    }

    public final void setOnCompletionListenerSafe(Class clazz, Object videoView, final MediaPlayer.OnCompletionListener listener) {
        try {
            // Asks for the first non-final field declared on clazz whose type is exactly
            // OnCompletionListener, with no skipping and no superclass search; non-final lets
            // field.set replace the value.
            Field field = findFieldOfType(clazz, MediaPlayer.OnCompletionListener.class, 0, true, 0, Modifier.FINAL, false, 0);

            if (field == null) {
                return;
            }

            MediaPlayer.OnCompletionListener prev = (MediaPlayer.OnCompletionListener) field.get(videoView);

            if (!(prev instanceof SafeCompletionListener)) {
                field.set(videoView, new SafeCompletionListener(prev, listener));
            }
        } catch (Exception e) {
            // Reflection errors, such as videoView not being an instance of clazz, are logged here
            // and not passed to the caller.
            ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), e, false);
        }
    }

    public final void setOnPreparedListenerSafe(View videoView, final MediaPlayer.OnPreparedListener listener) {
        try {
            // Looks up the field on VideoView itself, not on videoView's runtime class, with a
            // definition that only sets the type to find.
            Field field = findFirstField(VideoView.class, new FieldSearchCriteria.Builder().setTypeToFind(MediaPlayer.OnPreparedListener.class).build());

            if (field == null) {
                return;
            }

            MediaPlayer.OnPreparedListener prev = (MediaPlayer.OnPreparedListener) field.get(videoView);

            if (!(prev instanceof DualPreparedListener)) {
                field.set(videoView, new DualPreparedListener(prev, listener));
            }
        } catch (Exception e) {
            ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), e, false);
        }
    }

    /**
     * Reads the listener through the field supplied by ViewScanner; returns null when no field is
     * found or the read throws.
     */
    public static AbsListView.OnScrollListener getOnScrollListener(AbsListView view) {
        try {
            Field field = ViewScanner.getScrollListenerField();

            if (field != null) {
                return (AbsListView.OnScrollListener) field.get(view);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Collects all fields (public, private, static) in new array and returns it.
     *
     * @return array of fields
     */
    public static Field[] getAllFields(Class clazz, boolean includeSuperClasses, int superLevelLimit) {
        // getFields also returns public fields of clazz and of its ancestors, which may already be
        // among the declared fields, so the array can list a field more than once.
        Field[] fields = concatFields(clazz.getDeclaredFields(), clazz.getFields());

        if (includeSuperClasses) {
            Class superClass = clazz.getSuperclass();

            int levels = 0;

            // Adds one superclass per pass until levels reaches superLevelLimit or the hierarchy
            // ends. Example: limit 2 adds the parent and grandparent, limit 0 adds none, and a
            // negative limit never equals levels, so the walk runs to the top.
            while (superClass != null && levels != superLevelLimit) {
                fields = concatFields(concatFields(fields, superClass.getDeclaredFields()), superClass.getFields());

                superClass = superClass.getSuperclass();
                levels++;
            }
        }

        return fields;
    }

    /**
     * Returns a new array holding fields1 followed by fields2; neither input is changed.
     */
    public static Field[] concatFields(Field[] fields1, Field[] fields2) {
        int len1 = fields1.length;
        int len2 = fields2.length;

        Field[] total = new Field[len1 + len2];

        System.arraycopy(fields1, 0, total, 0, len1);
        System.arraycopy(fields2, 0, total, len1, len2);

        return total;
    }

    /**
     * Finds all fields of certain class that matches "pattern" given by {@link FieldMatcher}.
     */
    private static void collectMatchingFields(Class clazz, FieldMatcher matcher, List<Field> results) {
        Field[] fields = FieldFinder.getCandidateFields(clazz, matcher.getDefinition());

        for (int idx = 0; idx < fields.length; idx++) {
            Field field = fields[idx];

            if (matcher.matches(field)) {
                // Each match is made accessible here, so callers can read and set private fields
                // directly.
                field.setAccessible(true);

                results.add(field);
            }
        }
    }

    private static Field[] getCandidateFields(Class clazz, FieldDefinition definition) {
        // With no definition, or one that does not ask for superclass search, only fields declared
        // on clazz are candidates; otherwise getAllFields climbs up to getSuperLevelLimit
        // superclasses.
        return definition == null ?
                clazz.getDeclaredFields() : (!definition.shouldSearchInSuperclass() ?
                clazz.getDeclaredFields()
                :
                FieldFinder.getAllFields(clazz, definition.shouldSearchInSuperclass(), definition.getSuperLevelLimit()));
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(String encoded) {
        if (encoded == null || encoded.isEmpty()) return "";
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] decoded = CharShuffler.shuffleChars(cipherKey, chars);

        // The first four characters after shuffling serve as per-position keys and are left out of
        // the returned string; each later character is also mixed with its offset times cipherKey.
        for (int idx = 4; idx < decoded.length; idx++) {
            decoded[idx] = (char) (decoded[idx] ^ decoded[idx % 4] ^ (idx - 4) * cipherKey);
        }

        return new String(decoded, 4, decoded.length - 4);
    }
}
