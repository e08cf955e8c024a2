/*
 * Creates the library's Observables; the source runs on the subscribing thread.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public class RxJavaUtils {

    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        return Observable.create(source);
    }
}
