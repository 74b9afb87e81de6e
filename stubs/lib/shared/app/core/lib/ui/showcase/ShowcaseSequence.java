package shared.app.core.lib.ui.showcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the showcase hints library (not served): shows its items one after another, each
 * once per sequence id; the progress is kept across starts, so a sequence seen to its end never
 * shows again. An item whose target leaves the window meanwhile goes unseen, and shows at the next start.
 */
public class ShowcaseSequence {
    public interface OnShowListener {
        void onShow(NavigationController item, int position);
    }

    public interface OnDismissListener {
        void onDismiss(NavigationController item, int position);
    }

    private static final String PREFS = "showcase_sequences";
    private final Activity activity;
    private final String sequenceId;
    private final List<NavigationController> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnShowListener onShowListener;
    private OnDismissListener onDismissListener;

    public ShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public ShowcaseSequence addShowcase(NavigationController item) {
        items.add(item);
        return this;
    }

    public void setOnShowListener(OnShowListener listener) {
        onShowListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public void start() {
        showFrom(prefs().getInt(sequenceId, 0));
    }

    private void showFrom(final int position) {
        if (position >= items.size()) {
            return;
        }
        handler.postDelayed(() -> {
            NavigationController item = items.get(position);
            // a target whose page has gone meanwhile shows nothing; the sequence goes on when it shows again
            if (activity.isFinishing() || !item.getTarget().isAttachedToWindow()) {
                return;
            }
            item.show(dismissed -> {
                prefs().edit().putInt(sequenceId, position + 1).apply();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dismissed, position);
                }
                showFrom(position + 1);
            });
            if (onShowListener != null) {
                onShowListener.onShow(item, position);
            }
        }, config.getDelay());
    }
}
