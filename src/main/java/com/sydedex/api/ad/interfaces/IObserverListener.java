/*
 * Callback that AdActionDispatcher calls with the action name and an integer code.
 */
package com.sydedex.api.ad.interfaces;

public interface IObserverListener {
    void onChange(String event, int code);
}
