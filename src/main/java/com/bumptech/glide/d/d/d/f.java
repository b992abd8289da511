package com.bumptech.glide.d.d.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.c_2;
import com.bumptech.glide.e_2;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Runs a frame loop with at most one request in flight: load a frame, post it at its target time,
 * hand it to the callback, then request the next one.
 */
class f {
    private final b_2 a;
    private final com.bumptech.glide.b.a_2 b;
    private final Handler c;
    private c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;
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
    static class a_2 extends com.bumptech.glide.g.b.g<Bitmap> {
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
        public void a(Bitmap resource, com.bumptech.glide.g.a.c<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 shows a loaded frame. Message 2 passes a frame to e_2.a.
            if (msg.what == 1) {
                f.this.a((a_2) msg.obj);
                return true;
            } else if (msg.what != 2) {
                return false;
            } else {
                e_2.a((a_2) msg.obj);
                return false;
            }
        }
    }

    /**
     * Equality and hash depend only on the UUID, so each new d() differs from every other.
     */
    static class d implements com.bumptech.glide.d.c_2 {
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
        public void a(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public f(Context context, b_2 frameCallback, com.bumptech.glide.b.a_2 decoder, int targetWidth, int targetHeight) {
        this(frameCallback, decoder, null, a(context, decoder, targetWidth, targetHeight, e_2.a(context).a()));
    }

    f(b_2 frameCallback, com.bumptech.glide.b.a_2 decoder, Handler handler,
            c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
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
    public void a(com.bumptech.glide.d.g<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        this.f_3 = this.f_3.b(new com.bumptech.glide.d.g[]{transformation});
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
            e_2.a(this.g);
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
            this.b.a();
            // Uses the uptime base that Handler.sendMessageAtTime expects. For example, uptime
            // 5000 plus b.b() of 100 posts at 5100.
            long targetTime = SystemClock.uptimeMillis() + this.b.b();
            a_2 next = new a_2(this.c, this.b.d(), targetTime);
            // A fresh d gives every request its own signature.
            this.f_3.b(new d()).a(next);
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

    private static c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context,
            com.bumptech.glide.b.a_2 gifDecoder, int width, int height, com.bumptech.glide.d.b.a.c frameReset) {
        h transformation = new h(frameReset);
        g modelLoader = new g();
        com.bumptech.glide.d.b_2 signature = com.bumptech.glide.d.d.a_2.b();
        return e_2.b(context).a(modelLoader, com.bumptech.glide.b.a_2.class).a(gifDecoder).a(Bitmap.class)
                .b(signature).b(transformation).b(true).b(com.bumptech.glide.d.b.b_2.NONE).b(width, height);
    }
}
