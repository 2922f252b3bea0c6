/*
 * Turns a TextWatcher into an Observable. Subscribing adds the watcher, afterTextChanged pushes
 * each new text, and disposing removes the watcher. Values arrive on the main thread, so heavy
 * work needs an observeOn downstream.
 */
package app.resources;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Text changes of a view as an Observable. It starts with the current text and emits each change;
 * the watcher is removed when the subscription is disposed. The view is always touched on the main
 * thread, whatever thread a later subscribeOn names.
 */
public final class TextObservables {
    private TextObservables() {
    }

    public static Observable<String> textChanges(TextView view) {
        return Observable.<String>create(emitter -> {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires for any change, typed or set by code, and carries the whole text, not
                    // only the changed part.
                    emitter.onNext(s.toString());
                }
            };
            view.addTextChangedListener(watcher);
            // The disposable is set before the first emission, so a subscriber that disposes on
            // the initial value still has the watcher removed. MainThreadDisposable runs onDispose
            // on the main thread even when disposal happens elsewhere.
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.removeTextChangedListener(watcher);
                }
            });
            // The current text goes out last, so the first value a subscriber sees is what the
            // view holds now, even when it is empty.
            emitter.onNext(view.getText().toString());
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
