/*
 * Resets the static state of the widget provider, its utility class, the task closer's running
 * list and the two package singletons to defaults, so each test starts as if from a fresh process.
 * Tests call reset in setup. Some call it again partway through to imitate a restart, while shared
 * preferences and placed widgets stay.
 */
package com.sec.android.widgetapp.programmonitorwidget;

import com.sec.android.widgetapp.programmonitorwidget.taskcloser.PackageInfo;
import com.sec.android.widgetapp.programmonitorwidget.taskcloser.PackageInfoItemFactory;
import com.sec.android.widgetapp.programmonitorwidget.taskcloser.TaskCloserActivity;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps static fields between tests: each test starts from a fresh process. */
public final class WidgetState {
    private WidgetState() {
    }

    /**
     * Fields are matched by name through reflection, so these strings must follow the provider's
     * own field names. Object fields go to null, the int fields (isWidgetEnabled among them) go to
     * 0, and the flags go to false.
     */
    public static void reset() {
        for (String name : new String[] {"mCtxt", "mRes", "appWidgetManager", "mProgramMonitorUtil",
                "mSpanMapX", "mSpanMapY", "mTaskCloser", "mViews", "mExpandViews3x1",
                "mExpandViews3x2"}) {
            ReflectionHelpers.setStaticField(ProgramMonitorProvider.class, name, null);
        }
        for (String name : new String[] {"mRunningCount", "mPrevOrientation", "isWidgetEnabled"}) {
            ReflectionHelpers.setStaticField(ProgramMonitorProvider.class, name, 0);
        }
        for (String name : new String[] {"isWarning", "isConfiguration", "mNeedUpdate"}) {
            ReflectionHelpers.setStaticField(ProgramMonitorProvider.class, name, false);
        }
        ProgramMonitorUtil.sRunningCount = 0;
        ProgramMonitorUtil.sWarningCpu = false;
        // The running list is cleared in place, not replaced, so any code holding the list object
        // sees it empty.
        TaskCloserActivity.mRunningItems.clear();
        ReflectionHelpers.setStaticField(PackageInfo.class, "instance", null);
        ReflectionHelpers.setStaticField(PackageInfoItemFactory.class, "instance", null);
    }
}
