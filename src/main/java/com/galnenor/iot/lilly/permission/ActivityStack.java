/*
 * Keeps one process-wide list of live BaseActivity instances so that screens can be closed
 * together. getInstance builds the single instance on first use; screens register with add and
 * unregister with remove.
 */
package com.galnenor.iot.lilly.permission;

import android.app.Activity;

import com.galnenor.iot.lilly.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {
    /**
     * Volatile, so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile ActivityStack ins;
    private List<BaseActivity> activities = new ArrayList<>();

    private ActivityStack() {}

    public static ActivityStack getInstance() {
        if (ins == null) {
            synchronized (ActivityStack.class) {
                if (ins == null) {
                    ins = new ActivityStack();
                }
            }
        }
        return ins;
    }

    public void add(BaseActivity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }
        activities.add(activity);
    }

    public void remove(BaseActivity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
    }

    public void finishAll() {
        // Finishes each entry but leaves it in the list.
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void finishAllExceptHome(BaseActivity except) {
        for (Iterator<BaseActivity> iterator = activities.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            // except must not be null, since equals is called on it. Every other entry is finished
            // and dropped through the iterator, which avoids a ConcurrentModificationException.
            if (!except.equals(activity)) {
                activity.finish();
                iterator.remove();
            }
        }
        System.gc();
    }
}
