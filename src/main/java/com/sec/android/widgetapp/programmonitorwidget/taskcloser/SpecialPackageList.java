/*
 * Keeps fixed lists of package names: ones that must always be shown, ones to hide, a set for
 * memory-clear hiding, and a map from a package to an intent action tied to that package being
 * killed. A single instance is built eagerly and fills these collections from the static arrays in
 * its constructor. Callers get it through getInstance, may add entries later, and ask
 * isMustBeShownPkg or isHiddenPkg for membership.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SpecialPackageList  {
    /**
     * Seed entries for the must-be-shown set. They are copied into mMustBeShownPackage once, when
     * the singleton is built during class initialization.
     */
    private static final String[] mMustBeShownPackageStringArray
    = {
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
     * Seed entries for the hidden set. isHiddenPkg matches the exact, case-sensitive package
     * string, with no prefix matching, so a name here hides only that package.
     */
    private static final String[] mHiddenPackageStringArray
    = {
        "com.android.launcher",
        "com.sec.android.app.twlauncher",
        "com.sec.minimode.taskcloser",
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
        "com.android.MtpApplication",
        "com.sec.android.provider.logsprovider",
        "com.android.mms",
        "com.sec.imsphone"
    };

    /**
     * Empty, so mMemoryClearHiddenPackage starts empty and grows only through
     * addMemoryClearHiddenPackage.
     */
    private static final String[] mMemoryClearHiddenPackageStringArray
    = {
    };

    /**
     * Each inner array is a pair: index 0 is the package name and index 1 the action.
     * updateExcludePackageList reads exactly those two slots, so every pair needs at least two
     * elements.
     */
    private static final String[][] mIntentActionAfterKilledPackageStringArray
    = {
        {
            "com.android.email", "com.android.email.RESTART_SYNCMANAGER"
        }
    };

    /**
     * Static initializers run in textual order, so the arrays above are already set when this
     * constructor reads them. This field must stay below them, or the seeding loops would see null
     * arrays.
     */
    private static SpecialPackageList instance = new SpecialPackageList();

    public static SpecialPackageList getInstance() {
        return instance;
    }

    /**
     * Instance field initializers run before the constructor body, so these collections exist when
     * updateExcludePackageList adds to them.
     */
    private Set<String> mMustBeShownPackage = new HashSet<String>();
    private Set<String> mHiddenPackage = new HashSet<String>();
    private Set<String> mMemoryClearHiddenPackage = new HashSet<String>();
    private HashMap<String, String> mIntentActionAfterKilledPackage = new HashMap<String, String>();

    private SpecialPackageList() {
        updateExcludePackageList();
    }

    /**
     * Copies every seed array into its collection. It is called once, from the constructor.
     */
    private void updateExcludePackageList() {

        for (String packageName : mMustBeShownPackageStringArray) {
            addMustBeShownPackage(packageName);
        }

        for (String packageName : mHiddenPackageStringArray) {
            addHiddenPackage(packageName);
        }

        for (String packageName : mMemoryClearHiddenPackageStringArray) {
            addMemoryClearHiddenPackage(packageName);
        }

        for (String[] packageAndAction : mIntentActionAfterKilledPackageStringArray) {
            addIntentActionAfterKilledPackage(packageAndAction[0], packageAndAction[1]);
        }
    }

    //---------------- public functions start

    public void addMustBeShownPackage(String packageName) {
        // The contains check makes a repeated add a no-op. A HashSet would also ignore the
        // duplicate on its own.
        if ( !mMustBeShownPackage.contains(packageName) )
            mMustBeShownPackage.add(packageName);
    }

    public void addHiddenPackage(String packageName) {
        if ( !mHiddenPackage.contains(packageName) )
            mHiddenPackage.add(packageName);
    }

    public void addMemoryClearHiddenPackage(String packageName) {
        if ( !mMemoryClearHiddenPackage.contains(packageName) )
            mMemoryClearHiddenPackage.add(packageName);
    }

    /**
     * Keeps the first action registered for a package. A later call with the same package and a
     * different action is ignored rather than replacing the stored one.
     */
    public void addIntentActionAfterKilledPackage(String packageName, String action) {
        if ( !mIntentActionAfterKilledPackage.containsKey(packageName) )
            mIntentActionAfterKilledPackage.put(packageName, action);
    }

    /**
     * Exact-string lookup. A null argument returns false as long as null was never added.
     */
    public boolean isMustBeShownPkg(String packageName) {
        return mMustBeShownPackage.contains(packageName);
    }

    public boolean isHiddenPkg(String packageName) {
        return mHiddenPackage.contains(packageName);
    }

    //---------------- public functions end ----------------    

}
