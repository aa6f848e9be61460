package com.ea.ironmonkey.textinputview;

import com.ea.ironmonkey.GameActivity;

public abstract class ViewUiBridge<TView extends IView> implements IView
{
    protected final GameActivity activity;
    protected TView view;

    public ViewUiBridge(GameActivity activity)
    {
        this.activity = activity;

        // create inner view on ui thread
        _run(new Runnable()
        {
            // view stays null until this runs. add and remove queue through the same UI-thread
            // path, so they run after it.
            @Override
            public void run() { view = createInnerView(); }
        });
    }

    protected abstract TView createInnerView();

    // share bridge between ui and native threads
    protected IViewEvents getEventsBridge()
    {
        // The default has no events bridge; subclasses override it to supply one.
        return null;
    }

    // update UI on ui thread
    protected final void _run(Runnable action)
    {
        activity.runOnUiThread(action);
    }

    // callbacks
    protected final void _callBack(Runnable action)
    {
        // Game callbacks go to the main-thread queue, not the UI thread.
        activity.queueMainThreadCallback(action);
    }

    // add to view hierarchy on ui thread
    public void add()
    {
        _run(new Runnable()
        {
            @Override
            public void run()
            {
                view.add();
            }
        });
    }

    // remove from view hierarchy on ui thread
    public void remove()
    {
        _run(new Runnable()
        {
            @Override
            public void run() { view.remove(); }
        });
    }

    public int getWidth()
    {
        // Reports the display size, not the inner view's, so it never reads view and works from
        // any thread.
        return activity.getDisplayMetrics().widthPixels;
    }

    public int getHeight()
    {
        return activity.getDisplayMetrics().heightPixels;
    }
}
