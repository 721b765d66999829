/*
 * A WebView that, while its flag is set, asks the soft keyboard to offer a Done action for the
 * inputs it connects.
 */
package com.melravo.pras.sdk.views;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public final class ImeActionWebView extends WebView {

    public boolean doneButtonKeyboardMode = false;

    public ImeActionWebView(Context context) {
        super(context);
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // The flag is read only when a connection is being created, so changing it does not alter
        // a connection already handed out; a null outAttrs is passed through untouched.
        if (doneButtonKeyboardMode && outAttrs != null) {
            outAttrs.imeOptions = (outAttrs.imeOptions & 0xFFFFFFF8) | EditorInfo.IME_ACTION_DONE;
            // clear the three action bits of the previous imeOptions,
            // then set EditorInfo.IME_ACTION_DONE, which is equal to 0x00000006.
        }
        return ic;
    }

    public void setDoneButtonKeyboardMode(boolean enabled) {
        doneButtonKeyboardMode = enabled;
    }
}
