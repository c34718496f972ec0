package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the MaterialShowcaseView library's MaterialShowcaseView: the library is not served by any registry
 * here, so this holds only the members the app calls. It covers the activity with the mask colour,
 * leaves a hole (a circle, or a rectangle) around the target view, and shows the content text with
 * an arrow image next to the target: below it when the target is in the upper half of the screen,
 * above it otherwise. It takes every touch, so the activity under it gets none; with dismiss on
 * touch set, a touch dismisses it.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final LinearLayout contentBox;
    private final ImageView arrowAbove;
    private final TextView contentText;
    private final ImageView arrowBelow;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int holePadding;
    private View target;
    private int maskColour = 0xDD000000;
    private boolean rectangle;
    private boolean dismissOnTouch;
    private MaterialShowcaseSequence sequence;
    private String sequenceId;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float density = context.getResources().getDisplayMetrics().density;
        holePadding = (int) (8 * density);
        int boxPadding = (int) (16 * density);

        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setGravity(Gravity.CENTER_HORIZONTAL);
        contentBox.setPadding(boxPadding, boxPadding, boxPadding, boxPadding);
        arrowAbove = new ImageView(context);
        contentText = new TextView(context);
        contentText.setGravity(Gravity.CENTER);
        contentText.setTextSize(18);
        contentText.setTextColor(Color.WHITE);
        arrowBelow = new ImageView(context);
        arrowAbove.setVisibility(View.GONE);
        arrowBelow.setVisibility(View.GONE);
        contentBox.addView(arrowAbove);
        contentBox.addView(contentText);
        contentBox.addView(arrowBelow);
        addView(contentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Takes the item off the activity and tells its sequence, which shows the next item. Does
     * nothing unless the item is showing.
     */
    public void hide() {
        if (getParent() == null || getVisibility() != View.VISIBLE) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (sequence != null) {
            sequence.onItemDismissed(this);
        }
    }

    void joinSequence(MaterialShowcaseSequence sequence, String sequenceId) {
        this.sequence = sequence;
        this.sequenceId = sequenceId;
    }

    boolean belongsTo(String id) {
        return sequenceId != null && sequenceId.equals(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /**
     * @return the target's bounds in this view, widened by the padding, or null without a target
     */
    private Rect targetBounds() {
        if (target == null) {
            return null;
        }
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(at);
        int left = at[0] - own[0];
        int top = at[1] - own[1];
        return new Rect(left - holePadding, top - holePadding,
                left + target.getWidth() + holePadding, top + target.getHeight() + holePadding);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect hole = targetBounds();
        int height = bottom - top;
        int boxHeight = contentBox.getMeasuredHeight();
        int y;
        if (hole == null) {
            y = (height - boxHeight) / 2;
        } else if (hole.centerY() < height / 2) {
            y = hole.bottom;
        } else {
            y = hole.top - boxHeight;
        }
        contentBox.setTranslationY(y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        Rect hole = targetBounds();
        if (hole != null) {
            if (rectangle) {
                canvas.drawRect(hole, eraser);
            } else {
                float radius = Math.max(hole.width(), hole.height()) / 2f;
                canvas.drawCircle(hole.exactCenterX(), hole.exactCenterY(), radius, eraser);
            }
        }
        canvas.restoreToCount(saved);
        super.dispatchDraw(canvas);
    }

    /** Builds one showcase item. */
    public static class Builder {

        private final MaterialShowcaseView view;
        private int drawableRes;
        private boolean drawableBelow;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** Sets the view the hole is cut around. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** Sets the arrow image shown with the text; by default above it. */
        public Builder setDrawble(int drawableRes) {
            this.drawableRes = drawableRes;
            return this;
        }

        /** Shows the arrow image below the text instead of above it. */
        public Builder setVisibility() {
            drawableBelow = true;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentText.setTextColor(color);
            return this;
        }

        public Builder setMaskColour(int color) {
            view.maskColour = color;
            return this;
        }

        /** Makes a touch anywhere dismiss the item. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Cuts a rectangular hole instead of a circle. */
        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            if (drawableRes != 0) {
                ImageView arrow = drawableBelow ? view.arrowBelow : view.arrowAbove;
                arrow.setImageResource(drawableRes);
                arrow.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
