/*
 * Acts as the process-wide SDK object: a lazily created singleton whose public methods check its
 * state and hand work to helper objects. Each initialize overload goes through initializeInternal
 * into startSdk. startSdk may fetch an advertising id on its own thread and call itself again with
 * it, then posts an InitTask to a worker, which fills the helper fields through the static
 * accessors and ends with finishInit. Most later calls first check the shutDown and initialized
 * flags, and log and return when either blocks them. Log texts come from decodeString, which reads
 * slices of a static char table built when the class loads.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.UidReadyCallback;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DralatecTracebackImpl extends DralatecTraceback {
    /**
     * Mixed into every char decodeString produces; set once by initTables.
     */
    private static long decodeKey;
    /**
     * Filled by initTables; decodeString reads slices of it at a base offset, so base plus count
     * must stay within its length.
     */
    private static char[] decodeTable;
    static {
        initTables();
    }
    /**
     * Set to true only by stopSdk and never reset, so once it is set, later initialize calls are
     * refused.
     */
    private boolean shutDown = false;
    private boolean testMode = false;
    /**
     * Only setConsentFlag writes it, and only before initialization completes.
     */
    private boolean consentFlag = false;
    private static DralatecTracebackImpl instance = null;
    private JsEventSender crossPromoTracker = null;
    private EventReporter purchaseTracker = null;
    private ListReporter tagsHelper = null;
    /**
     * Holds the user id, advertising id mode, consent and country code; reached through the
     * synchronized getUserIdentity.
     */
    private ConfigState userIdentity = new ConfigState();
    StringTable stringTable = new StringTable();
    /**
     * The fields down to reporter stay null until the InitTask path assigns them through the
     * static setters below.
     */
    CacheManager cacheManager;
    AsyncStore asyncStore;
    AdConfig adConfig;
    RemoteValueLoader remoteLoader;
    ConnectorManager adController;
    AdListener adListener;
    Context context;
    SessionManager sessionManager;
    LocalConfig reporter;
    /**
     * Set to true only by finishInit.
     */
    boolean initialized = false;

    /**
     * Creates the instance on the first call while holding the class lock, so callers racing on
     * that first call all get the same object.
     */
    public static DralatecTracebackImpl getInstance() {
        synchronized (DralatecTracebackImpl.class) {
            if (instance == null) {
                instance = new DralatecTracebackImpl();
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DralatecTracebackImpl() {
    }

    @Override
    public void initialize(Application app, String tenant) {
        // Passes no Activity and no config; initializeInternal builds the default config.
        initializeInternal(app, null, tenant, null);
    }

    /**
     * Initializes SDK using application context only and user-provided custom config.
     */
    @Override
    public void initialize(Application app, String tenant, DralatecConfig sdkConfig) {
        initializeInternal(app, null, tenant, sdkConfig);
    }

    /**
     * Initializes SDK using given context and default config.
     */
    @Override
    public void initialize(Activity ctx, String tenant) {
        // Passes both the Activity's Application and the Activity itself.
        initializeInternal(ctx.getApplication(), ctx, tenant, null);
    }

    /**
     * Initializes SDK using given context and custom config.
     */
    @Override
    public void initialize(Activity ctx, String tenant, DralatecConfig sdkConfig) {
        initializeInternal(ctx.getApplication(), ctx, tenant, sdkConfig);
    }

    /**
     * Resolves the config (default one if none is given) and starts the SDK.
     */
    private void initializeInternal(
            final Application app,
            final Activity ctx,
            final String tenant,
            DralatecConfig sdkConfig
    ) {
        // default config
        if (sdkConfig == null) {
            // A builder-built config replaces a missing one, so the reads below never see a null
            // config.
            sdkConfig = new DralatecConfig.Builder().build();
        }

        String userId = sdkConfig.getUserId();
        // True when the config carries no user id, meaning startSdk must obtain an advertising id
        // to use as the user id.
        final boolean needsAdvertisingId = !sdkConfig.isUserIdSet();
        final boolean debugMode = sdkConfig.isTestMode();
        final boolean enableGaid = sdkConfig.isCollectAdvertisingId();
        final boolean validateBillingVersion = sdkConfig.shouldValidateVersions();
        final boolean trackAttribution = sdkConfig.shouldSendAttributionData();

        // start SDK
        startSdk(app, ctx, tenant, userId, needsAdvertisingId, debugMode, enableGaid,
                validateBillingVersion, trackAttribution);
    }

    /**
     * Validates the arguments and starts the SDK.
     */
    private void startSdk(
            final Application app,
            final Activity ctx,
            final String tenant,
            String userId,
            final boolean needsAdvertisingId,
            final boolean debugMode,
            final boolean enableGaid,
            final boolean validateBillingVersion,
            final boolean trackAttribution
    ) {
        // Tag shared by every log call in this method.
        final String TAG = decodeString(16, '\ub437', 0).intern();

        // stop if SDK has been shut down
        if (isShutDown()) {
            LogUtils.ExtLogError(TAG, decodeString(48, '\0', 16).intern());
            return;
        }

        // stop if SDK has already been initialized
        if (initialized) {
            LogUtils.LogDebug(TAG, decodeString(39, '\ub89a', 64).intern());
            return;
        }

        // With no user id, advertising id collection must be enabled; with one, it must be
        // non-empty. For example, needsAdvertisingId true and enableGaid false returns before any
        // listener is registered.
        if (needsAdvertisingId) {
            if (!enableGaid) {
                LogUtils.ExtLogError(TAG, decodeString(80, '\0', 103).intern());
                return;
            }
        } else if (TextUtils.isEmpty(userId)) {
            LogUtils.ExtLogError(TAG, decodeString(51, '\0', 183).intern());
            return;
        }

        // make sure listeners are up
        ActivityLifecycleTracker.getInstance().register(app, ctx);
        FrameDispatcher.getInstance().start();
        TouchMonitor.getInstance().attachTouchListener();

        // Gets Google Advertising Id asynchronously.
        // Once the Advertising Id is fetched the method calls itself again,
        // this time providing user id as an argument
        if (needsAdvertisingId) {
            // The callback calls startSdk again with needsAdvertisingId false and the fetched id
            // as userId. The second pass therefore skips this branch and reaches the empty-id
            // check instead; an empty fetched id is logged there and start stops.
            getUserIdentity().setAdvertisingIdMode(needsAdvertisingId);
            // Captures the instance for the anonymous callback.
            DralatecTracebackImpl self = this;
            getGAIDWithFallbackAsync(app.getApplicationContext(), new UidReadyCallback() {
                @Override
                public void onUidReady(String advertisingId) {
                    self.startSdk(app, ctx, tenant, advertisingId, false, debugMode, enableGaid,
                            validateBillingVersion, trackAttribution);
                }
            });
            // Returning here means the tenant is checked only on the second pass.
            return;
        }

        // tenant is required
        if (TextUtils.isEmpty(tenant)) {
            LogUtils.ExtLogError(TAG, decodeString(49, '\0', 234).intern());
            return;
        }

        // The rest of the setup runs on a worker, and initialized stays false until finishInit
        // runs. Calls made in between are refused by the initialized checks.
        MainThread.postToWorker(new InitTask(
                this,
                app,
                debugMode,
                ctx,
                tenant,
                enableGaid,
                validateBillingVersion,
                trackAttribution,
                userId
        ));
    }

    final synchronized ConfigState getUserIdentity() {
        return userIdentity;
    }

    @Override
    public synchronized void shutdown() {
        // Passes false so stopSdk sends its closing event before releasing resources.
        stopSdk(false);
    }

    @Override
    public void setUserConsent(boolean consent) {
        // Stored without any shutdown or initialization check.
        getUserIdentity().setUserConsent(consent);
    }

    @Override
    public void getGAIDWithFallbackAsync(Context ctx, UidReadyCallback callback) {
        // Starts a new thread on each call; the callback runs on whichever thread GaidFetchTask
        // calls it from.
        new Thread(new GaidFetchTask(this, ctx, callback)).start();
    }

    private synchronized void stopSdk(boolean ignoreErrors) {
        try {
            // stop if SDK has already been shut down
            if (isShutDown()) {
                LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(), decodeString(37, '\u6c88', 283).intern());
                return;
            }

            // nothing to shut down before initialization
            if (!initialized) {
                LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(), decodeString(60, '\0', 320).intern());
                return;
            }

            if (!ignoreErrors) {
                // Sent while adConfig is still open, since it is closed a few lines below.
                adConfig.sendJsonEvent(decodeString(11, '\0', 380).intern(), new JSONObject());
            }

            // "disable" SDK

            shutDown = true;
            LocalBroadcaster.getInstance(context).unregister();
            adController.shutdown();
            cacheManager.close();
            adConfig.close();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(16, '\ub437', 0).intern(), decodeString(19, '\0', 391).intern(), e, true);
        }
    }

    private synchronized boolean isShutDown() {
        return shutDown;
    }

    @Override
    public void changeUserId(String newUserId) {
        final String TAG = decodeString(16, '\ub437', 0).intern();
        try {
            // isValidUserId refuses and logs when the SDK is shut down or uninitialized, or the id
            // is empty.
            if (!isValidUserId(newUserId)) {
                return;
            }

            // Compared with the stored id; passing the current id gives false, so
            // setUserIdInternal stores it again without notifying the connector.
            boolean userIdChanged = !newUserId.equals(getUserIdentity().getUserId());
            boolean inForeground = ActivityLifecycleTracker.getInstance().isInForeground();
            if (userIdChanged) {
                if (inForeground) {
                    // Pending events are sent under the old id only when the id changes while the
                    // app is in the foreground.
                    adConfig.sendNow();
                }
            }
            // reportOldId is true so SendLogTask receives the previous id; flush follows the
            // foreground state.
            setUserIdInternal(context, newUserId, userIdChanged, true, inForeground);
        } catch (Exception e) {
            ErrorLogger.logError(TAG, decodeString(21, '\0', 410).intern() + newUserId, e, true);
        }
    }

    @Override
    public void addExtraUserId(final String extraUserId) {
        if (!isValidUserId(extraUserId)) {
            return;
        }
        // The key joins the current user id, a fixed separator and the extra id, so each extra id
        // is sent once per user id. For user u1 and extra e1, the first call finds no stored
        // value, sends e1 and stores it; a repeat call finds the value and sends nothing.
        final String storeKey = getUserIdentity().getUserId() +
                decodeString(16, '\u7220', 1585).intern() + extraUserId;
        final DralatecTracebackImpl self = this;
        asyncStore.getPlainAsync(storeKey, new AsyncStore.StringCallback() {
            @Override
            public final void onResult(String value) {
                // Only a missing key triggers the send; the store write follows it.
                if (value == null) {
                    JsonSender.sendExtraUserId(extraUserId, self.adConfig);
                    self.asyncStore.putPlainAsync(storeKey, extraUserId);
                }
            }
        });
    }

    private boolean isValidUserId(String id) {
        // Starts as refused; only the final branch clears it.
        boolean stopExecution = true;
        // rejected if SDK was shut down, isn't initialized, or the id is empty
        if (isShutDown()) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(), decodeString(52, '\u3c7d', 431).intern());
        } else if (!initialized) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(), decodeString(65, '\0', 483).intern());
        } else if (TextUtils.isEmpty(id)) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(), decodeString(34, '\u6f3a', 548).intern());
        } else {
            stopExecution = false;
        }

        return !stopExecution;
    }

    final void setUserIdInternal(
            Context ctx,
            String id,
            boolean userIdChanged,
            boolean reportOldId,
            boolean flush) {
        String oldId;
        final String TAG;

        TAG = decodeString(16, '\ub437', 0).intern();
        // The old id is read before it is overwritten, so SendLogTask can report it.
        oldId = getUserIdentity().getUserId();
        getUserIdentity().setUserId(id);

        // These branches only log: the id, even null, is already stored. They test in order for
        // null, equality with one table string, a match against a pattern from the table, and
        // otherwise log an error.
        if (id == null) {
            LogUtils.ExtLogError(TAG, decodeString(93, '\ub04f', 582).intern());
        } else if (id.equals(decodeString(17, '\ub529', 675).intern())) {
            LogUtils.ExtLogError(TAG, decodeString(40, '\0', 692).intern() + id +
                    decodeString(77, '\0', 732).intern());
        } else if (id.matches(decodeString(15, '\u1d47', 809).intern())) {
            LogUtils.ExtLogInfo(TAG, decodeString(24, '\0', 965).intern() + id);
            LogUtils.ExtLogInfo(TAG, decodeString(120, '\0', 989).intern());
        } else {
            LogUtils.ExtLogError(TAG, decodeString(15, '\0', 824).intern() + id +
                    decodeString(126, '\0', 839).intern());
        }

        // The connector is told only when the id changed; the first start reaches here through
        // initServices with userIdChanged true.
        if (userIdChanged) {
            adController.setUserId(ctx, new SendLogTask(
                    this,
                    reportOldId,
                    oldId,
                    flush
            ));
        }
    }

    @Override
    public synchronized void addTags(List<String> tags) {
        // Shut-down and uninitialized states log the same message.
        if (isShutDown()) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(),
                    decodeString(46, '\uf0c7', 1426).intern());
            return;
        }
        if (!initialized) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(),
                    decodeString(46, '\uf0c7', 1426).intern());
            return;
        }
        ListReporter.sendAddedTags(tags, this.adConfig);
    }

    @Override
    public synchronized void removeTags(List<String> tags) {
        // stop if SDK was shut down or isn't initialized
        if (isShutDown() || !initialized) {
            // Unlike addTags, both states are tested in one condition.
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(),
                    decodeString(49, '\ub4f4', 1472).intern());
            return;
        }
        ListReporter.sendRemovedTags(tags, this.adConfig);
    }

    @Override
    public void onInAppPurchaseCompleted(String productId, double amount, String currency) {
        // Requires a running, initialized SDK; otherwise falls through to the log.
        if (!isShutDown() && initialized) {
            EventReporter.sendEvent(productId, amount, currency, this.adConfig);
            return;
        }
        LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(),
                decodeString(64, '\0', 1521).intern());
    }

    @Override
    public void onCrossPromotionAdDisplayed(Object adPoint, Advertising.AdType type, String url) {
        // The tracker is null until a context is set, in which case the event is dropped.
        JsEventSender tracker = getCrossPromoTracker();

        if (tracker != null) {
            tracker.reportAdDisplayed(adPoint, type, url);
        }
    }

    @Override
    public void onCrossPromotionAdClicked(Object adPoint, Advertising.AdType type, String url) {
        JsEventSender tracker = getCrossPromoTracker();
        if (tracker == null) {
            return;
        }
        tracker.reportAdClicked(adPoint, type, url);
    }

    @Override
    public void onCrossPromotionAdClosed(Object adPoint, Advertising.AdType type, String url) {
        JsEventSender tracker = getCrossPromoTracker();
        if (tracker != null) {
            tracker.reportAdClosed(adPoint, type, url);
        }
    }

    /**
     * Created once, under the instance lock, after setContext has run. adController must also be
     * set by then, because its tracker is read here.
     */
    private synchronized JsEventSender getCrossPromoTracker() {
        if (this.crossPromoTracker == null) {
            if (context != null) {
                this.crossPromoTracker = new JsEventSender(adController.getAdTracker());
            }
        }
        return this.crossPromoTracker;
    }

    /**
     * Accepted only before initialization completes; after finishInit the value stays fixed.
     */
    public final synchronized void setConsentFlag(boolean value) {
        final String TAG = decodeString(16, '\ub437', 0).intern();
        if (isShutDown()) {
            LogUtils.ExtLogError(TAG, decodeString(60, '\0', 1228).intern());
            return;
        }
        if (initialized) {
            LogUtils.ExtLogError(TAG, decodeString(48, '\ufaf8', 1288).intern());
            return;
        }
        this.consentFlag = value;
    }

    public final synchronized boolean getConsentFlag() {
        return consentFlag;
    }

    @Override
    public void setAdListener(AdListener listener) {
        // Allowed before initialization; only shutdown blocks it.
        if (isShutDown()) {
            LogUtils.ExtLogError(decodeString(16, '\ub437', 0).intern(),
                    decodeString(53, '\0', 1373).intern());
            return;
        }

        adListener = listener;
    }

    @Override
    public void overrideCountryCode(final String countryCode) {
        // No state checks; the value is stored even before initialize.
        getUserIdentity().setCountryCode(countryCode);
    }

    synchronized void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    final synchronized boolean isTestMode() {
        return testMode;
    }

    /**
     * Forwards to stringTable with no shutdown or initialization check.
     */
    public final void addUserTag(String tag) {
        stringTable.compose(tag);
    }

    public final void removeUserTag(String tag) {
        stringTable.setHead(tag);
    }

    // moves a single stored value into a separate store
    static void migrateStoredValue(DralatecTracebackImpl sdk, Context context) {
        // A missing or empty value returns early. Otherwise the value is written to a separate
        // store before it is removed here, so a failure between the two leaves it in the original
        // store.
        String value = sdk.asyncStore.getPlain(decodeString(10, '\u7b3f', 1109).intern());
        if (TextUtils.isEmpty(value)) {
            return;
        }
        new AsyncStore(context, decodeString(25, '\u05f1', 1119).intern(), decodeString(24, '\0', 1144).intern()).putPlain(decodeString(10, '\u7b3f', 1109).intern(), value);
        sdk.asyncStore.removePlain(decodeString(10, '\u7b3f', 1109).intern());
    }

    // moves all matching stored values into a separate store
    static void migrateStoredValues(DralatecTracebackImpl sdk, Context context) {
        // Collects every entry the key filter accepts; an empty result returns before the target
        // store is created.
        Map<String, String> entries = sdk.asyncStore.getAll(KeyFilter.create(decodeString(1,
                ((char) 0), 1168).intern()));
        if (entries.isEmpty()) {
            return;
        }
        AsyncStore target = new AsyncStore(context, decodeString(30, ((char) 0), 1169).intern(),
                decodeString(29, ((char) 0), 1199).intern());
        // Each entry is copied to the target before it is removed from the source.
        for (String key : entries.keySet()) {
            target.putPlain(key, entries.get(key));
            sdk.asyncStore.removePlain(key);
        }
    }

    static void registerActionReceiver(DralatecTracebackImpl sdk, Context ctx) {
        // Registers an ActionReceiver for one intent action; nothing in this class unregisters it.
        ctx.registerReceiver(new ActionReceiver(
                sdk),
                new IntentFilter(decodeString(37, ((char) 0), 1336).intern()));
    }

    // static accessors used by the start tasks (InitTask and its handlers)
    static ConfigState getSettings(DralatecTracebackImpl t) {
        // These accessors let the start tasks read and set the helper fields, which would
        // otherwise be set only inside this class.
        return t.getUserIdentity();
    }

    static void setContext(DralatecTracebackImpl t, Context context) {
        t.context = context;
    }

    static Context getContext(DralatecTracebackImpl t) {
        return t.context;
    }

    static void setCacheManager(DralatecTracebackImpl t, CacheManager cacheManager) {
        t.cacheManager = cacheManager;
    }

    static CacheManager getCacheManager(DralatecTracebackImpl t) {
        return t.cacheManager;
    }

    static StringTable getSdkInfo(DralatecTracebackImpl t) {
        return t.stringTable;
    }

    static void setAsyncStore(DralatecTracebackImpl t, AsyncStore store) {
        t.asyncStore = store;
    }

    static AsyncStore getAsyncStore(DralatecTracebackImpl t) {
        return t.asyncStore;
    }

    /**
     * Returns the manager it stores so the caller can use it straight away.
     */
    static SessionManager setSessionManager(DralatecTracebackImpl t, SessionManager manager) {
        t.sessionManager = manager;
        return manager;
    }

    static SessionManager getSessionManager(DralatecTracebackImpl t) {
        return t.sessionManager;
    }

    static void setRemoteValueLoader(DralatecTracebackImpl t, RemoteValueLoader loader) {
        t.remoteLoader = loader;
    }

    static RemoteValueLoader getRemoteValueLoader(DralatecTracebackImpl t) {
        return t.remoteLoader;
    }

    static void setAdConfig(DralatecTracebackImpl t, AdConfig config) {
        t.adConfig = config;
    }

    static AdConfig getAdConfig(DralatecTracebackImpl t) {
        return t.adConfig;
    }

    static void setReporter(DralatecTracebackImpl t, LocalConfig reporter) {
        t.reporter = reporter;
    }

    static LocalConfig getReporter(DralatecTracebackImpl t) {
        return t.reporter;
    }

    static void setConnectorManager(DralatecTracebackImpl t, ConnectorManager manager) {
        t.adController = manager;
    }

    static ConnectorManager getConnectorManager(DralatecTracebackImpl t) {
        return t.adController;
    }

    static AdListener getListener(DralatecTracebackImpl t) {
        return t.adListener;
    }

    static void initDeviceInfo(DralatecTracebackImpl t, Context context) {
        // The init wrappers below each hand off to one helper above.
        migrateStoredValue(t, context);
    }

    static void initLocation(DralatecTracebackImpl t, Context context) {
        migrateStoredValues(t, context);
    }

    static void initDebug(DralatecTracebackImpl t, Context context) {
        registerActionReceiver(t, context);
    }

    // the first user report, for the user id the SDK starts with
    static void initServices(DralatecTracebackImpl t, Context context, String userId, boolean hasActivity) {
        // userIdChanged true makes the connector get the starting id; reportOldId is false because
        // there is no earlier id to report; flush follows hasActivity.
        t.setUserIdInternal(context, userId, true, false, hasActivity);
    }

    static synchronized void finishInit(DralatecTracebackImpl t) {
        // From here on the id, tag and purchase methods accept calls, and setConsentFlag refuses
        // them.
        t.initialized = true;
    }

    // the event engine is ready again; the SDK object keeps no state for it
    static void onResumed(DralatecTracebackImpl t) {
    }

    static String decodeString(int count, char seed, int base) {
        // An empty table returns an empty string before the loop reads anything.
        if (decodeTable.length == 0) return "";
        char[] chars = new char[count];
        int index;
        for (index = 0; index < count; ++index) {
            // Each char is the table entry XOR (index times decodeKey XOR seed), cut to 16 bits.
            // At index 0 the product is 0, so the first char is table[base] XOR seed.
            chars[index] = ((char) (decodeTable[base + index] ^ (index * decodeKey ^ seed)));
        }
        return new String(chars);
    }

    static void initTables() {
        try {
            // Sized 1601: the highest slice used, base 1585 with count 16, ends exactly at 1601.
            char[] table = new char[1601];
            // Turns the string's bytes into chars two bytes at a time, big-endian by ByteBuffer's
            // default.
            java.nio.CharBuffer data = ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer();
            // With fewer than 1601 chars available the table is left empty, and decodeString then
            // returns an empty string for every call.
            if (data.remaining() < 1601) table = new char[0]; else data.get(table, 0, 1601);
            decodeTable = table;
            decodeKey = 6517784869440750041L;
        } catch (Throwable e) {
            // Rethrows any failure unchanged, including the checked exception getBytes declares,
            // so a failure here stops the class from loading.
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method declared to return
     * RuntimeException, so callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
