/*
 * Relays dialog button clicks to the observer registered by the most recent
 * AntiAddictionAlertDialog.Builder through a lazily created, process-wide instance.
 */
package com.ixtalor.sdk.addiction;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 防沉迷警告消息分发
 */
public class AntiAddictionAlertDispatcher {

    /**
     * The field is volatile so the double-checked locking in with() hands out one fully built
     * instance across threads.
     */
    private static volatile AntiAddictionAlertDispatcher dispatcher = null;
    private final CopyOnWriteArraySet<AntiAddictionAlertObserver> observers;

    public AntiAddictionAlertDispatcher() {
        this.observers = new CopyOnWriteArraySet<>();
    }

    public static AntiAddictionAlertDispatcher with() {
        if (dispatcher == null) {
            synchronized(AntiAddictionAlertDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new AntiAddictionAlertDispatcher();
                }
            }
        }
        return dispatcher;
    }

    /**
     * Clears before adding, so the set holds at most one observer and each new registration
     * replaces the previous one.
     */
    public void addCallbacks(AntiAddictionAlertObserver observer) {
        /* 目前只设置一个监听 */
        this.observers.clear();
        this.observers.add(observer);
    }

    public void notifyCallbackEvent(boolean confirm, Activity activity) {
        // Iterating a CopyOnWriteArraySet works on a snapshot, so a registration during a click
        // does not break the loop.
        for (AntiAddictionAlertObserver observer : this.observers) {
            if (confirm) {
                observer.onConfirmClick(activity);
            } else {
                observer.onCancelClick(activity);
            }
        }
    }
}
