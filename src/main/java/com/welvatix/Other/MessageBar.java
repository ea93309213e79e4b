/*
 * The bar's instance rides in its container's view tag, so repeated getInstance calls on one
 * activity return the same object. show fills the text, icon and button, then brings the bar
 * forward. When init turned autoRemove on, show also hides the bar again after three seconds. The
 * button always hides the bar before it calls the listener.
 */
package com.welvatix.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvatix.R;

/**
 * A bar at the bottom of the activity's content with a message and an action button. Each
 * activity has one bar; getInstance finds it or adds it.
 */
public class MessageBar {

    /**
     * Milliseconds before an auto-removed bar is hidden.
     */
    private static final long AUTO_REMOVE_DELAY = 3000;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    private final View mContainer;
    private final TextView mMessage;
    private final TextView mButton;
    private boolean autoRemove;

    private final Runnable hide = new Runnable() {

        @Override
        public void run() {
            mContainer.setVisibility(View.GONE);
        }
    };

    private MessageBar(View container) {
        mContainer = container;
        mMessage = (TextView) container.findViewById(R.id.mbMessage);
        mButton = (TextView) container.findViewById(R.id.mbButton);
    }

    public static MessageBar getInstance(Activity activity) {
        View container = activity.findViewById(R.id.mbContainer);

        if (container == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // inflate with a root attaches the layout and returns that root, hence the
            // findViewById to reach the container itself.
            container = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.mbContainer);
            container.setTag(new MessageBar(container));
        }
        return (MessageBar) container.getTag();
    }

    public void init(Activity activity, boolean autoRemove) {
        this.autoRemove = autoRemove;
    }

    public void show(String message, String action, int icon, final OnMessageClickListener listener) {
        mMessage.setText(message);
        // An icon of -1 means none: resource 0 clears the left drawable.
        mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        mButton.setText(action);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hide.run();
                if (listener != null)
                    listener.onMessageClick();
            }
        });

        // Cancels a hide still pending from an earlier show, so a new message isn't cut short by
        // the old timer.
        mContainer.removeCallbacks(hide);
        mContainer.setVisibility(View.VISIBLE);
        mContainer.bringToFront();
        if (autoRemove)
            mContainer.postDelayed(hide, AUTO_REMOVE_DELAY);
    }
}
