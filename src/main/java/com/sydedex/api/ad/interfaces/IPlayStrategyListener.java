/*
 * Receives display commands: a video or image by path and duration, an image by advType, or
 * shutdown.
 */
package com.sydedex.api.ad.interfaces;

import androidx.annotation.NonNull;

public interface IPlayStrategyListener {
    void displayVideo(@NonNull String path, int duration);

    void displayImage(@NonNull String path, int duration);

    void displayImage(int advType);

    void shutdown();

}
