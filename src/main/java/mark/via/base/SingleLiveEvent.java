package mark.via.base;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.n;

import java.util.concurrent.atomic.AtomicBoolean;

import util.log.Logger2;

public class SingleLiveEvent<T> extends n<T> {


    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (g()) {
            Logger2.warn("Multiple observers registered but only one will be notified of changes.");
        }
        // 只有在有待分发的值时才通知观察者
        super.observe(owner, t -> {
            // compareAndSet clears the flag on the first delivery. Each value set through m
            // reaches only one wrapped observer, once.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void m(T value) {
        // The flag is set before the superclass call so the wrapper above sees the value as
        // pending.
        pending.set(true);
        super.m(value);
    }

    public void setNull() {
        m(null);
    }
}
