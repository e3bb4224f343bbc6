/*
 * Shows an image from a URL in an ImageView: the app icon straight away when there is no URL,
 * otherwise the placeholder at once while a background thread downloads, decodes, scales and
 * rounds the image. The result, or the error resource when any step fails, is set back on the UI
 * thread. The Builder sets the view, resource ids, URL, size and radius, all used as given.
 */
package com.dormeto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.facebook.react.bridge.UiThreadUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL into an ImageView, scaled to size and with corners rounded by radius.
 * The placeholder shows while it loads, the error image when the read fails, and appIcon when
 * there is no URL.
 */
public class ImageDownload {

    private final ImageView imageView;
    private final int error;
    private final int placeholder;
    private final String url;
    private final int appIcon;
    private final int radius;
    private final int size;

    public void loadImage() {
        // Null and empty URLs both take this path and start no thread.
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(appIcon);
            return;
        }
        // The placeholder is set on the calling thread before the download begins.
        imageView.setImageResource(placeholder);
        new Thread(() -> {
            try (InputStream stream = new URL(url).openStream()) {
                // The image is stretched to a size by size square whatever its aspect ratio; if
                // the stream cannot be decoded decodeStream gives null, the scaling throws, and
                // the error image is shown.
                Bitmap bitmap = round(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), size, size, true));
                // The bitmap is set on the UI thread because views may only be changed there.
                UiThreadUtil.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                Logger.log("Image download failed: " + url, e);
                UiThreadUtil.runOnUiThread(() -> imageView.setImageResource(error));
            }
        }).start();
    }

    private Bitmap round(Bitmap source) {
        // ARGB_8888 keeps the corners outside the rounded rectangle transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The source is already size by size, so the shader covers the rectangle exactly and CLAMP
        // never stretches edge pixels into view.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // A radius of half the size draws a circle, e.g. size 56 with radius 28; a radius of 0
        // keeps square corners.
        new Canvas(output).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        return output;
    }

    private ImageDownload(Builder builder) {
        imageView = builder.imageView;
        error = builder.error;
        placeholder = builder.placeholder;
        url = builder.url;
        appIcon = builder.appIcon;
        radius = builder.radius;
        size = builder.size;
    }

    public static final class Builder {
        private ImageView imageView;
        private Context context;
        private int error;
        private int placeholder;
        private String url;
        private int appIcon;
        private int radius;
        private int size;

        public Builder setImageView(ImageView val) {
            imageView = val;
            return this;
        }

        public Builder setContext(Context val) {
            context = val;
            return this;
        }

        public Builder setError(int val) {
            error = val;
            return this;
        }

        public Builder setPlaceholder(int val) {
            placeholder = val;
            return this;
        }

        public Builder setUrl(String val) {
            url = val;
            return this;
        }

        public Builder appIcon(int val) {
            appIcon = val;
            return this;
        }

        public Builder radius(int val) {
            radius = val;
            return this;
        }

        public Builder size(int val) {
            size = val;
            return this;
        }

        public ImageDownload build() {
            return new ImageDownload(this);
        }
    }
}
