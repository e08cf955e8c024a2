/*
 * Implements every RxJava Observer callback with an empty body, so a subclass overrides only the
 * events it needs and silently ignores the rest.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public class RxJavaObserver<T> implements Observer<T> {


    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(T value) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {

    }
}
