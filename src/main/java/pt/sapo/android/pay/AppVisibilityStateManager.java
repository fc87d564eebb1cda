/*
 * Tracks whether the app is in the foreground from activity start and stop callbacks, and notifies
 * registered listeners of changes on the main thread. The singleton holds a weak reference to the
 * most recently started activity, and the state is FOREGROUND only while that reference is set and
 * its activity has not been collected. Changes go through a main-looper handler: a move to the
 * foreground is reported at once, a move to the background after a three-second delay, and a
 * change that arrives while a report is pending cancels that report.
 */
package pt.sapo.android.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import pt.sapo.android.pay.ui.ValidateDevice;

public class AppVisibilityStateManager {

    private static final String TAG = AppVisibilityStateManager.class.getSimpleName();

    private static final long APP_BACKGROUND_DELAY = 3 * 1000L;

    private static final int MESSAGE_NOTIFY_LISTENERS = 1;

    public interface OnAppVisibilityStateChangeListener {

        void onAppVisibilityStateChange(AppVisibilityState appVisibilityState);
    }

    public enum AppVisibilityState {

        FOREGROUND, BACKGROUND;

    }

    private class NotifyHandler extends Handler {

        private NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case MESSAGE_NOTIFY_LISTENERS:
                    // Reads the current state when the message is delivered, not the state when it
                    // was queued.
                    notifyListeners(appVisibilityState);
                    break;
                default:
                    super.handleMessage(inputMessage);
            }
        }
    };

    public static final AppVisibilityStateManager INSTANCE = new AppVisibilityStateManager();

    private Reference<Activity> foregroundActivity;

    /**
     * Listeners are held strongly, and the set ignores duplicates.
     */
    private Set<OnAppVisibilityStateChangeListener> listeners = new HashSet<>();

    private AppVisibilityState appVisibilityState = AppVisibilityState.BACKGROUND;

    private NotifyHandler handler = new NotifyHandler(Looper.getMainLooper());

    private AppVisibilityStateManager() {

    }

    public void addListener(@NonNull OnAppVisibilityStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull OnAppVisibilityStateChangeListener listener) {
        listeners.remove(listener);
    }

    public void onActivityStart(Activity activity) {
        if (foregroundActivity != null) {
            foregroundActivity.clear();
        }
        foregroundActivity = new WeakReference<>(activity);
        determineAppVisibilityState();
    }

    public void onActivityStop(Activity activity) {
        if (foregroundActivity != null) {
            Activity ref = foregroundActivity.get();
            // Only the recorded activity clears the reference. When A starts B, B's start comes
            // before A's stop, so A's stop leaves B recorded.
            if (activity == ref) {
                // ValidateDevice continua registada como atividade em primeiro plano
                if (!(activity instanceof ValidateDevice)) {
                    foregroundActivity.clear();
                    foregroundActivity = null;
                }
            }
        }
        determineAppVisibilityState();
    }

    private void determineAppVisibilityState() {
        AppVisibilityState oldState = appVisibilityState;
        // A weak reference whose activity has been collected also counts as background.
        boolean isInForeground = foregroundActivity != null && foregroundActivity.get() != null;
        appVisibilityState = isInForeground ? AppVisibilityState.FOREGROUND : AppVisibilityState.BACKGROUND;
        if (appVisibilityState != oldState) {
            validateThenNotifyListeners();
        }
    }

    private void notifyListeners(AppVisibilityState state) {
        Log.i(TAG, "Notificar alteração de estado: " + state);
        for (OnAppVisibilityStateChangeListener listener : listeners) {
            listener.onAppVisibilityStateChange(state);
        }
    }

    private void validateThenNotifyListeners() {
        // A pending message means the state flipped back before delivery, so cancelling it
        // suppresses both changes. For example, going to the background at 0 s queues a report for
        // 3 s, and returning to the foreground at 1 s removes it, so listeners hear nothing.
        if (handler.hasMessages(MESSAGE_NOTIFY_LISTENERS)) {
            handler.removeMessages(MESSAGE_NOTIFY_LISTENERS);
        } else {
            if (appVisibilityState == AppVisibilityState.FOREGROUND) {
                handler.sendEmptyMessage(MESSAGE_NOTIFY_LISTENERS);
            } else {
                handler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_LISTENERS, APP_BACKGROUND_DELAY);
            }
        }
    }
}
