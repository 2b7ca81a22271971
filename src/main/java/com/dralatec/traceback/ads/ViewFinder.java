package com.dralatec.traceback.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewFinder {
    /**
     * Finds all views of type <code>tClass</code> that are contained in <code>activity</code> (all
     * Fragment and ViewGroup descendants included).
     *
     * @param activity Activity that contains views.
     * @param tClass Type of view to search for.
     * @param searchInsideMatches Flag indicating whether to also search inside views that matched.
     * @param ids List of ids that we want to include in search. Null stands for any id.
     * @param result List in which found views are stored.
     * @param <E> Type of view to search for.
     */
    public static <E extends View> void findViewsInActivity(Activity activity, Class<E> tClass,
                                                            boolean searchInsideMatches, List<Integer> ids,
                                                            List<E> result) {
        searchActivity(activity, tClass, -1, null, false, searchInsideMatches, ids, result);
    }

    /**
     * Finds all views of type <code>tClass</code> and whose id belongs to <code>ids</code> that are
     * contained in <code>activity</code> (all Fragment and ViewGroup descendants included).
     * This method immediately returns when one view is found if <code>onlyFirst</code> is true.
     *
     * @param activity Activity that contains views.
     * @param tClass Type of view to search for.
     * @param startViewId Id of a view to search first, or -1 to search only from the content root.
     * @param packageFilter String prefix of package to allow the search for.
     * @param onlyFirst Flag specifying whether we want only one view or all of type
     * <code>tClass</code>.
     * @param searchInsideMatches Flag indicating whether to also search inside views that matched.
     * @param ids List of ids that we want to include in search. Null stands for any id.
     * @param result List in which found views are stored.
     * @param <E> Type of view to search for.
     */
    public static <E extends View> void searchActivity(Activity activity, Class<E> tClass,
                                                       int startViewId, String packageFilter,
                                                       boolean onlyFirst,
                                                       boolean searchInsideMatches, List<Integer> ids,
                                                       List<E> result) {
        View root;

        if (startViewId != -1) {
            root = activity.findViewById(startViewId);
            if (tClass.isInstance(root)) {
                result.add((E) root);
                if (onlyFirst) {
                    return;
                }
            }

            collectViews(root, tClass, packageFilter, onlyFirst, searchInsideMatches, ids, result);

            if (result.size() > 0 && onlyFirst) {
                return;
            }
        }

        root = activity.findViewById(android.R.id.content);

        if (root != null) {
            List<E> found = new ArrayList<E>();
            searchFromRoot(root, tClass, packageFilter, onlyFirst, searchInsideMatches, ids,
                    found);
            found.removeAll(result);
            result.addAll(found);
        }
    }

    private static <E extends View> void searchFromRoot(View view, Class<E> tClass,
                                                        String packageFilter, boolean onlyFirst,
                                                        boolean searchInsideMatches,
                                                        List<Integer> ids, List<E> result) {
        View current = view;
        while (current.getParent() != null && current.getParent() instanceof ViewGroup) {
            current = (ViewGroup) current.getParent();
        }

        collectViews(current, tClass, packageFilter, onlyFirst,
                searchInsideMatches, ids, result);
    }

    /**
     * Finds all views of type <code>tClass</code> and whose id belongs to <code>ids</code> that are
     * contained in <code>view</code> (all ViewGroup descendants included).
     * This method immediately returns when one view is found if <code>onlyFirst</code> is true.
     *
     * @param view View that we want to inspect.
     * @param tClass Type of view to search for.
     * @param onlyFirst Flag specifying whether we want only one view or all of type
     * <code>tClass</code>.
     * @param searchInsideMatches Flag indicating whether to also search inside views that matched.
     * @param ids List of ids that we want to include in search. Null stands for any id.
     * @param result List in which found views are stored.
     * @param <E> Type of view to search for.
     */
    public static <E extends View> void findViewsInView(View view, Class<E> tClass,
                                                        boolean onlyFirst,
                                                        boolean searchInsideMatches,
                                                        List<Integer> ids, List<E> result) {
        collectViews(view, tClass, null, onlyFirst, searchInsideMatches, ids, result);
    }

    /**
     * Collects all views of type <code>tClass</code> and whose id belongs to <code>ids</code> that
     * are contained in <code>parent</code> (all ViewGroup descendants included).
     *
     * @param parent View that contains views.
     * @param tClass Type of view to search for.
     * @param packageFilter String prefix of package to allow the search for.
     * @param onlyFirst Flag specifying whether we want only one view or all of type
     * <code>tClass</code>.
     * @param searchInsideMatches Flag indicating whether to also search inside views that matched.
     * @param ids List of ids that we want to include in search. Null stands for any id.
     * @param result List in which found views are stored.
     * @param <E> Type of view to search for.
     */
    public static <E extends View> void collectViews(View parent, Class<E> tClass,
                                                     String packageFilter,
                                                     boolean onlyFirst, boolean searchInsideMatches,
                                                     List<Integer> ids, List<E> result) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (matchesView(child, tClass, packageFilter, ids)) {
                    result.add((E) child);
                    if (onlyFirst) {
                        return;
                    }

                    if (searchInsideMatches) {
                        collectViews(child, tClass, packageFilter, onlyFirst, searchInsideMatches,
                                ids, result);
                    }
                } else {
                    collectViews(child, tClass, packageFilter, onlyFirst, searchInsideMatches,
                            ids, result);
                    if (result != null && result.size() > 0 && onlyFirst) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tests if a <code>view</code> matches the conditions of the search.
     * To be recorded the view must be an instance of the <code>tClass</code>, its id must belong to
     * the valid IDs specified in the <code>ids</code> (null or empty allows any id), and its class
     * name must start with the specified <code>filter</code> (null allows any name).
     * @param view The view whose class name to test.
     * @param tClass The class the view must be an instance of.
     * @param filter A string to test the view's class name against.
     * @param ids IDs to test the view's ID against.
     * @param <E> The type, <code>tClass</code> represents.
     * @return True if the <code>view</code> is an instance of <code>tClass</code>, and its ID is
     * included in valid IDs, and the view's class name starts with the <code>filter</code>.
     */
    public static <E extends View> boolean matchesView(View view, Class<E> tClass, String filter,
                                                       List<Integer> ids) {
        return tClass.isInstance(view)
                && ((ids == null || ids.isEmpty()) || ids.contains(view.getId()))
                && (filter == null || view.getClass().getName().startsWith(filter));
    }

    public static Activity getActivity(View view) {
        Context context;
        if (view != null) {
            while(view.getId() != android.R.id.content && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }

            context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }

        return null;
    }
}
