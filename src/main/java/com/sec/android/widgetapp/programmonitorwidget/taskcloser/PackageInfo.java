/*
 * Builds the list of running apps shown to the user by merging running processes, tasks and
 * started services, then filtering the result. Each source asks PackageInfoItemFactory for items,
 * and the factory returns one cached object per package name, so all four lists share objects and
 * flags set by one step are seen by the others. getRunningAppPackageList resets the task and
 * service flags, dedupes by package, drops home-screen apps, applies the SpecialPackageList rules
 * and fills in memory use. A background thread with its own Looper can run that rebuild when it
 * gets message 820630 and stores the result in mRunningAppList.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.app.ActivityManager;
import android.app.TaskThumbnails;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

public class PackageInfo {
    private Context mContext;
    private PackageManager mPm;
    private ActivityManager mAm;

    private SizeObserver mSizeObserver = new SizeObserver();

    //observer
    private HashSet<Observer> mObserver = new HashSet<Observer>();

    /**
     * Lazily created by getInstance; the context from the first call is the one every later caller
     * shares.
     */
    static private PackageInfo instance = null;
    /**
     * True only while ListUpdateHandler is rebuilding the list on the background thread.
     */
    private boolean m_bUpdateRunningApplicationInfoOnProgress = false;

    /**
     * Holds whatever list setRunningApplicationList last received; null until the first rebuild
     * finishes.
     */
    List<PackageInfoItem> mRunningAppList = null;

    /**
     * Handler for update running app info
     */
    public Handler mApplicationListUpdateHandler = null;
    private ApplicationListUpdateThread listUpdateThread = null;

    private PackageInfo(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();
        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // The thread makes its handler once its Looper is ready; wait for it so the handler can
        // be handed on before any caller sends it a message.
        listUpdateThread = new ApplicationListUpdateThread();
        synchronized (listUpdateThread) {
            listUpdateThread.start();
            while (listUpdateThread.mUpdateHandle == null) {
                try {
                    listUpdateThread.wait();
                } catch (InterruptedException e) {
                    Log.v("PackageInfo", "ApplicationListUpdateThread wait", e);
                }
            }
        }
        mApplicationListUpdateHandler = listUpdateThread.mUpdateHandle;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    static public PackageInfo getInstance(Context context) {
        if (instance == null) {
            instance = new PackageInfo(context);
        }
        return instance;
    }

    /**
     * Class for update application list
     */
    public class ApplicationListUpdateThread extends Thread {
        public Handler mUpdateHandle;
        public void run() {
            Log.i("speedTest", "ApplicationListUpdateThread.run() ==== ");

            Looper.prepare();
            synchronized (this) {
                mUpdateHandle = new ListUpdateHandler();
                notifyAll();
            }
            Looper.loop();
        }
    }

    /**
     * Message handler for sub thread
     */
    private class ListUpdateHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.i("speedTest", "mApplicationListUpdateHandler msg = " + msg.what);
            switch (msg.what) {
                // update running app list
                case 820630:
                    Log.i("speedTest", "ApplicationListUpdateThread UPDATE_RUNNING_APP_LIST start");
                    m_bUpdateRunningApplicationInfoOnProgress = true;
                    setRunningApplicationList(getRunningAppPackageList());
                    m_bUpdateRunningApplicationInfoOnProgress = false;

                    Log.i("speedTest", "ApplicationListUpdateThread UPDATE_RUNNING_APP_LIST end");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stores the given reference without copying it, so later changes to that list show through
     * mRunningAppList.
     */
    public void setRunningApplicationList(List<PackageInfoItem> runningPkgList) {
        Log.i("PackageInfo", "setRunningApplicationList()");

        mRunningAppList = runningPkgList;
    }

    public List<PackageInfoItem> getRunningAppPackageList() {
        Log.i("PackageInfo", "getRunningAppPackageList()");

        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();

        HashMap<String, PackageInfoItem> existCheck = new HashMap<String, PackageInfoItem>();

        List<PackageInfoItem> runningPackageInfoItems = new ArrayList<PackageInfoItem>();

        // All four lists are gathered before any flag is set; the service query has already marked
        // its items as services at this point.
        List<PackageInfoItem> runningProcess = getRunningAppProcesses();
        List<PackageInfoItem> runningTask = getRunningTasks();
        List<PackageInfoItem> runningService = getRunningServices();
        List<PackageInfoItem> launchers = getLaunchers();

        // Because process items are the same cached objects the task and service lists hold,
        // clearing both flags here drops stale values from earlier passes; only the two loops
        // below set them again for this pass.
        for (PackageInfoItem process : runningProcess) {
            process.setTask(false);
            process.setService(false);
        }

        // Tasks go first, so a package that is both a task and a service is added once, as a task,
        // and the service loop skips it without setting its service flag.
        for (PackageInfoItem task : runningTask) {
            if (existCheck.get(task.getPackageName()) == null) {
                task.setTask(true);
                runningPackageInfoItems.add(task);
                existCheck.put(task.getPackageName(), task);
            }
        }

        for (PackageInfoItem service : runningService) {
            if (existCheck.get(service.getPackageName()) == null) {
                service.setService(true);
                runningPackageInfoItems.add(service);
                existCheck.put(service.getPackageName(), service);
            }
        }

        // contains finds each launcher because the factory hands back the same cached object for a
        // package name that the task and service lists hold.
        for (PackageInfoItem launcher : launchers) {
            if (runningPackageInfoItems.contains(launcher)) {
                runningPackageInfoItems.remove(launcher);
            }
        }

        for (PackageInfoItem item : runningPackageInfoItems) {
            // Taken together the clauses keep an item when it is a task, or a service whose
            // package is in the must-be-shown set, and its package is not hidden; for example, a
            // started service of a non-system app outside the must-be-shown set fails the first
            // clause and is left out.
            if (item != null && (

            // only show task or service apps
            (item.isTask() || (item.isService() && SpecialPackageList.getInstance().isMustBeShownPkg(item.getPackageName())))

                    // do not show service only app
                    && ((SpecialPackageList.getInstance().isMustBeShownPkg(
                            item.getPackageName()) || item.isTask()
                            || (item.isService() && !(item.isSystemApp() || item.isSystemAppUpdate()))))

                    // hide hidden packages
                    && !SpecialPackageList.getInstance().isHiddenPkg(item.getPackageName()))) {

                try {
                    // Memory is read again on every pass; an item whose PSS reads 0 is skipped,
                    // while one whose query throws is still added with its old value.
                    item.setMemUsage(mAm.getProcessMemoryInfo(new int[] {
                        item.getPid()
                    })[0].getTotalPss());
                    if (item.getMemUsage() == 0) {
                        continue;
                    }
                } catch (Exception e) {
                    Log.v("PackageInfo", "getTotalPss Exception ", e);
                }
                Log.i("PackageInfo", "getRunningAppPackageList(), pid:" + item.getPid()
                        + ", task:" + item.isTask() + ", service:" + item.isService()
                        + ", memUsage:" + item.getMemUsage() + ", cpuUsage:"
                        + item.getCpuUsage() + ", packageName:" + item.getPackageName());

                retList.add(item);
            }
        }
        return retList;
    }

    private List<PackageInfoItem> getRunningTasks() {
        Log.i("PackageInfo", "getRunningTasks()");
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        // Only tasks with at least one running activity count; the argument caps how many tasks
        // the call returns.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = mAm.getRunningTasks(1000);

        PackageInfoItem pkgInfoItem;
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfo) {
            if (taskInfo.numRunning > 0) {
                // The system may keep no thumbnails for a task.
                TaskThumbnails tnails = TaskThumbnails.get(mAm, taskInfo.id);
                Bitmap thumbnail = tnails != null ? tnails.mainThumbnail : null;
                if (taskInfo.baseActivity.getPackageName().equals(
                        taskInfo.topActivity.getPackageName())) {
                    Log.i("PackageInfo",
                            "add runningTaskPackage : " + taskInfo.baseActivity.getPackageName());
                    pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            taskInfo.baseActivity.getPackageName());
                    pkgInfoItem.setThumbnailImage(thumbnail);
                    retList.add(pkgInfoItem);
                } else {
                    Log.i("PackageInfo", "add runningTaskPackage : "
                            + taskInfo.baseActivity.getPackageName() + "_"
                            + taskInfo.topActivity.getPackageName());

                    pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            taskInfo.topActivity.getPackageName());
                    pkgInfoItem.setThumbnailImage(thumbnail);
                    retList.add(pkgInfoItem);

                    pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                            taskInfo.baseActivity.getPackageName());
                    pkgInfoItem.setThumbnailImage(thumbnail);
                    retList.add(pkgInfoItem);

                }
            }
        }

        return retList;
    }

    private List<PackageInfoItem> getRunningServices() {
        Log.i("PackageInfo", "getRunningServices()");

        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();


        List<ActivityManager.RunningServiceInfo> serviceInfo = mAm.getRunningServices(1000);

        PackageInfoItem pkgInfoItem;
        for (ActivityManager.RunningServiceInfo s : serviceInfo) {
            // Only started services count, so a service that is merely bound is ignored; a package
            // with several started services appears once per service until the dedupe in
            // getRunningAppPackageList.
            if (s.started) {
                Log.i("PackageInfo", "add runningServicePackage : " + s.service.getPackageName());
                pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                        s.service.getPackageName());
                pkgInfoItem.setService(true);
                retList.add(pkgInfoItem);
            }
        }

        return retList;
    }

    private List<PackageInfoItem> getRunningAppProcesses() {
        Log.i("PackageInfo", "getRunningAppProcesses()");
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningAppProcessInfo> processInfo =
                mAm.getRunningAppProcesses();


        long bootTime = Utils.getBootTime();

        PackageInfoItem pkgInfoItem;
        for (ActivityManager.RunningAppProcessInfo item : processInfo) {
            // One process can host several packages, and each gets this pid; a package seen in
            // more than one process keeps the pid and start time of the last process processed,
            // since the item object is shared.
            for (int i = 0; i < item.pkgList.length; ++i) {
                Log.i("PackageInfo", "add runningAppProcesses : process:" + item.processName
                        + " pkg:" + item.pkgList[i]);
                pkgInfoItem = PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                        item.pkgList[i]);
                pkgInfoItem.setPid(item.pid);
                // Start time is the sum of the per-process value from Utils.getProcessStartTime
                // and the boot time read once before the loop.
                pkgInfoItem.setProcessStartTime(Utils.getProcessStartTime(item.pid) + bootTime);
                retList.add(pkgInfoItem);
            }
        }
        return retList;
    }

    private List<PackageInfoItem> getLaunchers() {
        Log.i("PackageInfo", "getLaunchers()");
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        // Resolves every activity that handles MAIN with category HOME, i.e. the installed
        // home-screen apps, so they can be removed from the running list.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo r : apps) {
            retList.add(PackageInfoItemFactory.getInstance(mContext).getPackageInfoItem(
                    r.activityInfo.packageName));
        }

        return retList;
    }


    /**
     * The callback stores the result and counts down mCount so a thread waiting on that latch can
     * then read stats and succeeded; mCount has to be assigned before the callback arrives.
     */
    private class SizeObserver extends IPackageStatsObserver.Stub {
        PackageStats stats;

        boolean succeeded;

        private CountDownLatch mCount;

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            this.succeeded = pSucceeded;
            this.stats = pStats;
            mCount.countDown();
        }
    }

}
