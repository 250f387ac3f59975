// Stand-in for FakeSearchView (com.github.leonardoxh.fakesearchview, not served by any registry): a
// frame around the search EditText of its layout. Each change of the text is reported to the listener
// by onSearch, the keyboard's search/done action by onSearchHint.
package com.github.leonardoxh.fakesearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FakeSearchView extends FrameLayout {

    public interface OnSearchListener {
        void onSearch(FakeSearchView fakeSearchView, CharSequence text);

        void onSearchHint(FakeSearchView fakeSearchView, CharSequence text);
    }

    private OnSearchListener listener;

    public FakeSearchView(Context context) {
        super(context);
    }

    public FakeSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final EditText editText = findEditText(this);
        if (editText == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onSearch(FakeSearchView.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onSearchHint(FakeSearchView.this, v.getText());
                }
                return false;
            }
        });
    }

    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
