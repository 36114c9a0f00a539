/*
 * It is registered as lifecycle callbacks. It adds each activity when created and removes it when
 * destroyed, so the list holds every activity not yet destroyed.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities so exitApp can finish all of them.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {
    private static final ActivityController instance = new ActivityController();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityController getInstance() {
        return instance;
    }

    public void exitApp() {
        // Iterates a copy, so the loop is unaffected if the list changes while the activities are
        // finished.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Cleared at once. The onActivityDestroyed removals that follow find nothing and do
        // nothing.
        activities.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
