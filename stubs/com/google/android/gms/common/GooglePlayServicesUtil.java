package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Stand-in for Play Services' GooglePlayServicesUtil: a plain dialog that names the error. */
public class GooglePlayServicesUtil
{
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        if (errorCode == ConnectionResult.SUCCESS)
            return null;
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
