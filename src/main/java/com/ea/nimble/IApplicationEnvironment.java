package com.ea.nimble;

import android.content.Context;

/**
 * The application's environment as the framework sees it.
 */
public interface IApplicationEnvironment {
    /** The application context, or null before the first activity starts the framework. */
    Context getApplicationContext();
}
