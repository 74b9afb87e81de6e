/*
 * Builds one hint overlay: the Builder sets the target, the texts and whether the highlight hugs
 * the target; show adds the overlay over the activity's decor view and watches the target;
 * onLayout sets a hole around the target, 16 px wider on each side unless prepared, and moves the
 * texts to the free half; onDraw dims all outside the hole. dismiss removes the overlay and calls
 * the listener at most once, and a target leaving the window clears that listener first.
 */
package shared.app.core.lib.ui.showcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the showcase hints library (not served): one hint, an overlay over the activity
 * that dims all but its target, with the hint's text and a dismiss button.
 */
@SuppressLint("ViewConstructor")
public class NavigationController extends FrameLayout {
    interface DismissListener {
        void onDismissed(NavigationController item);
    }

    private final Activity activity;
    private final Paint dim = new Paint();
    private final Rect hole = new Rect();
    private View target;
    private boolean fitted;
    private DismissListener dismissListener;
    final TextView contentView;
    final TextView dismissView;

    private NavigationController(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        dim.setColor(0xDD000000);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(48, 48, 48, 48);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        dismissView = new TextView(activity);
        dismissView.setPadding(0, 24, 0, 0);
        dismissView.setOnClickListener(v -> dismiss());
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public View getTarget() {
        return target;
    }

    /** A hint lasts while its target is on the window: when the target's page goes, so does the hint, unseen. */
    private final OnAttachStateChangeListener targetWatch = new OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            dismissListener = null;
            dismiss();
        }
    };

    void show(DismissListener listener) {
        dismissListener = listener;
        target.addOnAttachStateChangeListener(targetWatch);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        target.removeOnAttachStateChangeListener(targetWatch);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissListener != null) {
            DismissListener listener = dismissListener;
            dismissListener = null;
            listener.onDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target == null) {
            return;
        }
        int[] where = new int[2];
        target.getLocationInWindow(where);
        int margin = fitted ? 0 : 16;
        hole.set(where[0] - margin, where[1] - margin, where[0] + target.getWidth() + margin, where[1] + target.getHeight() + margin);
        // the text goes to the half of the screen the target leaves free
        View texts = getChildAt(0);
        ((LayoutParams) texts.getLayoutParams()).gravity = hole.centerY() < getHeight() / 2 ? Gravity.BOTTOM : Gravity.TOP;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), hole.top, dim);
        canvas.drawRect(0, hole.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, dim);
        canvas.drawRect(hole.right, hole.top, getWidth(), hole.bottom, dim);
    }

    public static class Builder {
        private final NavigationController item;

        public Builder(Activity activity) {
            item = new NavigationController(activity);
        }

        public Builder setTarget(View target) {
            item.target = target;
            return this;
        }

        public Builder setContentText(String text) {
            item.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(String text) {
            item.dismissView.setText(text);
            return this;
        }

        public Builder setDismissColor(int color) {
            item.dismissView.setTextColor(color);
            return this;
        }

        /** Fits the highlight to the target's own bounds, with no margin around it. */
        public Builder prepare() {
            item.fitted = true;
            return this;
        }

        public NavigationController build() {
            return item;
        }
    }
}
