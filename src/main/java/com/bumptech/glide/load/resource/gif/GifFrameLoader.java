/*
 * Loads the frames of a GIF one at a time through a Glide request and shows each one at the time
 * the decoder's frame delay gives. start() calls loadNextFrame(), which advances the decoder and
 * starts a request into a DelayTarget. Glide hands the bitmap to that target, which posts message
 * 1 on the handler at its target time. The handler passes it to onFrameReady, which makes the
 * frame current, tells the FrameCallback its index, releases the previous frame and requests the
 * next one. The flags isRunning, isLoadPending and isCleared, together with the current target,
 * decide whether an arriving frame is shown and whether another is requested.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.security.MessageDigest;
import java.util.UUID;

class GifFrameLoader {
    private final FrameCallback callback;
    private final GifDecoder gifDecoder;
    private final Handler handler;
    /**
     * Not final, because setFrameTransformation swaps in a new builder; only requests started
     * after that call use the transformation.
     */
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;
    private boolean isRunning = false;
    private boolean isLoadPending = false;
    private boolean isCleared;
    /**
     * The frame being shown, whose bitmap getCurrentFrame returns; null before the first frame
     * arrives and after clear().
     */
    private DelayTarget current;

    public interface FrameCallback {
        void onFrameReady(int index);
    }

    /**
     * Glide target for one frame. It keeps the decoded bitmap and the uptime at which the frame is
     * due.
     */
    static class DelayTarget extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int index;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, int index, long targetTime) {
            this.handler = handler;
            this.index = index;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return this.resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.resource = resource;
            // what = 1 routes the message to onFrameReady. If decoding took longer than the frame
            // delay, targetTime has already passed and the handler delivers the message as soon as
            // it can.
            Message msg = this.handler.obtainMessage(1, this);
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }
    }

    private class FrameLoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 shows a loaded frame. Message 2 passes a frame to Glide.clear.
            if (msg.what == 1) {
                GifFrameLoader.this.onFrameReady((DelayTarget) msg.obj);
                return true;
            } else if (msg.what != 2) {
                return false;
            } else {
                Glide.clear((DelayTarget) msg.obj);
                return false;
            }
        }
    }

    /**
     * Equality and hash depend only on the UUID, so each new FrameSignature() differs from every
     * other.
     */
    static class FrameSignature implements Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FrameSignature ? ((FrameSignature) o).uuid.equals(this.uuid) : false;
        }

        @Override
        public int hashCode() {
            return this.uuid.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public GifFrameLoader(Context context, FrameCallback frameCallback, GifDecoder decoder, int targetWidth, int targetHeight) {
        // Passes a null handler, so the other constructor builds a handler on the main looper with
        // FrameLoaderCallback.
        this(frameCallback, decoder, null, getRequestBuilder(context, decoder, targetWidth, targetHeight, Glide.get(context).getBitmapPool()));
    }

    GifFrameLoader(FrameCallback frameCallback, GifDecoder decoder, Handler handler,
            GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        // With the default handler, messages 1 and 2 and the FrameCallback all run on the main
        // thread. A handler passed in gets both message kinds but does not use
        // FrameLoaderCallback.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        }
        this.callback = frameCallback;
        this.gifDecoder = decoder;
        this.handler = handler;
        this.requestBuilder = requestBuilder;
    }

    public void setFrameTransformation(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        // transform replaces the builder's transformations rather than adding to them.
        this.requestBuilder = this.requestBuilder.transform(new Transformation[]{transformation});
    }

    /**
     * A repeat call while running does nothing. Clearing isCleared lets arriving frames be shown
     * again.
     */
    public void start() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.isCleared = false;
            loadNextFrame();
        }
    }

    public void stop() {
        // Only clears the flag. A frame already requested still arrives and is shown, but the
        // loadNextFrame call in onFrameReady then requests nothing more.
        this.isRunning = false;
    }

    /**
     * Besides stopping, setting isCleared makes a frame already in flight go to message 2 when it
     * arrives instead of being shown.
     */
    public void clear() {
        stop();
        if (this.current != null) {
            Glide.clear(this.current);
            this.current = null;
        }
        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        return this.current != null ? this.current.getResource() : null;
    }

    private void loadNextFrame() {
        // isLoadPending stays true until onFrameReady(DelayTarget) receives the frame, which keeps
        // requests one at a time.
        if (this.isRunning && !this.isLoadPending) {
            this.isLoadPending = true;
            // The frame index and delay are read after advancing, so both belong to the frame now
            // being requested.
            this.gifDecoder.advance();
            // Uses the uptime base that Handler.sendMessageAtTime expects. For example, uptime
            // 5000 plus getNextDelay() of 100 posts at 5100.
            long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
            DelayTarget next = new DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
            // A fresh FrameSignature gives every request its own signature.
            this.requestBuilder.signature(new FrameSignature()).into(next);
        }
    }

    void onFrameReady(DelayTarget delayTarget) {
        if (this.isCleared) {
            // A frame that arrives after clear() is released and neither shown nor followed by
            // another request.
            this.handler.obtainMessage(2, delayTarget).sendToTarget();
            return;
        }
        // The previous frame goes to message 2 only after current points at the new one, so
        // getCurrentFrame() returns the new frame from then on.
        DelayTarget previous = this.current;
        this.current = delayTarget;
        this.callback.onFrameReady(delayTarget.index);
        if (previous != null) {
            this.handler.obtainMessage(2, previous).sendToTarget();
        }
        // Must be reset before loadNextFrame, which otherwise would return without requesting
        // anything.
        this.isLoadPending = false;
        loadNextFrame();
    }

    /**
     * Each frame request uses the decoder itself as its model and a NullEncoder for the source.
     * Memory and disk caching are both off, so every frame is decoded afresh into a bitmap from
     * the pool, at the given width and height.
     */
    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context,
            GifDecoder gifDecoder, int width, int height, BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameResourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader modelLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> sourceEncoder = NullEncoder.get();
        return Glide.with(context).using(modelLoader, GifDecoder.class).load(gifDecoder).as(Bitmap.class)
                .sourceEncoder(sourceEncoder).decoder(frameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }
}
