/*
 * Stand-in for the device's task-manager service, the other app behind action
 * com.sec.android.app.controlpanel.service.REMOTE_SERVICE. A start request with
 * startBroadcastResponse=true makes it broadcast RUNNING_COUNT from the running tasks that
 * ActivityManager reports; false stops that. Bound, it hands out an ITaskManagerService whose
 * kills go to ActivityManager, after which RUNNING_COUNT is sent again.
 */
package com.sec.android.app.controlpanel.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

public class TaskManagerService extends Service {
    static final String PREFIX = "com.sec.android.app.controlpanel.service.";

    private boolean mBroadcasting = false;

    private final ITaskManagerService.Stub mBinder = new ITaskManagerService.Stub() {
        @Override
        public void killPackage(String packageName) {
            activityManager().forceStopPackage(packageName);
            sendRunningCount();
        }

        @Override
        public void killAll() {
            for (ActivityManager.RunningTaskInfo task : runningTasks()) {
                activityManager().forceStopPackage(task.topActivity.getPackageName());
            }
            sendBroadcast(new Intent(PREFIX + "ENDALL_PROCESS_REFRESH"));
            sendRunningCount();
        }
    };

    /**
     * Creates the service and registers it, as the device does, for binds with REMOTE_SERVICE.
     */
    public static TaskManagerService install(Application app) {
        TaskManagerService service = Robolectric.setupService(TaskManagerService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PREFIX + "REMOTE_SERVICE"),
                new ComponentName(service, TaskManagerService.class), service.onBind(null));
        return service;
    }

    /**
     * Takes the start requests the widget has made since the last call, as the system hands them
     * to this service. Robolectric lists binds among the started services too; only the widget's
     * start requests carry startBroadcastResponse.
     */
    public void serveStartRequests(Application app) {
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        Intent request;
        while ((request = shadowApp.getNextStartedService()) != null) {
            if ((PREFIX + "REMOTE_SERVICE").equals(request.getAction())
                    && request.hasExtra("startBroadcastResponse")) {
                onStartCommand(request, 0, 0);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mBroadcasting = intent.getBooleanExtra("startBroadcastResponse", false);
        if (mBroadcasting) {
            sendRunningCount();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private ActivityManager activityManager() {
        return (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    private List<ActivityManager.RunningTaskInfo> runningTasks() {
        return activityManager().getRunningTasks(Integer.MAX_VALUE);
    }

    private void sendRunningCount() {
        if (!mBroadcasting) {
            return;
        }
        List<ActivityManager.RunningTaskInfo> tasks = runningTasks();
        int count = tasks.size();
        int[] runningId = new int[count];
        String[] packageName = new String[count];
        String[] appName = new String[count];
        String[] className = new String[count];
        PackageManager pm = getPackageManager();
        for (int i = 0; i < count; i++) {
            ComponentName top = tasks.get(i).topActivity;
            runningId[i] = tasks.get(i).id;
            packageName[i] = top.getPackageName();
            className[i] = top.getClassName();
            try {
                appName[i] = pm.getApplicationInfo(packageName[i], 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                appName[i] = packageName[i];
            }
        }
        Intent intent = new Intent(PREFIX + "RUNNING_COUNT");
        intent.putExtra("runningAppsCount", count);
        intent.putExtra("runningId", runningId);
        intent.putExtra("packageName", packageName);
        intent.putExtra("appName", appName);
        intent.putExtra("className", className);
        sendBroadcast(intent);
    }
}
