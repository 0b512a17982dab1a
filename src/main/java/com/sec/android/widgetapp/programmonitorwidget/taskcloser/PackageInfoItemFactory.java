/*
 * Caches one PackageInfoItem per package name and fills it from the package's ApplicationInfo the
 * first time that name is requested. Permission checks made then also add the package to the
 * SpecialPackageList sets. Later requests return the same object, so every caller edits shared
 * state that persists across refreshes.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class PackageInfoItemFactory {

    private static PackageInfoItemFactory instance = null;
    private Context mContext = null;
    /**
     * Entries are only added in the code shown; a package's item is built once and then reused.
     */
    private HashMap<String, PackageInfoItem> mPackageInfoMap =
            new HashMap<String, PackageInfoItem>();

    private PackageInfoItemFactory(Context context) {
        mContext = context;
    }

    public static PackageInfoItemFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PackageInfoItemFactory(context);
        }

        return instance;
    }

    /**
     * The item is put in the map before it is filled, so if the lookup fails with
     * NameNotFoundException the cached item keeps only its constructor defaults, and later calls
     * return it unchanged.
     */
    public PackageInfoItem getPackageInfoItem(String packageName) {
        PackageInfoItem packageInfoItem = mPackageInfoMap.get(packageName);

        if (packageInfoItem == null) {
            packageInfoItem = new PackageInfoItem(packageName);
            mPackageInfoMap.put(packageName, packageInfoItem);
            updatePackageInfoItem(packageName, packageInfoItem);
        }

        return packageInfoItem;
    }

    private void updatePackageInfoItem(String packageName, PackageInfoItem packageInfoItem) {
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);

            packageInfoItem.setCanClearData(canClearUserData(appInfo));
            packageInfoItem.setSystemApp(isSystemApp(appInfo));
            packageInfoItem.setSystemAppUpdate(isSystemAppUpdate(appInfo));
            // The modification time of the app's data directory is used as the install time.
            packageInfoItem.setInstalledTime((new File(appInfo.dataDir).lastModified()));

            packageInfoItem.setSizeComputed(false);
            packageInfoItem.setAppIcon(PackageInfoItem.DefaultAppIcon);
            packageInfoItem.setAppName(null);

            // 2: data only, 0: external storage, 1: internal
            if (isStoredDataOnly(appInfo)) {
                packageInfoItem.setStoredExternalStorage(2);
            } else if (isStoredExternalStorage(appInfo)) {
                packageInfoItem.setStoredExternalStorage(0);
            } else {
                packageInfoItem.setStoredExternalStorage(1);
            }

            // Runs only on a cache miss, so each package is added to the SpecialPackageList sets
            // at most once per factory lifetime.
            checkPermission(packageInfoItem, appInfo);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(PackageInfoItemFactory.class.getSimpleName(),
                    "getPackageInfoItem() NameNotFoundException", e);
        }
    }

    private void checkPermission(PackageInfoItem packageInfoItem, ApplicationInfo appInfo) {

        // These two packages are always visible here, whatever permissions they hold; every other
        // package is hidden only if it was granted the HIDE_RUNNING_APP_LIST permission.
        if ("com.sec.android.app.memo".equals(packageInfoItem.getPackageName())
                || "com.sec.android.app.ve".equals(packageInfoItem.getPackageName())) {
            packageInfoItem.setHideRunningAppList(false);
        } else {
            packageInfoItem.setHideRunningAppList(mContext.getPackageManager().checkPermission(
                    "com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST",
                    appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
        }

        if (packageInfoItem.isHideRunningAppList()) {
            SpecialPackageList.getInstance().addHiddenPackage(packageInfoItem.getPackageName());
        }

        packageInfoItem.setMustBeShowRunningAppList(mContext.getPackageManager().checkPermission(
                "com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST",
                appInfo.packageName) == PackageManager.PERMISSION_GRANTED);

        if (packageInfoItem.isMustBeShowRunningAppList()) {
            SpecialPackageList.getInstance().addMustBeShownPackage(packageInfoItem.getPackageName());
        }

        packageInfoItem.setGetIntentActionAfterForceStop(mContext.getPackageManager()
                .checkPermission("com.sec.android.app.controlpanel.permission.GET_INTENT_ACTION_AFTER_FORCESTOP",
                        appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
        if (packageInfoItem.isGetIntentActionAfterForceStop()) {
            // The registered action is the package name plus ".RESTART_PACKAGE_ACTION"; for
            // com.android.music that gives "com.android.music.RESTART_PACKAGE_ACTION".
            SpecialPackageList.getInstance().addIntentActionAfterKilledPackage(
                    packageInfoItem.getPackageName(),
                    packageInfoItem.getPackageName() + ".RESTART_PACKAGE_ACTION");
        }

        if (mContext.getPackageManager()
                .checkPermission("com.sec.android.app.controlpanel.permission.EXCLUDE_MEMORY_CLEAN",
                        appInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
            SpecialPackageList.getInstance().addMemoryClearHiddenPackage(
                    packageInfoItem.getPackageName());
        }
    }

    /**
     * True when FLAG_ALLOW_CLEAR_USER_DATA is set in the application flags.
     */
    private boolean canClearUserData(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA) != 0;
    }

    /**
     * True when FLAG_SYSTEM is set, i.e. the app was installed on the system image.
     */
    private boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * True when FLAG_UPDATED_SYSTEM_APP is set, i.e. a system app that has been replaced by an
     * update.
     */
    private boolean isSystemAppUpdate(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Looks the package up again with no extra flags; if that lookup throws, applicationInfo stays
     * null and the package counts as data-only.
     */
    private boolean isStoredDataOnly(ApplicationInfo info) {
        boolean storedDataOnly = false;
        ApplicationInfo applicationInfo = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            applicationInfo = pm.getApplicationInfo(info.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(PackageInfoItemFactory.class.getSimpleName(),
                    "isStoredDataOnly()", e);
        } catch (NullPointerException e) {
            Log.v(PackageInfoItemFactory.class.getSimpleName(),
                    "isStoredDataOnly()", e);
        }

        if (applicationInfo == null && info != null) {
            storedDataOnly = true;
        }

        return storedDataOnly;
    }

    /**
     * True when FLAG_EXTERNAL_STORAGE is set in the application flags.
     */
    private boolean isStoredExternalStorage(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
}
