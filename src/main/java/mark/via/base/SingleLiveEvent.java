/*
 * LiveData that hands each value set to a single observer delivery. An observer attaching later,
 * such as after recreation, does not receive a value that was already consumed.
 */
package mark.via.base;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SingleLiveEvent<T> extends MutableLiveData<T> {


    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Timber.w("Multiple observers registered but only one will be notified of changes.");
        }
        // 只有在有待分发的值时才通知观察者
        super.observe(owner, t -> {
            // compareAndSet clears the flag on the first delivery. Each value set through setValue
            // reaches only one wrapped observer, once.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag is raised before super.setValue dispatches, so the wrappers see it. postValue
        // also ends up here on the main thread.
        pending.set(true);
        super.setValue(value);
    }

    public void setNull() {
        setValue(null);
    }
}
