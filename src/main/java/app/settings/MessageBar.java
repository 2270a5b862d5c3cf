package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Message bars are used to display information without interrupting
 * the user with a popup or alert. An existing bar view in the window is
 * reused when present.
 */
public class MessageBar {

    private View view;
    private NoticeView barView;
    private Activity activity;
    private ActionListener listener;

    public interface DismissListener {
    }

    public interface ActionListener {
        void onAction(Parcelable extra);
    }

    public enum Style {
        DEFAULT,
        ALERT,
        CONFIRM,
        INFO
    }

    /**
     * A builder class for MessageBar's.
     */
    public static class Builder {
        private MessageBar bar;
        private Context context;
        private String title;
        private String message;
        private int iconId;
        private int gravity = 0x00;
        private short duration = 3500;
        private ColorStateList backgroundColor;
        private ColorStateList textColor;
        private boolean persistent;
        private boolean hasPersistent;
        private Parcelable extraParcelable;
        private Typeface typeface;

        /**
         * Resources are looked up through the application context. The bar is created and attached
         * here, before show is called.
         */
        public Builder(Activity activity) {
            this.context = activity.getApplicationContext();
            this.bar = new MessageBar(activity);
        }

        private ColorStateList colorForStyle(Style style) {
            switch (style) {
                case ALERT:
                    return context.getResources().getColorStateList(StringIds.stringIdE);
                case INFO:
                    return context.getResources().getColorStateList(StringIds.stringIdF);
                case CONFIRM:
                    return context.getResources().getColorStateList(StringIds.stringIdD);
                case DEFAULT:
                    return context.getResources().getColorStateList(StringIds.stringIdG);
                default:
                    return context.getResources().getColorStateList(StringIds.stringIdG);
            }
        }

        /**
         * Creates the actual {@link MessageBar} object and shows it.
         *
         * @return the resulting {@link MessageBar}
         */
        public MessageBar show() {
            // A null title stays null, and a title is upper-cased in the default locale. Missing
            // colors fall back to the DEFAULT style and the default text color resource.
            TextAppearanceState noticeData = new TextAppearanceState(
                    this.message,
                    this.title != null ? this.title.toUpperCase() : null,
                    this.gravity,
                    this.extraParcelable,
                    this.duration,
                    this.backgroundColor != null ? this.backgroundColor : colorForStyle(Style.DEFAULT),
                    this.textColor != null ? this.textColor : context.getResources().getColorStateList(StringIds.stringIdH),
                    this.iconId,
                    this.typeface);

            // Persistence is passed to the bar only when it was explicitly set.
            if (hasPersistent) {
                this.bar.setPersistent(this.persistent);
            }

            // Calling show again shows the same bar again with freshly built data.
            MessageBar.show(bar, noticeData);
            return this.bar;
        }


        /**
         * Sets the action text color from a color state list resource (the field name says
         * background, but show passes it as the action text color).
         *
         * @return the builder
         */
        public Builder setColor(int color) {
            this.backgroundColor = context.getResources().getColorStateList(color);
            return this;
        }

        public Builder setStyle(int color) {
            return setColor(color);
        }

        /**
         * Sets the action text of the message bar; it is shown upper-cased.
         *
         * @return the builder
         */
        public Builder setActionText(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets how long the message bar is displayed.
         *
         * @return the builder
         */
        public Builder setDuration(Short duration) {
            // The argument is unboxed, so null throws.
            this.duration = duration;
            return this;
        }

        /**
         * Sets the message text.
         *
         * @return the builder
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the listener to receive callbacks about the {@link MessageBar}'s action click.
         *
         * @return the builder
         */
        public Builder setOnActionListener(ActionListener listener) {
            // The listener is stored on the bar and read at click time, so it can be set before or
            // after show.
            MessageBar.withListener(bar, listener);
            return this;
        }

        public Builder setAction(ActionListener listener) {
            return setOnActionListener(listener);
        }
    }

    public MessageBar(Activity activity) {
        this.activity = activity;
        ViewGroup windowView = (ViewGroup) activity.findViewById(android.R.id.content);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with the content view as parent but not attached. This gives the view layout
        // params from that parent, which applyAndShow adjusts.
        View view = inflater.inflate(LayoutIds.resIdZ, windowView, false);

        attachView(windowView, view);
    }

    private void attachView(ViewGroup windowView, View view) {
        // Get an existing view, or create a new one
        this.barView = (NoticeView) windowView.findViewById(ViewIds.viewIdLowerIThird);

        if (this.barView == null) {
            this.barView = new NoticeView(windowView);
        }

        this.view = view;

        TextView actionText = (TextView) view.findViewById(ViewIds.viewIdLowerHThird);
        actionText.setOnClickListener(clickListener);
    }

    public void setPersistent(boolean persistent) {
        barView.cancelAll(persistent);
    }

    static void show(MessageBar bar, TextAppearanceState noticeData) {
        bar.applyAndShow(noticeData);
    }

    static MessageBar withListener(MessageBar bar, ActionListener listener) {
        return bar.setListenerField(listener);
    }

    static ActionListener getListener(MessageBar bar) {
        return bar.listener;
    }

    static NoticeView getBarView(MessageBar bar) {
        return bar.barView;
    }

    /**
     * Sets the current listener. NOTE: all previous listeners will be
     * replaced, but no callbacks will be sent.
     *
     * @return this message bar
     */
    private MessageBar setListenerField(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    private void applyAndShow(TextAppearanceState noticeData) {
        if (activity != null && this.view != null) {
            // The bottom margin equals the height of the viewIdLowerM view when it is visible, so
            // the bar sits above it. When it is missing or hidden the margin is set to 0, which
            // undoes an earlier offset.
            int viewHeight = 0;
            View v = activity.findViewById(ViewIds.viewIdLowerM);
            boolean hasPlayBar = v != null && v.getVisibility() == View.VISIBLE;
            if (hasPlayBar) {
                viewHeight = v.getHeight();
            }

            ViewGroup.LayoutParams nvLp = this.view.getLayoutParams();
            if (nvLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams newlp = (ViewGroup.MarginLayoutParams) nvLp;
                newlp.bottomMargin = viewHeight;
                this.view.setLayoutParams(newlp);
            }
        }

        // Runs even without an activity or view, in which case the margin is simply not adjusted.
        barView.show(noticeData, this.view, null);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action fires only when a listener is set and the bar has a pending item. The bar
            // is hidden on every click regardless.
            if (MessageBar.getListener(MessageBar.this) != null && getBarView(MessageBar.this).hasPending()) {
                Parcelable extra = MessageBar.getBarView(MessageBar.this).getCurrentItem().extra;
                MessageBar.getListener(MessageBar.this).onAction(extra);
            }
            getBarView(MessageBar.this).hideNow();
        }
    };

}
