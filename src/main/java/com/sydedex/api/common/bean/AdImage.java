/*
 * Holds one ad image either as a decoded drawable (mime 1) or as raw gif bytes (mime 2), along
 * with its size, download URL and local file path. attachView binds whichever form matches the
 * mime to an ImageView. isAdImageRecycled reports whether neither form is still usable, and
 * getByteSize estimates the memory held.
 */
package com.sydedex.api.common.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.sydedex.api.common.constant.SdkFlags;
import com.sydedex.api.common.glide.GlideLoader;
import com.sydedex.api.common.util.Logger;

public class AdImage {
    public int preCache = 1;

    /**
     * 是否缓存到本地
     */
    private boolean isCached = false;

    /**
     * 宽高
     */
    private int width, height;

    /**
     * 图片下载地址
     */
    private String imgUrl;

    /**
     * 图片显示的drawable
     */
    private Drawable drawable;

    /**
     * bannergif图片的源数据
     */
    private byte[] gifBytes;

    /**
     * bubo本地存储路径
     */
    private String filePath;

    /**
     * 图片的mime格式 (1: 静态图片, 2: gif)
     */
    private int mime;

    public boolean isCached() {
        return isCached;
    }

    public void setCached(boolean cached) {
        isCached = cached;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setW(int w) {
        width = w;
    }

    public void setH(int h) {
        height = h;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public byte[] getGifBytes() {
        return gifBytes;
    }

    public void setGifBytes(byte[] gifBytes) {
        this.gifBytes = gifBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getMime() {
        return mime;
    }

    public void setMime(int mime) {
        this.mime = mime;
    }

    public boolean isAdImageRecycled() {
        // True only when gif bytes are absent and the drawable is either missing or a
        // BitmapDrawable whose bitmap was recycled; a non-bitmap drawable makes getBitmap return
        // null, so such an image never counts as recycled.
        return (null == drawable || getBitmap() != null && getBitmap().isRecycled()) && null == gifBytes;
    }

    public boolean isGif() {
        return mime == 2;
    }

    public boolean isDrawable() {
        return mime == 1;
    }

    /**
     * Returns true only when something was bound: the drawable for mime 1, or a Glide load of the
     * gif bytes for mime 2; a null view, any other mime or missing data returns false and leaves
     * the view untouched.
     */
    public boolean attachView(ImageView imageView) {
        if (null == imageView) {
            return false;
        }
        if (mime == 1 && drawable != null) {
            imageView.setImageDrawable(drawable);
            return true;
        } else if (mime == 2 && gifBytes != null) {
            boolean succeed = true;
            try {
                Logger.sdkLogger.d("bind gif through self_glide");
                GlideLoader.with(imageView.getContext()).load(gifBytes).into(imageView);
            } catch (Throwable tr) {
                succeed = false;
                // This is a static flag, so one failed gif load clears it for the whole process,
                // not just this image.
                SdkFlags.selfGlideEnabled = false;
                Logger.sdkLogger.e(Log.getStackTraceString(tr));
            }
            return succeed;
        }
        return false;
    }

    public AdImage() {
    }

    public AdImage(int mime, Drawable drawable, byte[] gifBytes, String filePath) {
        this.mime = mime;
        this.drawable = drawable;
        this.gifBytes = gifBytes;
        this.filePath = filePath;
    }

    private Bitmap getBitmap() {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // The cast throws for drawables that are not BitmapDrawable; that is caught and
            // logged, and null is returned.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (Throwable throwable) {
            Logger.sdkLogger.e(Log.getStackTraceString(throwable));
        }
        return bitmap;
    }

    /**
     * Bitmap byte count when a bitmap is available, else the gif array length, else 0; a 100x50
     * ARGB_8888 bitmap gives 100*4*50 = 20000.
     */
    public int getByteSize() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            return bitmap.getByteCount();
        }
        return gifBytes != null ? gifBytes.length : 0;
    }
}
