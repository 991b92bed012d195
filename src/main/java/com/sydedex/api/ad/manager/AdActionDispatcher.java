/*
 * Routes integer codes to listeners registered under a string action. The map of lists is created
 * on the first register call. Each notifyChange call invokes that action's listeners
 * synchronously, in the order they registered.
 */
package com.sydedex.api.ad.manager;

import com.sydedex.api.ad.interfaces.IObserverListener;
import com.sydedex.api.common.util.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdActionDispatcher {

    private Map<String, List<IObserverListener>> observers;


    public static AdActionDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void register(String action, IObserverListener listener) {
        if (observers == null) {
            observers = new HashMap<>(4);
        }
        List<IObserverListener> listeners;
        // A key that is present but mapped to null gets a fresh list, which the put below stores.
        if (observers.containsKey(action)) {
            listeners = observers.get(action);
            if (null == listeners) {
                listeners = new ArrayList<>();
            }
        } else {
            listeners = new ArrayList<>();
        }
        // No duplicate check: a listener registered twice for the same action is called twice per
        // notification.
        listeners.add(listener);
        observers.put(action, listeners);
    }

    public void notifyChange(String action, int code) {
        // Without any registration, or for an action with no listeners, notification does nothing.
        if (observers == null) {
            return;
        }
        if (observers.containsKey(action)) {
            List<IObserverListener> listeners = observers.get(action);
            if (EmptyUtils.isCollectionNotEmpty(listeners)) {
                for (IObserverListener listener : listeners) {
                    listener.onChange(action, code);
                }
            }
        }
    }

    public void clear() {
        // the map is only created on the first registration
        if (observers != null) {
            observers.clear();
        }
    }

    private static class InstanceHolder {
        private static final AdActionDispatcher INSTANCE = new AdActionDispatcher();
    }
}
