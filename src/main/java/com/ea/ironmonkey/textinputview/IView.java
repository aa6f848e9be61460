/*
 * Contract for a view that can be added, removed and sized; annotations keep it through ProGuard
 * shrinking.
 */
package com.ea.ironmonkey.textinputview;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface IView
{
    //methods
    public void add();
    public void remove();

    // attribute getters
    public int getWidth();
    public int getHeight();

    //events
    public static interface IViewEvents
    {
    }
}
