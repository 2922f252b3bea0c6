/*
 * Wraps AutoDispose so that callers pass a LifecycleOwner to an Observable's to() and get disposal
 * without keeping a Disposable.
 */
package app.resources;

import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.AutoDisposeConverter;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * Binds Rx subscriptions to a lifecycle: they are disposed at the matching end event.
 */
public final class Lifecycles {
    private Lifecycles() {
    }

    public static <T> AutoDisposeConverter<T> bindTo(LifecycleOwner owner) {
        // No end event is given, so the provider picks the opposite event: subscribing in onStart
        // disposes at onStop, and subscribing in onResume disposes at onPause.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner));
    }
}
