/*
 * A compound view with a single message line, inflated into itself by every constructor through
 * bindViews. The line hides itself when it has no text and shows when it does.
 */
package com.melravo.pras.sdk.views.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melravo.pras.sdk.R;

public class WaitingView extends LinearLayout {

    /* members */
    public TextView    messageView;

    /* lifecycle */
    public WaitingView(Context context) {
        super(context);
        bindViews();
    }

    public WaitingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public WaitingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public WaitingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindViews();
    }

    public final void bindViews() {
        // Passing this as the root attaches the layout's views as children, so the lookup below
        // finds the message on this view.
        inflate(getContext(), R.layout.waiting_view, this);

        messageView = findViewById(R.id.waiting_message);
    }

    /* public methods */
    public void setWaitingMessage(int resourceId) {
        // Resource id 0 means no message: the text stays null and getString is never called with
        // 0.
        String waitingMessage = null;
        if (resourceId != 0) {
            waitingMessage = getContext()
                    .getString(resourceId);
        }
        setWaitingMessage(waitingMessage);
    }

    public void setWaitingMessage(String description) {
        messageView.setText(description);
        // TextUtils.isEmpty treats null and "" alike, so both set GONE, which also frees the
        // line's layout space; any other text makes it visible.
        messageView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }
}
