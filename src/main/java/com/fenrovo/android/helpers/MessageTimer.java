/*
 * Wraps a java.util.Timer that runs one task at a fixed rate. The static helpers either create a
 * new wrapper or, given an existing one, cancel its timer and schedule the new task on a fresh
 * Timer. A fresh Timer is needed because a cancelled Timer accepts no more tasks.
 */
package com.fenrovo.android.helpers;

import java.util.Timer;
import java.util.TimerTask;

public class MessageTimer {

    private Timer timer = new Timer();

    private MessageTimer(TimerTask task, long delay, long period) {
        timer.scheduleAtFixedRate(task, delay, period);
    }

    /**
     * Returns the same instance, so a reference the caller already holds stays valid.
     */
    public MessageTimer cancelAndRescheduleTimer(TimerTask task, long delay, long period) {
        MessageTimer messageTimer = cancelMessageTimer();

        messageTimer.timer = new Timer();

        messageTimer.timer.scheduleAtFixedRate(task, delay, period);

        return messageTimer;
    }

    public MessageTimer cancelMessageTimer() {
        if (timer != null) {
            timer.cancel();
        }

        return this;
    }

    /**
     * Pass the previous instance or null, and keep the returned one.
     */
    public static MessageTimer createMessageTimer(MessageTimer messageTimer, TimerTask task, long delay, long period) {
        if (messageTimer == null) {
            return new MessageTimer(task, delay, period);
        } else {
            return messageTimer.cancelAndRescheduleTimer(task, delay, period);
        }
    }

    public static void cancelMessageTimer(MessageTimer messageTimer) {
        if (messageTimer != null) {
            messageTimer.cancelMessageTimer();
        }
    }
}
