/*
 * Holds the mutable state for one package: identity, process data, usage figures, storage and
 * permission flags, icon and thumbnail. Each new object takes the next id from a static counter,
 * and setMemUsage also rebuilds a display string in megabytes. Objects are shared and reused
 * through PackageInfoItemFactory, so values set in one refresh persist into the next.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.Formatter;

public class PackageInfoItem {
    private String packageName;
    private CharSequence appName;
    private int pid;
    private float cpuUsage;
    private long memUsage;
    private long dataSize;
    private long codeSize;
    private CharSequence appDetail;
    private long installedTime;
    int category ;
    private boolean canClearData;
    private boolean canKilled;
    private boolean sizeComputed;
    private boolean systemApp;
    private boolean systemAppUpdate;
    private boolean hideRunningAppList;
    private boolean mustBeShowRunningAppList;
    private boolean getIntentActionAfterForceStop;
    private boolean task;
    private boolean service;
    private Drawable appIcon;
    private String cpuUsageString;
    private String memUsageString;
    private int storedExternalStorage;
    private int id;
    private Bitmap appThumbnail;

    /**
     * -1 marks a start time that was never set; the constructor assigns -1 again.
     */
    private long processStartTime = -1;

    /**
     * -1 means no order has been set.
     */
    private int recentTaskOrder = -1;

    /**
     * Shared across all items; each constructor takes its current value and advances it by one.
     */
    private static int sLastIdx = 0;

    /**
     * DefaultAppIcon is a static field, initialized when the class is first loaded and so before
     * any constructor runs; every new item starts with that icon, pid -1 and zero usage figures.
     */
    public PackageInfoItem (String packageName) {
        category = 1;
        canKilled = true;
        appDetail = "";
        cpuUsageString = "";
        memUsageString = "";
        cpuUsage = 0.0f;
        memUsage = 0L;
        dataSize = 0L;
        codeSize = 0L;
        pid = -1;
        processStartTime = -1;

        this.packageName = packageName;
        this.appIcon = DefaultAppIcon;

        // Post-increment: the first item gets id 0, the next 1, and so on.
        id = sLastIdx++;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setAppName(CharSequence appName) {
        this.appName = appName;
    }

    public float getCpuUsage() {
        return cpuUsage;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public long getMemUsage() {
        return memUsage;
    }

    /**
     * The input is divided by 1024 and printed with two decimals plus "MB"; for example 1536 gives
     * "1.50MB", and 20480 gives "20.00MB".
     */
    public void setMemUsage(long memUsage) {
        this.memUsage = memUsage;

        Formatter formatter = new Formatter();
        memUsageString = formatter.format("%2.2f", memUsage / 1024.0f) + "MB";
    }

    public boolean isTask() {
        return task;
    }

    public boolean isService() {
        return service;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public boolean isSystemAppUpdate() {
        return systemAppUpdate;
    }

    public void setSizeComputed(boolean sizeComputed) {
        this.sizeComputed = sizeComputed;
    }

    public void setCanClearData(boolean canClearData) {
        this.canClearData = canClearData;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setSystemAppUpdate(boolean systemAppUpdate) {
        this.systemAppUpdate = systemAppUpdate;
    }

    public void setTask(boolean task) {
        this.task = task;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public void setStoredExternalStorage(int storedExternalStorage) {
        this.storedExternalStorage = storedExternalStorage;
    }

    public void setHideRunningAppList(boolean hideRunningAppList) {
        this.hideRunningAppList = hideRunningAppList;
    }

    public boolean isHideRunningAppList() {
        return hideRunningAppList;
    }

    public void setMustBeShowRunningAppList(boolean mustBeShowRunningAppList) {
        this.mustBeShowRunningAppList = mustBeShowRunningAppList;
    }

    public boolean isMustBeShowRunningAppList() {
        return mustBeShowRunningAppList;
    }


    public void setGetIntentActionAfterForceStop(boolean getIntentActionAfterForceStop) {
        this.getIntentActionAfterForceStop = getIntentActionAfterForceStop;
    }

    public boolean isGetIntentActionAfterForceStop() {
        return getIntentActionAfterForceStop;
    }

    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    public void setProcessStartTime(long processStartTime) {
        this.processStartTime = processStartTime;
    }

    /**
     * Loaded from system resources once, when the class is initialized, and shared by every item
     * that has no icon of its own.
     */
    public static Drawable DefaultAppIcon = Resources.getSystem().getDrawable(
            android.R.drawable.sym_def_app_icon);
    public void setThumbnailImage(Bitmap thumbnail) {
        appThumbnail = thumbnail;
    }
}
