package com.ixtanix.bixin.interfaces;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class IoSchedulers {

    public static Scheduler io() {
        return Schedulers.io();
    }
}
