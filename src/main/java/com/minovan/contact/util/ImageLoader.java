/*
 * Adapts Glide to two image-library interfaces. The preview library's zoom loader ties each
 * request to a fragment and reports the outcome through a MySimpleTarget. The picture selector's
 * engine ties each request to a Context and writes straight into an ImageView. The preview methods
 * pass Glide's ready and failure events on to the caller's target, while the selector methods only
 * choose decoding and cropping. onStop and clearMemory act on a fragment's request manager and on
 * Glide's memory cache rather than on any single request.
 */
package com.minovan.contact.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

/**
 * Glide-backed loader for the image preview library; each request is tied to the fragment's
 * lifecycle. It is also the picture selector's image engine (the selector needs one to open).
 */
public class ImageLoader implements IZoomMediaLoader, ImageEngine {
    @Override
    public void displayImage(final Fragment fragment, String url, final ImageView imageView, final MySimpleTarget simpleTarget) {
        // Decodes a bitmap fitted inside the target size; the custom target sets the bitmap on
        // imageView itself, and it calls the preview callback before doing so.
        Glide.with(fragment)
                .asBitmap()
                .load(url)
                .apply(new RequestOptions().fitCenter())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        simpleTarget.onResourceReady();
                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // Passes on Glide's error drawable, which is null unless an error
                        // placeholder was configured.
                        super.onLoadFailed(errorDrawable);
                        simpleTarget.onLoadFailed(errorDrawable);
                    }
                });
    }

    @Override
    public void displayGifImage(Fragment fragment, String url, ImageView imageView, final MySimpleTarget simpleTarget) {
        // Animated GIF path: caches the decoded resource on disk and turns off transition
        // animation when the GIF is shown.
        Glide.with(fragment)
                .asGif()
                .load(url)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate())
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its normal handling, so
                        // imageView still receives the GIF or the failure result and the callback
                        // only reports. No error drawable is passed here.
                        simpleTarget.onLoadFailed(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        simpleTarget.onResourceReady();
                        return false;
                    }
                }).into(imageView);
    }

    @Override
    public void onStop(Fragment fragment) {
        // Pauses the requests that belong to this fragment's request manager.
        Glide.with(fragment).onStop();
    }

    @Override
    public void clearMemory(Context c) {
        Glide.get(c).clearMemory();
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Plain load into imageView, tied to the Context's lifecycle.
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // Loads into imageView the same way as the three-argument overload.
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // asBitmap decodes a single frame, so folder covers never animate; centerCrop fills the
        // view's bounds.
        Glide.with(context).asBitmap().load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Without asBitmap, an animated source can play inside the grid cell.
        Glide.with(context).load(url).centerCrop().into(imageView);
    }
}
