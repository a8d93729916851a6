// Stand-in for the Cocos engine's script bridge (the engine is the host): keeps native listeners by
// event name; the script side sends events to native with dispatchEventToNative and receives what
// native dispatches through its script listener.
package com.cocos.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static final JsbBridgeWrapper INSTANCE = new JsbBridgeWrapper();
    private final Map<String, OnScriptEventListener> listeners = new HashMap<>();
    private BiConsumer<String, String> scriptSide;

    public static JsbBridgeWrapper getInstance() {
        return INSTANCE;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.put(eventName, listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        if (scriptSide != null)
            scriptSide.accept(eventName, arg);
    }

    /** The script side: what native dispatches to script goes to this listener. */
    public void setScriptSide(BiConsumer<String, String> listener) {
        scriptSide = listener;
    }

    /** The script side sends an event to native; an event with no listener is not handled. */
    public void dispatchEventToNative(String eventName, String arg) {
        OnScriptEventListener listener = listeners.get(eventName);
        if (listener != null)
            listener.onScriptEvent(arg);
    }
}
