package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Supplies the RxJava io scheduler for background work.
 */
public class SchedulerProvider {
    /** 后台io线程 */
    public static Scheduler background() {
        return Schedulers.io();
    }
}
