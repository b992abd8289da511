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

/**
 * Runs a frame loop with at most one request in flight: load a frame, post it at its target time,
 * hand it to the callback, then request the next one.
 */
class f {
    private final b_2 a;
    private final GifDecoder b;
    private final Handler c;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;
    private boolean d = false;
    private boolean e = false;
    private boolean h;
    private a_2 g;

    public interface b_2 {
        void b(int index);
    }

    /**
     * Keeps the loaded bitmap and posts message 1 at the stored uptime, so a frame that loads
     * early still waits for its target time.
     */
    static class a_2 extends SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 shows a loaded frame. Message 2 passes a frame to Glide.clear.
            if (msg.what == 1) {
                f.this.a((a_2) msg.obj);
                return true;
            } else if (msg.what != 2) {
                return false;
            } else {
                Glide.clear((a_2) msg.obj);
                return false;
            }
        }
    }

    /**
     * Equality and hash depend only on the UUID, so each new d() differs from every other.
     */
    static class d implements Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof d ? ((d) o).a.equals(this.a) : false;
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public f(Context context, b_2 frameCallback, GifDecoder decoder, int targetWidth, int targetHeight) {
        this(frameCallback, decoder, null, a(context, decoder, targetWidth, targetHeight, Glide.get(context).getBitmapPool()));
    }

    f(b_2 frameCallback, GifDecoder decoder, Handler handler,
            GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        if (handler == null) {
            // The default handler uses the main looper, so frames arrive and the callback runs on
            // the main thread.
            handler = new Handler(Looper.getMainLooper(), new c());
        }
        this.a = frameCallback;
        this.b = decoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    /**
     * Replaces the builder, so only requests made after this call use the new transformation.
     */
    public void a(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        this.f_3 = this.f_3.transform(new Transformation[]{transformation});
    }

    /**
     * A repeat call while running does nothing. Clearing h lets arriving frames be shown again.
     */
    public void a() {
        if (!this.d) {
            this.d = true;
            this.h = false;
            e();
        }
    }

    public void b() {
        this.d = false;
    }

    /**
     * Besides stopping, setting h makes a frame already in flight go to message 2 when it arrives
     * instead of being shown.
     */
    public void c() {
        b();
        if (this.g != null) {
            Glide.clear(this.g);
            this.g = null;
        }
        this.h = true;
    }

    public Bitmap d() {
        return this.g != null ? this.g.a() : null;
    }

    private void e() {
        // e stays true until a(a_2) receives the frame, which keeps requests one at a time.
        if (this.d && !this.e) {
            this.e = true;
            this.b.advance();
            // Uses the uptime base that Handler.sendMessageAtTime expects. For example, uptime
            // 5000 plus getNextDelay() of 100 posts at 5100.
            long targetTime = SystemClock.uptimeMillis() + this.b.getNextDelay();
            a_2 next = new a_2(this.c, this.b.getCurrentFrameIndex(), targetTime);
            // A fresh d gives every request its own signature.
            this.f_3.signature(new d()).into(next);
        }
    }

    void a(a_2 resource) {
        if (this.h) {
            this.c.obtainMessage(2, resource).sendToTarget();
            return;
        }
        // The previous frame goes to message 2 only after g points at the new one, so d() returns
        // the new frame from then on.
        a_2 previous = this.g;
        this.g = resource;
        this.a.b(resource.b);
        if (previous != null) {
            this.c.obtainMessage(2, previous).sendToTarget();
        }
        this.e = false;
        e();
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(Context context,
            GifDecoder gifDecoder, int width, int height, BitmapPool frameReset) {
        GifFrameResourceDecoder transformation = new GifFrameResourceDecoder(frameReset);
        GifFrameModelLoader modelLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> signature = NullEncoder.get();
        return Glide.with(context).using(modelLoader, GifDecoder.class).load(gifDecoder).as(Bitmap.class)
                .sourceEncoder(signature).decoder(transformation).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }
}
