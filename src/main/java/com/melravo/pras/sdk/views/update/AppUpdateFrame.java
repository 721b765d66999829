/*
 * A compound view that inflates its own layout into itself and exposes the description, three
 * buttons and the progress widgets as public fields. Every constructor ends by calling bindViews,
 * so the fields are set once construction returns. The setters write through these fields: one
 * shows the description text, and the other updates the bar and its text together.
 */
package com.melravo.pras.sdk.views.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melravo.pras.sdk.R;

public class AppUpdateFrame extends LinearLayout {

    /* members */
    public TextView        descriptionText;
    public Button          rightButton;
    public Button          leftButton;
    public Button          linkButton;
    public View            progressContainer;
    public ProgressBar     progressBar;
    public TextView        progressText;

    /* lifecycle */
    public AppUpdateFrame(Context context) {
        super(context);
        bindViews();
    }

    public AppUpdateFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public AppUpdateFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public AppUpdateFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The four-argument LinearLayout constructor exists from API 21; the annotation only
        // silences the lint check, so callers must guard on the API level themselves.
        super(context, attrs, defStyleAttr, defStyleRes);
        bindViews();
    }

    public final void bindViews() {
        // Passing this as the root attaches the inflated views as children of this frame, so the
        // lookups below search them. Any id absent from the layout leaves its field null.
        inflate(getContext(), R.layout.app_update_frame_layout, this);

        descriptionText         = findViewById(R.id.app_update_frame_description);
        rightButton             = findViewById(R.id.app_update_frame_right_button);
        leftButton              = findViewById(R.id.app_update_frame_left_button);
        linkButton              = findViewById(R.id.app_update_frame_link_button);
        progressContainer       = findViewById(R.id.app_update_frame_installation_progress_container);
        progressBar             = findViewById(R.id.app_update_frame_installation_progress);
        progressText            = findViewById(R.id.app_update_frame_installation_progress_text);
    }

    /* getters */
    public Button getLeftButton() {
        return leftButton;
    }

    public Button getLinkButton() {
        return linkButton;
    }

    public View getProgressContainer() {
        return progressContainer;
    }

    public Button getRightButton() {
        return rightButton;
    }

    /* public methods */
    public void setDescription(int resourceId) {
        // resourceId must name a string resource, because getString throws for an unknown id,
        // including 0.
        String description = getContext()
                .getString(resourceId);
        setDescription(description);
    }

    public void setDescription(String description) {
        descriptionText.setText(description);
        // Each call makes the description visible, even when the text is empty.
        descriptionText.setVisibility(VISIBLE);
    }

    public void setProgressValue(int value) {
        // Zero is ignored, so a call with 0 cannot reset the bar or its text, which keep their
        // last values. Every other value, negatives included, passes through.
        if (value == 0)
            return;

        progressBar.setProgress(value);
        // The value fills the placeholder of the progress string, so 42 shows that string with 42
        // substituted.
        progressText.setText(getContext().getString(R.string.app_update_progress_text, value));
    }
}
