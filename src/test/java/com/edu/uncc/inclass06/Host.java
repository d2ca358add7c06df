/*
 * Starts the local news server first, then turns the package's launcher intent into an activity
 * class and builds that activity through its startup lifecycle, handing it the same intent.
 */
package com.edu.uncc.inclass06;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import newsapi.NewsApiServer;

/** Does the Android host's part under Robolectric: opens the manifest's launcher activity. */
final class Host {
    static Activity launch() throws Exception {
        NewsApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity, so a
        // bad manifest fails here rather than later.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
