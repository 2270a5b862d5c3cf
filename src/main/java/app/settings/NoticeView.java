/*
 * Runs a full-size overlay that shows queued notice views one at a time, sliding each up from
 * below while it fades in, and down while it fades out. The head of the pending queue is always
 * the entry on screen. enqueue shows an entry at once only when the queue was empty. Otherwise the
 * exit animation's end listener removes the head and shows the next entry, or hides the overlay
 * once nothing is left. Exit starts from a delayed timer, from hideNow or cancelAll, or from
 * dragging the notice down toward the bottom of the screen, which also drops all waiting entries.
 */
package app.settings;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

class NoticeView extends FrameLayout {
    /**
     * Starts the exit only while visible, so running it on a hidden overlay has no effect; the
     * head entry is removed when the exit finishes, not here.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE) {
                startAnimation(exitAnimation);
            }
        }
    };

    /**
     * Y of the previous touch event, used to measure how far each move went.
     */
    private float lastY;

    private AnimationSet enterAnimation;
    private AnimationSet exitAnimation;

    /**
     * Head is the displayed entry and later ones wait behind it; isIdle and hasPending only test
     * whether it is empty.
     */
    private Queue<Entry> pending = new LinkedList<>();
    /**
     * Example: at a density of 2.625 one dp becomes 2 px, so 10 dp gives 20 px.
     */
    private int dpToPx(int dpValue) {
        float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        int margin = (int) d * dpValue; // one dp truncated to whole pixels, then scaled
        return margin;
    }

    /**
     * Enter moves from one own height below to rest while alpha goes 0 to 1, and exit does the
     * reverse. The enter duration is set on each display, while the exit always lasts 300 ms.
     */
    private void buildAnimations() {
        enterAnimation = new AnimationSet(false);

        TranslateAnimation move = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);

        AlphaAnimation transparency = new AlphaAnimation(0.0f, 1.0f);

        enterAnimation.addAnimation(move);
        enterAnimation.addAnimation(transparency);


        exitAnimation = new AnimationSet(false);

        TranslateAnimation move2 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                1.0f);

        AlphaAnimation transparency2 = new AlphaAnimation(1.0f, 0.0f);

        exitAnimation.addAnimation(move2);
        exitAnimation.addAnimation(transparency2);
        exitAnimation.setDuration(300);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Example with queue A,B: when A's exit ends, A's view is removed and A is polled,
                // so B becomes the head and is shown. With queue A alone, polling leaves it empty
                // and the overlay goes GONE.
                removeAllViews();
                if(!pending.isEmpty())
                    clearEntry(pending.poll());

                if (!isIdle()) {
                    showEntry(pending.peek());
                } else {
                    setVisibility(View.GONE);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Adds itself to the parent with both sizes matching the parent (-1) and starts hidden; the
     * animations are built once here, before any enqueue can use them.
     */
    NoticeView(ViewGroup parent) {
        super(parent.getContext());
        parent.addView(this, new ViewGroup.LayoutParams(-1, -1));
        setVisibility(View.GONE);
        setId(ViewIds.viewIdLowerIThird);
        buildAnimations();
    }
    private void clearEntry(Entry entry) { }
    private void prepareEntry(Entry entry) { }

    private void showEntry(Entry entry) {
        displayEntry(entry, false);
    }
    /**
     * flashNow makes the enter duration zero, so the entry appears with no visible slide.
     */
    private void displayEntry(final Entry entry, boolean flashNow) {
        setVisibility(View.VISIBLE);

        prepareEntry(entry);
        addView(entry.view);

        entry.titleView.setText(entry.item.familyName);


        // The subtitle shows only when styleName is set, and textSize is passed as the left
        // drawable resource id, where 0 means none.
        if (entry.item.styleName != null) {
            entry.subtitleView.setVisibility(View.VISIBLE);
            entry.subtitleView.setText(entry.item.styleName);
            entry.subtitleView.setCompoundDrawablesWithIntrinsicBounds(entry.item.textSize, 0, 0, 0);
        }
        else {
            entry.subtitleView.setVisibility(View.GONE);
        }

        entry.subtitleView.setTypeface(entry.item.typeface);
        entry.titleView.setTypeface(entry.item.typeface);

        entry.subtitleView.setTextColor(entry.item.textColor);
        entry.view.setBackgroundColor(entry.item.linkColor.getDefaultColor());
        // Height is given in dp and converted by dpToPx. The params exist because addView has just
        // given the child default ones.
        if(entry.item.textStyle > 0)
        {
            android.view.ViewGroup.LayoutParams params = entry.view.getLayoutParams();
            params.height = dpToPx(entry.item.textStyle);
        }
        if (flashNow) {
            enterAnimation.setDuration(0);
        }
        else {
            enterAnimation.setDuration(300);
        }
        startAnimation(enterAnimation);

        // weight is the auto-hide delay in milliseconds; zero or less keeps the entry until it is
        // hidden or dragged away.
        if (entry.item.weight > 0) {
            postDelayed(hideRunnable, entry.item.weight);
        }

        // Only downward moves count, and the view moves 4 px per px of finger travel, so y going
        // from 100 to 110 moves it 40 px. Once its top is within 100 px of the screen height, the
        // timer is cancelled, the exit starts and every queued entry is dropped, so the overlay
        // then goes GONE.
        entry.view.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    int[] coords = new int[2];
                    entry.view.getLocationInWindow(coords);
                    if(y > lastY) {
                        float offset = y - lastY;
                        entry.view.offsetTopAndBottom(Math.round(offset * 4));

                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        int windowSize = dm.heightPixels;
                        if ((windowSize - coords[1] - 100) <= 0) {
                            removeCallbacks(hideRunnable);
                            clearEntry(entry);
                            startAnimation(exitAnimation);
                            if(!pending.isEmpty())
                                pending.clear();
                        }
                    }
                }
                // Updated on every action, including the press, so the first move is measured from
                // where the finger went down.
                lastY = y;
                return true;
            }});
    }

    /**
     * With showNext false, only the head is kept and stays on screen. With showNext true, the
     * queue is emptied and the exit runs at once, so its end finds nothing to show and hides the
     * overlay.
     */
    public void cancelAll(boolean showNext) {
        Entry current = pending.peek();
        pending.clear();
        if (!showNext && current != null)
            pending.offer(current);
        if (showNext) {
            removeCallbacks(hideRunnable);
            hideRunnable.run();
        }
    }

    /**
     * Cancels the timer and starts the exit now; waiting entries still follow one after another.
     */
    public void hideNow() {
        removeCallbacks(hideRunnable);
        hideRunnable.run();
    }

    public boolean isIdle() {
        return pending.isEmpty();
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Returns the entry on screen; call only when hasPending is true, since peek gives null on an
     * empty queue.
     */
    public TextAppearanceState getCurrentItem() {
        return pending.peek().item;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        enterAnimation.cancel();
        exitAnimation.cancel();
        removeCallbacks(hideRunnable);
        pending.clear();
    }

    public void show(TextAppearanceState item, View customView, MessageBar.DismissListener dismissListener) {
        enqueue(item, customView, dismissListener, false);
    }

    /**
     * Detaching the view from any other parent first keeps addView from throwing. forceImmediate
     * matters only when this entry is shown at once, that is, when the queue was empty.
     */
    public void enqueue(TextAppearanceState item, View customView, MessageBar.DismissListener listener, boolean forceImmediate) {
        if(customView.getParent() != null && customView.getParent() != this)
            ((ViewGroup) customView.getParent()).removeView(customView);

        Entry entry = new Entry(item, customView, listener);

        pending.offer(entry);
        if (pending.size() == 1)
            displayEntry(entry, forceImmediate);
    }

    /**
     * The view must contain children with both fixed ids, or displayEntry fails on a null
     * TextView.
     */
    private static class Entry {
        final TextAppearanceState item;
        final View view;
        final TextView titleView;
        final TextView subtitleView;

        private Entry(TextAppearanceState item, View view, MessageBar.DismissListener dismissListener) {
            this.view = view;
            subtitleView = view.findViewById(ViewIds.viewIdLowerHThird);
            titleView = view.findViewById(ViewIds.viewIdLowerJThird);

            this.item = item;
        }
    }
}
