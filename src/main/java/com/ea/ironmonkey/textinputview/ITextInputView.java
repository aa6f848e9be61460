/*
 * Operations on a text field driven from native code; getBounds returns the same four values that
 * setBounds takes, in the same order.
 */
package com.ea.ironmonkey.textinputview;

/** A text field the native game places over its surface; bounds are left, top, width, height in pixels. */
public interface ITextInputView
{
    void enableAutoCapitalization(boolean nValue);
    void enableAutoCorrect(boolean nValue);
    void focus();
    void unfocus();
    int[] getBounds();
    String getTextS();
    boolean hasFocus();
    void setBounds(int left, int top, int width, int height);
    void setMaxLength(int nLength);
    void setPrompt(String prompt);
    void setStyle(int nStyle);
    void setTextColor(int color);
    void setTextS(String text);
    void setTextSize(float size);
    void setVisible(boolean bVisible);
}
