package com.ixledor.permission.util;

import android.util.Log;

import androidx.lifecycle.m;
import androidx.lifecycle.s;
import androidx.lifecycle.t;

import f.j.c.g_2;
import f.j.c.h;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * Note that only one observer is going to be notified of changes.
 */
public final class SingleLiveEvent<T> extends s<T> {
    private static final String LOG_TAG = "SingleLiveEvent";
    /**
     * Set by every j call and cleared by the first wrapped observer that sees it, so each value is
     * delivered at most once however many observers are registered.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);
    public static final Companion companion = new Companion(null);


    private static final void dispatchIfPending(SingleLiveEvent event, t observer, Object value) {
        h.e(event, "this$0");
        h.e(observer, "$observer");
        // compareAndSet tests and clears in one atomic step, so two observers cannot both take the
        // same value.
        if (event.pending.compareAndSet(true, false)) {
            observer.a(value);
        }
    }

    @Override
    public void e(m owner, t<? super T> observer) {
        h.e(owner, "owner");
        h.e(observer, "observer");
        if (d()) {
            Log.w(LOG_TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        // Wrap the observer so it only receives values that are still pending
        super.e(owner, new t() {
            public final void a(Object value) {
                SingleLiveEvent.dispatchIfPending(SingleLiveEvent.this, observer, value);
            }
        });
    }

    /**
     * pending must be set before super.j dispatches; otherwise the wrapped observer would find it
     * false and drop the value.
     */
    @Override
    public void j(T value) {
        pending.set(true);
        super.j(value);
    }

    /**
     * Emits a null value.
     */
    public final void call() {
        h(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
