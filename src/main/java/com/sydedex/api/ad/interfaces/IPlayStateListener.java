/*
 * Receives the creatives to preload and a signal that a play group timed out.
 */
package com.sydedex.api.ad.interfaces;

import com.sydedex.api.ad.data.Creative;

import java.util.List;

public interface IPlayStateListener {
    void onPreloadCreatives(List<Creative> creatives);

    void onPlayGroupTimeOut();
}
