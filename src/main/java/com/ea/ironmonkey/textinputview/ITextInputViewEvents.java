/*
 * OnTextFocusEvent carries no argument, so a listener asks hasFocus to learn whether focus was
 * gained or lost.
 */
package com.ea.ironmonkey.textinputview;

/** What a text input view reports: each change of its text, the done key, and each gain or loss of focus. */
public interface ITextInputViewEvents
{
    void OnTextChanged(String text);
    void OnTextEditFinished();
    void OnTextFocusEvent();
}
