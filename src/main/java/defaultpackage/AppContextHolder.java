/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can read it. getContext returns null until onCreate has run.
 */
package defaultpackage;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class: keeps the application context for views that need it.
 */
public class AppContextHolder extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
