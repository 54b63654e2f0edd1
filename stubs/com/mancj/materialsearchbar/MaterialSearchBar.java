// Stand-in for com.mancj.materialsearchbar.MaterialSearchBar (not served): one text field; its search action
// (or Enter) confirms the text, its focus changes report the search state.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialSearchBar extends FrameLayout {

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        /**
         * Never called here, since this bar has no buttons, unlike the library's navigation,
         * speech and back buttons.
         */
        void onButtonClicked(int buttonCode);
    }

    OnSearchActionListener listener;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        final EditText text = new EditText(context);
        text.setSingleLine();
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (listener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    listener.onSearchConfirmed(text.getText());
                }
                return true;
            }
        });
        // Search state follows focus here, while the library reports it when the search opens or
        // closes.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (listener != null) {
                    listener.onSearchStateChanged(hasFocus);
                }
            }
        });
        addView(text);
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        this.listener = listener;
    }
}
