/*
 * Callback pair reporting either a successful activation or a failed one.
 */
package com.sydedex.api.ad.interfaces;

public interface IActivateListener {
    public void onActivated();

    public void onActivateFailed();
}
