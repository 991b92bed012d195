/*
 * Binds image bytes to an ImageView: with(context).load(bytes).into(imageView). From Android P the
 * bytes are decoded with ImageDecoder, so a GIF becomes an AnimatedImageDrawable that is started;
 * earlier versions show its first frame.
 */
package com.sydedex.api.common.glide;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class GlideLoader {

    private final Context context;
    private byte[] bytes;

    private GlideLoader(Context context) {
        this.context = context;
    }

    public static GlideLoader with(Context context) {
        return new GlideLoader(context);
    }

    public GlideLoader load(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    /**
     * Bytes that do not decode throw an UncheckedIOException.
     */
    public void into(ImageView imageView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        imageView.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
