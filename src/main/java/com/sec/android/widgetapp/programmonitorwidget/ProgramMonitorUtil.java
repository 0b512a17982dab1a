/*
 * Keeps a process-wide running count and CPU warning flag in static fields, so every caller sees
 * the same values whichever instance it holds. Each instance builds two lookup sets of package
 * names from the fixed arrays below when it is constructed, and starts with an empty
 * string-to-string map.
 */
package com.sec.android.widgetapp.programmonitorwidget;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ProgramMonitorUtil {
    /**
     * Static, so one value is shared by all instances; getRunningPackageCount reports whatever was
     * last stored here, starting at 0.
     */
    static int sRunningCount = 0;
    /**
     * Static and shared like sRunningCount; only setCpuWarning assigns it in this class.
     */
    static boolean sWarningCpu = false;

    private Context mContext;
    private PackageManager mPm;

    /**
     * Filled once in the constructor; as HashSets they ignore repeated names and answer membership
     * checks without scanning the arrays.
     */
    private Set<String> mMustBeShownPkg, mHiddenPkg;

    /**
     * Copied entry by entry into mMustBeShownPkg, so order here has no effect once the set is
     * built.
     */
    private static final String[] mMustBeShownPkgString = {
            "com.samsung.music",
            "com.google.android.youtube",
            "com.sec.android.app.music",
            "com.android.music",
            "com.sec.android.app.voicerecorder",
            "com.sec.android.app.fm",
            "com.iloen.melon",
            "com.mnet.polgtapp",
            "com.mnet.app",
            "com.mnet.lgtapp",
            "com.neowiz.android.bugs",
            "com.skt.nate.A00000000D"
    };

    /**
     * Copied into mHiddenPkg; besides app packages it lists the bare process names "android" and
     * "system" and this widget's own package.
     */
    private static final String[] mHiddenPkgString = {
            "com.android.launcher",
            "com.sec.android.app.twlauncher",
            "com.sec.android.app.controlpanel",
            "com.sec.android.app.dialertop",
            "com.sec.android.app.dialer",
            "com.android.contacts",
            "com.android.phone",
            "com.android.providers.telephony",
            "android",
            "system",
            "com.android.stk",
            "com.android.settings",
            "com.android.bluetoothtest",
            "com.samsung.sec.android.application.csc",
            "com.sec.android.app.callsetting",
            "com.samsung.crashnotifier",
            "com.sec.android.app.factorytest",
            "com.android.settings.mt",
            "com.samsung.mobileTracker.ui",
            "com.osp.app.signin",
            "com.wipereceiver",
            "com.sec.android.app.personalization",
            "com.android.Preconfig",
            "com.sec.android.app.servicemodeapp",
            "com.sec.android.app.wlantest",
            "com.sec.android.app.dialertab",
            "com.wssyncmldm",
            "com.android.samsungtest.DataCreate",
            "com.android.setupwizard",
            "com.google.android.googleapps",
            "com.android.wallpaper",
            "com.android.wallpaper.livepicker",
            "com.google.android.apps.maps",
            "com.android.magicsmoke",
            "com.sec.android.voip",
            "com.android.samsungtest.FactoryTest",
            "com.sec.android.widgetapp.dualclock",
            "com.spritemobile.backup.samsung",
            "com.sec.android.app.samsungapps.una",
            "com.palmia.qspider",
            "com.android.providers.downloads.ui",
            "com.sec.android.widgetapp.buddiesnow",
            "com.google.android.gsf.login",
            "com.sec.android.widgetapp.programmonitorwidget",
            "com.sec.android.provider.logsprovider"
    };

    static int getRunningPackageCount() {
        return sRunningCount;
    }

    static void setCpuWarning(boolean warning) {
        sWarningCpu = warning;
    }

    /**
     * The context is kept for the instance's lifetime, and the PackageManager is fetched once here
     * rather than on each use.
     */
    public ProgramMonitorUtil(Context context) {
        mContext = context;
        mPm = context.getPackageManager();
        mMustBeShownPkg = new HashSet<String>();
        mHiddenPkg = new HashSet<String>();

        for (String pkg : mMustBeShownPkgString) {
            mMustBeShownPkg.add(pkg);
        }

        for (String pkg : mHiddenPkgString) {
            mHiddenPkg.add(pkg);
        }

    }

    /**
     * Field initializers run before the constructor body, so this map already exists, empty, when
     * the constructor starts.
     */
    HashMap<String, String> mDiffProcessNamePkg = new HashMap<String, String>();
}
