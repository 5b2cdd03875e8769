package com.ixtanix.bixin.interfaces;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base observer of a call's result. Subscriptions are held until release(), which a closing
 * activity calls through instance.
 */
public class ResponseBodyObserver<T> implements Observer<T> {

    private static final CompositeDisposable disposables = new CompositeDisposable();
    public static final ResponseBodyObserver<Object> instance = new ResponseBodyObserver<>();

    @Override
    public void onSubscribe(Disposable d) {
        disposables.add(d);
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    public void release() {
        disposables.clear();
    }
}
