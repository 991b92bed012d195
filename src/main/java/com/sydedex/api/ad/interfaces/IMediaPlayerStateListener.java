/*
 * Relays MediaPlayer prepare, completion and error events, plus image display success or failure,
 * to one listener.
 */
package com.sydedex.api.ad.interfaces;

import android.media.MediaPlayer;

public interface IMediaPlayerStateListener {
    void onPrepared(MediaPlayer mp);

    void onCompletion(MediaPlayer mp);

    void onError(MediaPlayer mp, int what, int extra);

    void onShowImageSuccess();

    void onShowImageFailed();
}
