/*
 * An EditText that the constructor sets up as a single line with a Done action and zero-size
 * RelativeLayout params, and whose listeners forward text, editor-action and focus changes to the
 * events object. The caller adds it to the surface's parent, positions it with setBounds, which
 * replaces the layout params, and removes it again. Capitalization and autocorrect are each one
 * bit toggled on the current input type, so the two settings combine.
 */
package com.ea.ironmonkey.textinputview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A one-line EditText placed over the game surface at the bounds the game gives (left, top, width, height in the
 * surface's parent, a RelativeLayout). Each text change, the done key and each focus change go to the events.
 */
public class TextInputView extends EditText
{
    public TextInputView(Context context, final ITextInputViewEvents events)
    {
        super(context);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Starts at 0 by 0 with no margins until setBounds is called; getBounds relies on these
        // params, which are a MarginLayoutParams.
        setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Fires after every edit, including setText from setTextS, so the events also hear
            // text the game set itself.
            @Override public void afterTextChanged(Editable s) { events.OnTextChanged(s.toString()); }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Runs for any editor action, not only Done. Returning true skips TextView's own
                // Done handling, which would hide the keyboard.
                events.OnTextEditFinished();
                return true;
            }
        });
        // Reports both gaining and losing focus, including changes made by focus and unfocus.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { events.OnTextFocusEvent(); }
        });
    }

    public void addViewToParent(ViewGroup parent)
    {
        // ViewGroup.addView throws IllegalStateException if the view already has a parent, so
        // removeViewFromParent must come first.
        parent.addView(this);
    }

    public void removeViewFromParent()
    {
        ViewGroup parent = (ViewGroup) getParent();
        // Does nothing when there is no parent, so calling it twice is harmless.
        if (parent != null)
            parent.removeView(this);
    }

    private void setInputFlag(int flag, boolean on)
    {
        // With the type TYPE_CLASS_TEXT, switching CAP_SENTENCES on ORs in its bit, and switching
        // it off clears only that bit, leaving AUTO_CORRECT as it was.
        setInputType(on ? getInputType() | flag : getInputType() & ~flag);
    }

    public void enableAutoCapitalization(boolean nValue)
    {
        setInputFlag(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, nValue);
    }

    public void enableAutoCorrect(boolean nValue)
    {
        setInputFlag(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, nValue);
    }

    private InputMethodManager inputMethods()
    {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void focus()
    {
        requestFocus();
        // Focus is requested first because the input method shows the keyboard for the view that
        // has focus.
        inputMethods().showSoftInput(this, 0);
    }

    public void unfocus()
    {
        inputMethods().hideSoftInputFromWindow(getWindowToken(), 0);
        // Clearing focus after hiding the keyboard triggers OnTextFocusEvent through the focus
        // listener if the view had focus.
        clearFocus();
    }

    public int[] getBounds()
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Before any setBounds this gives 0, 0, 0, 0 from the constructor's params.
        return new int[] { params.leftMargin, params.topMargin, params.width, params.height };
    }

    public void setBounds(int left, int top, int width, int height)
    {
        // New params on each call drop any other layout rules. For example setBounds(10, 20, 300,
        // 48) places a 300 by 48 field 10 px from the parent's left and 20 px from its top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        setLayoutParams(params);
    }

    public void setMaxLength(int nLength)
    {
        // Replaces every filter with a single length filter. It limits what is typed but does not
        // cut text that is already longer, and a length of 0 blocks all typing.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(nLength) });
    }

    public void setPrompt(String prompt)
    {
        setHint(prompt);
    }

    /** Typeface style: android.graphics.Typeface NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
    public void setStyle(int nStyle)
    {
        // Built from the current typeface, so the family is kept and only bold and italic change.
        setTypeface(Typeface.create(getTypeface(), nStyle));
    }

    public void setTextS(String text)
    {
        setText(text);
        // Puts the cursor after the new text; length() is already the new length here.
        setSelection(length());
    }

    public void setVisible(boolean bVisible)
    {
        // GONE rather than INVISIBLE, so a hidden field takes no space and cannot take focus.
        setVisibility(bVisible ? VISIBLE : GONE);
    }
}
