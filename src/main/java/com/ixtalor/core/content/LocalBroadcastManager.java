/*
 * Receivers and their filters live in one map, guarded by that map's own lock. sendBroadcast
 * matches filters under the lock, and deliver posts each hit to the main looper, where the
 * receiver is checked again before onReceive runs. A receiver gets an intent at most once, however
 * many of its filters match.
 */
package com.ixtalor.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process broadcast bus: intents never leave the app. Matching receivers get each intent
 * later on the main looper, with the application context.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by receiver. Registering the same receiver again appends another filter to its list
     * rather than replacing the old one.
     */
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new HashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Only the first caller's application context is kept; the context passed in any later call is
     * ignored.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) receivers.put(receiver, filters = new ArrayList<>());
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            // Removes all of the receiver's filters at once, so any delivery already posted for it
            // does nothing.
            receivers.remove(receiver);
        }
    }

    public void sendBroadcast(final Intent intent) {
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    // A negative result means no match. The break stops at the first matching
                    // filter, so the receiver is posted once per intent.
                    if (filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                        deliver(entry.getKey(), intent);
                        break;
                    }
                }
            }
        }
    }

    private void deliver(final BroadcastReceiver receiver, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A receiver unregistered in the meantime gets nothing.
                synchronized (receivers) {
                    if (!receivers.containsKey(receiver)) return;
                }
                // Runs outside the lock, so a long onReceive doesn't hold up registering or
                // sending on other threads.
                receiver.onReceive(appContext, intent);
            }
        });
    }
}
