/*
 * Carries one view-ad request to the task runner and, when run, creates or updates the
 * ViewAdHolder for its config. It reads and writes AdManager2's package-private viewAds map and
 * sessionKey directly, in the same way the manager's own tasks do.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import org.json.JSONObject;

final class ViewAdTask extends SafeRunnable {
    private AdManager2 manager;
    private IViewAdListener listener;
    private JSONObject adConfig;
    /**
     * May be null, as when the task is built by addViewAdWithoutFilter.
     */
    private ViewFilter filter;

    ViewAdTask(AdManager2 manager, JSONObject adConfig, ViewFilter filter, IViewAdListener listener) {
        this.manager = manager;
        this.adConfig = adConfig;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        // Built the same way as in AdManager2, so a config that matches an existing view holder
        // updates it instead of adding a second one.
        String key = new StringBuilder().append(this.adConfig.optString(AdManager2.decodeText(new int[0], 14).intern())).append(AdManager2.decodeText(new int[0], 1).intern()).append(this.adConfig.optString(AdManager2.decodeText(new int[0], 14).intern())).append(this.adConfig.optString(AdManager2.decodeText(new int[0], 13).intern())).append(this.adConfig.optString(AdManager2.decodeText(new int[0], 15).intern())).toString();
        ViewAdHolder holder = this.manager.viewAds.get(key);
        if (holder == null) {
            holder = new ViewAdHolder(this.manager.sessionKey, this.adConfig, this.filter);
            this.manager.viewAds.put(key, holder);
        } else {
            // The filter given here, null included, is passed along on update too.
            holder.update(this.manager.sessionKey, this.adConfig, this.filter);
        }
        holder.addListener(this.listener);
    }
}
