package com.ixtanix.bixin.interfaces;

import io.reactivex.Observer;

/** An observer of a call's result; every implementation handles all four events itself. */
public interface StringObserver<T> extends Observer<T> {
}
