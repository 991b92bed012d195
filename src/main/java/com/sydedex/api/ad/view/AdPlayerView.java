/*
 * Plays one ad at a time, either as an image in imageView or as a video in the video view, driven
 * through the IPlayStrategyListener methods. Each display call first switches modes with
 * setImageMode, which stops any video when an image is shown. For play types other than 3, media
 * maps to a file under the external cache's Bubo folder. With preloading that file is used
 * directly; otherwise images are downloaded first and videos play through the ProxyCache URL.
 * Results go to the optional IMediaPlayerStateListener, and shutdown releases the player and the
 * cache listener.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.sydedex.api.R;
import com.sydedex.api.ad.cache.CacheManager;
import com.sydedex.api.ad.interfaces.IMediaPlayerStateListener;
import com.sydedex.api.ad.interfaces.IPlayStrategyListener;
import com.sydedex.api.ad.manager.HippoAd;
import com.sydedex.api.common.util.BitmapUtils;
import com.sydedex.api.common.cache.CacheListener;
import com.sydedex.api.common.cache.ProxyCache;
import com.sydedex.api.common.util.DownloadHelper;
import com.sydedex.api.common.download.DownloadListener;
import com.sydedex.api.common.glide.GlideLoader;
import com.sydedex.api.common.util.CommonUtils;
import com.sydedex.api.common.util.FileUtils;
import com.sydedex.api.common.util.Logger;

import java.io.File;

public class AdPlayerView extends RelativeLayout implements IPlayStrategyListener {

    private IMediaPlayerStateListener stateListener;
    /**
     * Set only in onPrepared; shutdown releases it and clears the field.
     */
    private MediaPlayer mediaPlayer;

    private BuboVideoView videoView;
    private ImageView imageView;

    private ProxyCache proxyCache;
    /**
     * Set only on the streaming video path; at most one listener is kept registered, and shutdown
     * unregisters it.
     */
    private CacheListener cacheListener;

    public AdPlayerView(Context context) {
        this(context, null);
    }

    public AdPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_ad_player, this);

        initViews();
    }

    private void initViews() {
        videoView = findViewById(R.id.video_view);
        imageView = findViewById(R.id.image_view);
    }

    public void setMediaPlayerStateListener(IMediaPlayerStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void displayImage(int resId) {
        // Keeps the screen awake while media shows; only shutdown turns this off.
        setKeepScreenOn(true);
        setImageMode(true);

        imageView.setImageBitmap(BitmapUtils.getBitmap(getContext(), resId));
        Logger.defaultLogger.i("---------->>>show local merchants");
    }

    @Override
    public void displayImage(@NonNull String url, int playType) {
        setKeepScreenOn(true);
        setImageMode(true);

        switch (playType) {
            // Play type 3 passes the url straight to showImage, with no download and no markUsed
            // call.
            case 3:
                showImage(url);
                break;
            default:
                // Other types map the url to a file named by CommonUtils.getFileName inside the
                // Bubo folder of the external cache directory.
                String localRootDir = FileUtils.getExternalCacheDirectory() + File.separator + "Bubo" + File.separator;
                final File file = new File(localRootDir, CommonUtils.getFileName(url));

                // With preloading on, the file is shown directly without checking that it exists.
                if (HippoAd.isPreload()) {
                    showImage(file.getPath());
                    CacheManager.getInstance().getCache().markUsed(url);
                    break;
                }

                // Otherwise the image is downloaded to that path first; it is shown only in
                // onSuccess, and a failure is reported through onShowImageFailed.
                DownloadHelper.download(url, file.getPath(), getContext(), new DownloadListener() {
                    @Override
                    public void onSuccess(String url, File tempFile) {
                        showImage(file.getPath());
                        CacheManager.getInstance().getCache().markUsed(url);
                    }
                    @Override
                    public void onFailure(String url, String errorMsg) {
                        if (stateListener != null) {
                            stateListener.onShowImageFailed();
                        }
                    }
                    @Override
                    public void onProgress(String url, long bytesWritten, long totalSize) {
                    }
                });
                break;
        }
    }

    private void showImage(@NonNull String path) {
        // Paths ending in gif go through GlideLoader with the file's bytes; other paths are
        // decoded to a bitmap.
        if (path.endsWith("gif")) {
            GlideLoader.with(imageView.getContext().getApplicationContext())
                    .load(FileUtils.readFileBytes(path))
                    .into(imageView);
        } else {
            imageView.setImageBitmap(BitmapUtils.getBitmap(getContext(), path));
        }

        if (stateListener != null) {
            // Success is reported once the image has been handed to the view.
            stateListener.onShowImageSuccess();
        }
    }

    private void setImageMode(boolean flag) {
        imageView.setVisibility(flag ? VISIBLE : GONE);
        videoView.setVisibility(flag ? GONE : VISIBLE);

        if (flag) {
            // Switching to image mode stops and suspends any running video.
            videoView.stopPlayback();
            videoView.suspend();
        }
    }

    @Override
    public void displayVideo(@NonNull String url, int playType) {
        setKeepScreenOn(true);
        setImageMode(false);

        String playUrl;

        switch (playType) {
            case 3:
                // Play type 3 plays the url as given, without the cache.
                playUrl = url;
                break;
            default:
                String localRootDir = FileUtils.getExternalCacheDirectory() + File.separator + "Bubo" + File.separator;
                File file = new File(localRootDir, CommonUtils.getFileName(url));
                if (HippoAd.isPreload()) {
                    playUrl = file.getPath();
                } else {
                    // Otherwise the video view plays the proxy URL that the shared cache returns
                    // for the remote url.
                    proxyCache = CacheManager.getInstance().getCache();
                    playUrl = proxyCache.getProxyUrl(url);

                    // drop the listener of the previous video
                    if (cacheListener != null) {
                        proxyCache.unregisterCacheListener(cacheListener);
                    }

                    // The new listener only logs progress, so a call with percentsAvailable 40
                    // logs "percent = 40".
                    cacheListener = new CacheListener() {
                        @Override
                        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                            Logger.defaultLogger.i("cache url = " + cacheFile.getPath() + " | percent = " + percentsAvailable);
                        }
                    };
                    proxyCache.registerCacheListener(cacheListener, url);
                }

                // Both non-3 paths mark the url as used, whether preloaded or streamed.
                CacheManager.getInstance().getCache().markUsed(url);
                break;
        }

        Logger.defaultLogger.i("playing video url is = " + playUrl);

        // The callbacks below are attached after the path is set and before start().
        videoView.setVideoPath(playUrl);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.defaultLogger.i("onPlaying...");
                // The prepared player is kept so that shutdown can release it.
                mediaPlayer = mp;
                if (stateListener != null) {
                    stateListener.onPrepared(mp);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.defaultLogger.i("onCompletion");

                // The player is reset before the listener is told of completion.
                mp.reset();

                if (stateListener != null) {
                    stateListener.onCompletion(mp);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                videoView.stopPlayback();
                Logger.defaultLogger.i("onPlayError : " + what + " -- " + extra);

                if (stateListener != null) {
                    stateListener.onError(mp, what, extra);
                }
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // The background is cleared only once the first frame renders, so it covers
                    // the view until then.
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            }
        });

        videoView.start();
    }

    @Override
    public void shutdown() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Failures from stopping the video view are printed and do not stop the rest of shutdown.
        try {
            videoView.stopPlayback();
            videoView.suspend();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        setKeepScreenOn(false);

        // Only the listener from the most recent streamed video is unregistered.
        if (cacheListener != null && proxyCache != null) {
            proxyCache.unregisterCacheListener(cacheListener);
        }
    }
}
