package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MaterialShowcaseView library's MaterialShowcaseSequence: the library is not served by any
 * registry here, so this holds only the members the app calls. It shows its items over the
 * activity one at a time, in the order added, each after the configured delay; dismissing one
 * shows the next. When the last is dismissed the sequence's id is remembered as finished in
 * SharedPreferences, and a sequence with that id is never shown again. Starting a sequence while
 * one with the same id is on the activity does nothing.
 */
public class MaterialShowcaseSequence {

    static final String PREFS_NAME = "material_showcase_sequences";

    /** Told when an item shows. */
    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    /** Told when an item is dismissed. */
    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener shownListener;
    private OnSequenceItemDismissedListener dismissedListener;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        shownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    /**
     * Shows the items, unless this id has finished or is already on the activity.
     */
    public void start() {
        if (hasFinished() || isOnActivity()) {
            return;
        }
        // Always starts from the first item; for a sequence with an id, the library saves how far
        // it got and resumes from there the next time.
        showItem(0);
    }

    private boolean hasFinished() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(sequenceId, false);
    }

    private boolean isOnActivity() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof MaterialShowcaseView
                    && ((MaterialShowcaseView) child).belongsTo(sequenceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the item on the activity at once, hidden, so the sequence counts as on the activity
     * while it waits, and shows it after the delay.
     */
    private void showItem(final int position) {
        if (position >= items.size()) {
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(sequenceId, true).apply();
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.joinSequence(this, sequenceId);
        item.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(item,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                item.setVisibility(View.VISIBLE);
                if (shownListener != null) {
                    shownListener.onShow(item, position);
                }
            }
        }, config.getDelay());
    }

    /** Called by an item once it is dismissed: tells the listener, then shows the next item. */
    void onItemDismissed(MaterialShowcaseView item) {
        int position = items.indexOf(item);
        if (dismissedListener != null) {
            dismissedListener.onDismiss(item, position);
        }
        showItem(position + 1);
    }
}
