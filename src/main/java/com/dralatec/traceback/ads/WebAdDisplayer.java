/*
 * Tracks ads shown inside WebViews and reports their display through the inherited listener chain.
 * displayAd picks a WebViewTracker session, either one shared session or one per sender when
 * perObject is set, and creates it on first use. It then resets and configures that session from
 * Options, collects the sender's WebViews, and reports the display. If no WebViews are found, or
 * forceLayout is set, a layout-change listener is attached to the sender's view. Subclasses supply
 * view lookup, session and listener creation, and WebView collection.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class WebAdDisplayer<T> extends AdListenerBase {
	public class Options {
		private boolean bridge;
		private boolean collectViews;
		private boolean includeExtra;
		private boolean clearOnLayout;
		private List<String> urlPrefixes;
		private String script;
		private String tag;
		private boolean debug;
		boolean forceLayout;
		private boolean perObject;
		private boolean postToUi;

		public Options() {
		}

		public final Options setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public final Options setScript(String script) {
			this.script = script;
			return this;
		}

		public final Options setUrlPrefixes(List<String> urlPrefixes) {
			this.urlPrefixes = urlPrefixes;
			return this;
		}

		public final Options setClearOnLayout(boolean clearOnLayout) {
			this.clearOnLayout = clearOnLayout;
			return this;
		}

		public final Options setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public final Options setBridge(boolean bridge) {
			this.bridge = bridge;
			return this;
		}

		public final Options setForceLayout(boolean forceLayout) {
			this.forceLayout = forceLayout;
			return this;
		}

		public final Options setCollectViews(boolean collectViews) {
			this.collectViews = collectViews;
			return this;
		}

		public final Options setIncludeExtra(boolean includeExtra) {
			this.includeExtra = includeExtra;
			return this;
		}

		public final Options setPerObject(boolean perObject) {
			this.perObject = perObject;
			return this;
		}

		public final Options setPostToUi(boolean postToUi) {
			this.postToUi = postToUi;
			return this;
		}
	}

	private WebViewTracker session;
	/**
	 * Used only when perObject is set; weak keys let a sender's session drop once the sender is no
	 * longer referenced elsewhere.
	 */
	private Map<T, WebViewTracker> sessions = new WeakHashMap<>();
	Options options = new Options();

	/**
	 * Calls arriving through this override go to the extra-display callback; displayAd calls
	 * super.onAdDisplayed directly and so bypasses it.
	 */
	@Override
	public void onAdDisplayed(JSONObject eventData, Object target, Object sender) {
		super.onAdDisplayedExtra(eventData, (WebView)target, sender);
	}

	final void setOptions(Options options) {
		this.options = options;
	}

	final void setTag(String tag) {
		this.options.tag = tag;
	}

	void display(T sender, String tag) {
		displayAd(new JSONObject(), sender, tag);
	}

	final void displayAd(JSONObject eventData, final T sender, String tag) {
		boolean bridgeEnabled = options.bridge && !TextUtils.isEmpty(options.script);
		// The same lookup recurs below; a switch of perObject between calls makes later lookups
		// read the other store.
		WebViewTracker session = options.perObject ? this.sessions.get(sender) : this.session;
		if (session == null) {
			session = createSession();
			if (options.perObject) {
				sessions.put(sender, session);
			} else {
				this.session = session;
			}
			// The listener is set only when the session is created, so a reused session keeps its
			// first listener.
			session.setListener(createListener());
		}
		// Releasing before initialize resets a reused session so each display starts from the
		// current options.
		session.release();
		session.initialize(options.tag, options.script, options.urlPrefixes, bridgeEnabled, options.debug,
				options.includeExtra);
		session.setLogTag(tag);
		if (!options.collectViews) {
			super.onAdDisplayed(eventData, null, sender);
			return;
		}

		final List<WebView> views = new ArrayList<>();
		collectWebViews(sender, views);
		// With zero views, a layout listener is added and the display is reported with a null
		// view; with two views and forceLayout, the listener is added and loading still goes
		// ahead.
		if (views.size() == 0 || options.forceLayout) {
			View view = findView(sender);
			if (view != null) {
				view.addOnLayoutChangeListener(new LayoutListener<>(this, sender));
			}
			if (views.size() == 0) {
				super.onAdDisplayed(eventData, null, sender);

				return;
			}
		}

		if (!options.postToUi) {
            loadWebViews(sender, views);
            // views is non-empty here, so the first collected WebView stands for the ad.
            super.onAdDisplayed(eventData, views.get(0), sender);
        } else {
			MainThread.getMainHandler().post(new DisplayTask<>(this, sender, views, eventData));
		}
	}

	void notifyClosed(T sender) {
		// Expects displayAd to have created the session for this sender first.
		WebViewTracker session = options.perObject ? this.sessions.get(sender) : this.session;
		onAdClosed(new JSONObject(), session.getWebView(), sender);
	}

	void loadWebViews(T sender, List<WebView> views) {
		WebViewTracker session = options.perObject ? this.sessions.get(sender) : this.session;
		session.attachWebViews(views);
		if (options.clearOnLayout) {
			session = options.perObject ? this.sessions.get(sender) : this.session;
			// With clearOnLayout, the log tag becomes the hex hash code of the first WebView.
			session.setLogTag(Integer.toHexString(views.get(0).hashCode()));
		}
	}

	final void notifyDisplayed(JSONObject eventData, WebView view, T sender) {
		super.onAdDisplayed(eventData, view, sender);
	}

	abstract View findView(final T sender);

	abstract WebViewTracker createSession();

	abstract IAdListener<WebView, T> createListener();

	abstract void collectWebViews(T sender, List<WebView> views);

	@Override
	protected final String getSessionKey(Object sender) {
		// Session keys come from the same session lookup that displayAd uses.
		WebViewTracker session = this.options.perObject ? this.sessions.get(sender) : this.session;
		return session.getSessionKey(sender);
	}
}
