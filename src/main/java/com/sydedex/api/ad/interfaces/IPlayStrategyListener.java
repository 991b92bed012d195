/*
 * Receives display commands: a video or image by path and play type (1 ad, 2 filling, 3 local
 * media), an image by resource id, or shutdown.
 */
package com.sydedex.api.ad.interfaces;

import androidx.annotation.NonNull;

public interface IPlayStrategyListener {
    void displayVideo(@NonNull String path, int playType);

    void displayImage(@NonNull String path, int playType);

    void displayImage(int resId);

    void shutdown();

}
