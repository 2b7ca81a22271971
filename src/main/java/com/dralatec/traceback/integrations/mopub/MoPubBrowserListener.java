package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.MoPubBrowser;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;

import org.json.JSONObject;

final class MoPubBrowserListener extends MopubEventBuilder {

    MoPubBrowserListener(DralatecConnector connector) {
        super(connector);
    }


    @Override
    public final void setupListeners() {
        int i = dispatchState;
        dispatchCounter = (i + 37) % 128;
        setupActivityListener(buildListenerParams(MoPubBrowser.class.getName(), decodeString('\u0000', 0, 12).intern()));
        dispatchCounter = (dispatchState + 107) % 128;
    }

    @Override
    public final void register() {
        final MoPubBrowserListener listener = this;
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\u0000', 12, 1).intern() + decodeString('\u0000', 0, 12).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventDetails, Object... triggerArgs) {
                int i = dispatchCounter + 85;
                dispatchState = i % 128;
                listener.sendEvent(listener.EVENT_BROWSER_DISPLAYED, listener.fillEventDetails(eventDetails, null, null, null));
                int next = dispatchState + 7;
                dispatchCounter = next % 128;
            }
        });
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\u0000', 12, 1).intern() + decodeString('\u0000', 0, 12).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventDetails, Object... triggerArgs) {
                int i = dispatchState + 15;
                dispatchCounter = i % 128;
                listener.sendEvent(listener.EVENT_BROWSER_CLICKED, listener.fillEventDetails(eventDetails, null, null, null));
                int next = dispatchState + 21;
                dispatchCounter = next % 128;
            }
        });
        registerForEvent(EVENT_INTG_AD_CLOSED + decodeString('\u0000', 12, 1).intern() + decodeString('\u0000', 0, 12).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventDetails, Object... triggerArgs) {
                int i = dispatchCounter + 111;
                dispatchState = i % 128;
                listener.sendEvent(listener.EVENT_BROWSER_CLOSED, listener.fillEventDetails(eventDetails, null, null, null));
                int next = dispatchState + 125;
                dispatchCounter = next % 128;
            }
        });
        int i = dispatchCounter + 31;
        dispatchState = i % 128;
    }

    @Override
    public final void destroy() {
        int i = dispatchState + 111;
        dispatchCounter = i % 128;
        removeActivityListener(buildListenerParams(MoPubBrowser.class.getName(), decodeString('\u0000', 0, 12).intern()));
    }

    private static char[] iterateChar = {'M', '\ua04c', '\u4016', '\ue01c', '\u80ee', '\u20ed', '\uc0a0', '\u609a', '\u016f',
            '\ua148', '\u413b', '\ue1f3', ':'};
    private static long loops = 6207720627096559651L;
    private static int dispatchCounter = 1;
    private static int dispatchState = 0;

    private static String decodeString(char key, int offset, int length) {
        int i = dispatchCounter + 1;
        dispatchState = i % 128;
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            if (index < length) {
                int step = dispatchState + 81;
                dispatchCounter = step % 128;
                chars[index] = ((char) ((int) ((((long) iterateChar[offset + index]) ^ (((long) index) * loops)) ^ ((long) key))));
                index++;
            } else {
                String result = new String(chars);
                int step = dispatchState + 31;
                dispatchCounter = step % 128;
                return result;
            }
        }
    }
}
