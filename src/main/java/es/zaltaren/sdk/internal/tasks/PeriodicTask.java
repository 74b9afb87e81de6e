/*
 * Calls the listener's onUpdate from two sources: an UpdateTask run by the owner's timer, and the
 * trigger broadcast once register has been called. The paused flag gates both, and it starts true,
 * so nothing reaches the listener until resume. The timer runs the task on its own thread while
 * broadcasts arrive on the receiver's thread, so update can be entered from both; paused is
 * volatile so each thread sees the latest value.
 */
package es.zaltaren.sdk.internal.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the listener's update on a timer (the owner schedules UpdateTask on timer) and whenever
 * the broadcast it watches arrives, unless paused.
 */
public final class PeriodicTask {

    public interface Listener {
        void onUpdate();
    }

    public Listener listener;
    public boolean running;
    public Timer timer;
    private final Context context;
    private final String triggerAction;
    private volatile boolean paused = true;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public PeriodicTask(Context context, String triggerAction, Listener listener) {
        this.context = context;
        this.triggerAction = triggerAction;
        this.listener = listener;
    }

    private void update() {
        // listener is read once, so if another thread sets it to null between the check and the
        // call, no NullPointerException follows.
        Listener target = listener;
        if (!paused && target != null) {
            target.onUpdate();
        }
    }

    public void register() {
        // The flag makes register and unregister idempotent; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(triggerAction));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public class UpdateTask extends TimerTask {
        @Override
        public void run() {
            update();
        }
    }
}
