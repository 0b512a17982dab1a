/*
 * Handles the widget's broadcast actions and holds the list of running apps that the widget's
 * collection view displays. resetList rebuilds the static mRunningItems from parallel arrays
 * carried in an intent and pairs each entry with a cropped task thumbnail. runningAppdataChanged
 * then tells every widget instance to reload its grid, which the factory in TaskCloserService
 * reads under a lock on the same list. onReceive turns clicks into opening the job manager,
 * bringing a task to front, or asking a bound remote task manager service to kill one package or
 * all of them. When the service is not bound yet, the kill request is remembered and carried out
 * in onServiceConnected.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.app.ActivityManager;
import android.app.TaskThumbnails;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.app.controlpanel.service.ITaskManagerService;
import com.sec.android.widgetapp.programmonitorwidget.ProgramMonitorProvider;
import com.sec.android.widgetapp.programmonitorwidget.R;

import java.util.ArrayList;
import java.util.List;

public class TaskCloserActivity {

    private final boolean DBG = false;

    /**
     * Size of the fallback background made in the constructor. Task thumbnails are instead cropped
     * to 112 by 112 in selectBitmap.
     */
    private final int THUMBNAIL_WIDTH = 114;
    private final int THUMBNAIL_HEIGHT = 114;
    private Bitmap btThumbnail;

    /**
     * Sent first by the click, end-all and item actions, before any other work.
     */
    private Intent checkProcessIntent = new Intent("com.sec.minimode.taskcloser.CHECK_PROCESS");
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. Kills go
     * through it right away only when it is non-null and mServiceFlag is true.
     */
    ITaskManagerService mTaskManagerService = null;
    /**
     * Holds the result of the last bindService call, which does not mean the connection has
     * arrived. That is why callers also check mTaskManagerService.
     */
    private boolean mServiceFlag = false;
    /**
     * Set after a successful killAll. While it stays true, ACTION_ENDALL with a bound service does
     * not kill again.
     */
    public boolean mEndAllPressed_Flag = false;
    /**
     * Pending requests replayed by onServiceConnected. For mDelayKillOne, -1 means no single kill
     * is waiting. The unbind paths clear both.
     */
    private boolean mDelayKillAll = false;
    private int mDelayKillOne = -1;

    public static class RunningApp {
        public int runningId = -1;
        public Bitmap icon = null;
        public String appName = "";
        public String packageName = "";
        public String className = "";
    }

    /**
     * Static so the widget's RemoteViewsFactory can read it. Both sides lock on this list object,
     * and resetList clears it in place rather than replacing it, so the lock object stays the
     * same.
     */
    public static List<RunningApp> mRunningItems = new ArrayList<RunningApp>();

    public TaskCloserActivity(Context context) {

        Log.v("TaskCloserActivity", "TaskCloserActivity enter()");

        // Scales the background drawable to 114 by 114. It becomes the icon of any entry that has
        // no task thumbnail.
        btThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(context.getResources(),
            R.drawable.recents_thumbnail_bg), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            Log.d("TaskCloserActivity", "TaskCloserActivity onReceive : action is null");
        } else {
            Log.v("TaskCloserActivity", "TaskCloserActivity onReceive() - " + action);
            // Opens the named job manager activity as a new task and marks the launch with the
            // monitor_widget_start extra.
            if (action.equals("com.sec.android.widgetapp.programmonitorwidget.taskcloser.CLICK_WIDGET")) {
                Log.v("TaskCloserActivity", "CLICK_WIDGET - Send CHECK_PROCESS broadcast by clicking widget: "+ checkProcessIntent);
                context.sendBroadcast(checkProcessIntent);
                Intent clickIntent = new Intent(Intent.ACTION_MAIN);

                clickIntent.putExtra("monitor_widget_start", true);
                clickIntent.setClassName("com.sec.android.app.controlpanel",
                    "com.sec.android.app.controlpanel.activity.JobManagerActivity");
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(clickIntent);
            } else if (action.equals("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ENDALL")) {
                Log.v("TaskCloserActivity", "ACTION_ENDALL - Send CHECK_PROCESS broadcast by clicking EndAll button: "+ checkProcessIntent);
                context.sendBroadcast(checkProcessIntent);
                
                PackageInfo.getInstance(context);
                if (mRunningItems != null) {
                    // With a live connection the kill runs now. Otherwise a bind is requested, and
                    // mDelayKillAll makes onServiceConnected run killAll once the binder arrives.
                    if (mTaskManagerService != null && mServiceFlag) {
                        if( mEndAllPressed_Flag == false )
                            killAll();
                    } else {
                        checkBindService(context);
                        mDelayKillAll = true;   // Do killAll once after bind is done
                    }
                }
            } else if (action.equals("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ITEM")) {
                Log.v("TaskCloserActivity", "ACTION_ITEM - Send CHECK_PROCESS broadcast by ACTION_ITEM : "+ checkProcessIntent);
                context.sendBroadcast(checkProcessIntent);

                boolean end = intent.getBooleanExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_END", false);
                // Defaults to 0 when the extra is absent, so a missing id targets the first item.
                // The range check below ignores positions outside the current list.
                int position = intent.getIntExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", 0);
                PackageInfo.getInstance(context);
                if (mRunningItems != null && position >= 0 && position < mRunningItems.size()) {
                    if (end) {   // if EXTRA_END is true, kill tasks.
                        if (mTaskManagerService != null && mServiceFlag) {
                            killOne(position);
                        } else {
                            checkBindService(context);
                            mDelayKillOne = position;   // Do killOne once after bind is done
                        }
                    } else {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        int taskId = mRunningItems.get(position).runningId;
                        if (mRunningItems.get(position).className != null) {
                            // A non-negative runningId is a task to bring forward. A negative one,
                            // such as the default -1, falls back to starting the stored package
                            // and class as a new task. Example: runningId 7 moves task 7 to front.
                            if (taskId >= 0) {
                                am.moveTaskToFront(taskId, 0);
                            } else {
                                Intent itemIntent = new Intent(Intent.ACTION_MAIN);
                                itemIntent.setClassName(mRunningItems.get(position).packageName, mRunningItems.get(position).className);
                                try {
                                    itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(itemIntent);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                // Pending kills are dropped before unbinding, so a request made earlier cannot
                // fire through this connection later, and the next kill binds again.
                if(mServiceFlag) {
                    try {
                        mDelayKillAll = false;
                        mDelayKillOne = -1;
                        context.getApplicationContext().unbindService(mServiceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mServiceFlag = false;
                    }
                }
            } else if (action.equals("com.sec.android.intent.action.HOME_PAUSE")) {
                if(mServiceFlag) {
                    try {
                        mDelayKillAll = false;
                        mDelayKillOne = -1;
                        context.getApplicationContext().unbindService(mServiceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally even if unbinding threw, so the next end-all or item
                        // action rebinds through checkBindService.
                        mServiceFlag = false;
                    }
                }
            } else if (action.equals("com.sec.android.intent.action.HOME_RESUME")) {
                    // Binds on every home resume, and mServiceFlag records whether the system
                    // accepted the bind.
                    Intent i = new Intent("com.sec.android.app.controlpanel.service.REMOTE_SERVICE");
                    mServiceFlag = context.getApplicationContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void checkBindService(Context context) {
        // Rebinds when the bind flag is false or the binder has not arrived. A true flag with a
        // null binder also triggers a new bindService call.
        if (!mServiceFlag || mTaskManagerService == null) {
            Log.e("TaskCloserActivity", "Do bind service again");
            Intent i = new Intent("com.sec.android.app.controlpanel.service.REMOTE_SERVICE");
            mServiceFlag = context.getApplicationContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The pending kill runs only after mTaskManagerService is set, because killAll and killOne
        // call through it. Each flag is cleared after its kill, so the request fires only once.
        public void onServiceConnected(ComponentName component, IBinder service) {
            mTaskManagerService = ITaskManagerService.Stub.asInterface(service);
            if (mDelayKillAll) {
                killAll();
                mDelayKillAll = false;
            }
            if (mDelayKillOne > -1) {
                killOne(mDelayKillOne);
                mDelayKillOne = -1;
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Leaves mServiceFlag as it was. The null binder alone sends the next kill request
            // through checkBindService.
            mTaskManagerService = null;
        }
    };

    private void killAll() {
        try {
            mTaskManagerService.killAll();
            mEndAllPressed_Flag = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks bounds again because resetList may have rebuilt the list between the request and a
     * delayed call from onServiceConnected. Any failure, remote or otherwise, is only printed.
     */
    private void killOne(int nPosition) {
        try {
            if (nPosition < 0 || nPosition >= mRunningItems.size()) {
                return;
            }
            mTaskManagerService.killPackage(mRunningItems.get(nPosition).packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mRunningItems from parallel arrays in the intent, so entry i takes index i from
     * every array.
     */
    public void resetList(Context context, Intent intent) {
        int count = intent.getIntExtra("runningAppsCount", 0);
        int[] runningId = intent.getIntArrayExtra("runningId");
        String[] packageName = intent.getStringArrayExtra("packageName");
        String[] appName = intent.getStringArrayExtra("appName");

        synchronized(mRunningItems) {
            String[] className = intent.getStringArrayExtra("className");
            // A missing array or a negative count empties the list; otherwise count is capped at
            // the shortest array. Example: count 5 with arrays of lengths 4, 6, 3 and 4 gives 3
            // entries.
            if (count < 0 || runningId == null || packageName == null || appName == null || className == null) {
                count = 0;
            } else {
                count = Math.min(count, Math.min(Math.min(runningId.length, packageName.length),
                        Math.min(appName.length, className.length)));
            }
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (mRunningItems == null) {
                mRunningItems = new ArrayList<RunningApp>();
                Log.v("TaskCloserActivity", "TaskCloserActivity resetList mRunningItems == null");
            } else {
                mRunningItems.clear();
                Log.v("TaskCloserActivity", "TaskCloserActivity resetList mRunningItems.clear");
            }
            Log.v("TaskCloserActivity", "TaskCloserActivity resetList runningAppsCount : " + count);
            for (int i = 0; i < count; i++) {
                mRunningItems.add(new RunningApp());
                if (mRunningItems.size() > 0) {
                    mRunningItems.get(i).runningId = runningId[i];
                    mRunningItems.get(i).packageName = packageName[i];
                    mRunningItems.get(i).appName = appName[i];
                    mRunningItems.get(i).className = className[i];

                    // Looks up the thumbnail by the task id just stored. The result may be null,
                    // which selectBitmap turns into the background.
                    TaskThumbnails tnails = TaskThumbnails.get(am, mRunningItems.get(i).runningId);
                    Bitmap thumbnail = null;
                    if (tnails != null) {
                        Log.v("TaskCloserActivity", "TaskCloserActivity tnails != null");
                        thumbnail = tnails.mainThumbnail;
                    } else {
                        Log.v("TaskCloserActivity", "TaskCloserActivity tnails == null");
                    }
                    mRunningItems.get(i).icon = selectBitmap(btThumbnail, thumbnail);
                }
            }
        }
    }

    /**
     * Makes every widget instance of ProgramMonitorProvider reload the running_apps_grid
     * collection. Call it after resetList so the new list is shown.
     */
    public void runningAppdataChanged(Context context) {
        AppWidgetManager instance = AppWidgetManager.getInstance(context);
        int[] appWidgetIDs = instance.getAppWidgetIds(new ComponentName(context, ProgramMonitorProvider.class));
        instance.notifyAppWidgetViewDataChanged(appWidgetIDs, R.id.running_apps_grid);
    }

    private Bitmap selectBitmap(Bitmap background, Bitmap thumbnail) {
        // Falls back to the background when there is no thumbnail
        Bitmap outBitmap = background;
        // The fallback works because the NullPointerException from thumbnail.getWidth() is caught,
        // which leaves outBitmap unchanged.
        try {
            // Takes a crop 112 pixels wide, centered horizontally and starting at the top edge.
            // Example: a thumbnail 200 pixels wide gives 200/2 - 56 = 44, so columns 44 to 155 are
            // kept.
            int cutThumbnailPadding = thumbnail.getWidth() / 2 - 56;
            outBitmap = Bitmap.createBitmap(thumbnail, cutThumbnailPadding, 0, 112, 112);
        } catch (NullPointerException e) { }
        return outBitmap;
    }
}
