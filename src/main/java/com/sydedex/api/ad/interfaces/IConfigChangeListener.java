/*
 * Callback told the new display mode as a single fullscreen flag.
 */
package com.sydedex.api.ad.interfaces;

public interface IConfigChangeListener {
    void onDisplayModeChange(boolean fullscreen);
}
