/*
 * Shows a full-screen splash image while DataManager initialises on a worker thread, then opens
 * MainActivity and closes itself. The splash stays up for at least 2000 ms in total. needStartApp
 * first checks the running tasks and simply finishes when this app's task already holds more than
 * one activity, and the back key is ignored while the splash is shown.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class SplashActivity extends Activity {

    /**
     * Created during construction on the main thread, so the runnable posted from the worker
     * thread runs on the main thread, where starting an activity is allowed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (needStartApp()) {
            // Window features must be requested before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View v = new View(this);
            v.setBackgroundResource(R.drawable.splash);
            setContentView(v);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    long initStart = System.currentTimeMillis();
                    DataManager.getInstance().init(SplashActivity.this, false);
                    long elapsed = System.currentTimeMillis() - initStart;
                    // Pads the splash up to 2000 ms: an init taking 500 ms waits 1500 ms more, and
                    // one taking 3000 ms waits 0.
                    final long delayMillis = (elapsed > 2000) ? 0 : (2000 - elapsed);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, delayMillis);
                }
            }).start();

        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private boolean needStartApp() {
        // Start only if this app's task is not already running with other activities
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true when no tasks are reported or none is based in this package. For the first
        // task based in this package, it returns whether that task holds exactly one activity. For
        // example, a task already holding MainActivity over the splash has two activities and
        // returns false.
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1024);
        if (!tasks.isEmpty()) {
            final String packageName = getPackageName();
            for (ActivityManager.RunningTaskInfo info : tasks) {
                if (packageName.equals(info.baseActivity.getPackageName())) {
                    return info.numActivities == 1;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Left empty so back cannot leave during the splash; the activity ends only through the
     * delayed runnable.
     */
    @Override
    public void onBackPressed() {
        // disable back key on splash view
    }
}
