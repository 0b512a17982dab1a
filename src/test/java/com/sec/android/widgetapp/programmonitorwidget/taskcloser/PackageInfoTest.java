/*
 * Checks the task closer's package data under Robolectric. It covers the running list PackageInfo
 * builds from shadow processes, tasks, services and the resolved home activity. It also covers the
 * hidden and must-be-shown lists filled as PackageInfoItemFactory reads granted permissions, an
 * item's megabyte text, and the boot and process start times Utils reports. The tests compare
 * those times against /proc/uptime and the JVM's own start instant. A shadow ActivityManager
 * answers memory queries, and WidgetState.reset clears both singletons before each test.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Debug;

import com.sec.android.widgetapp.programmonitorwidget.WidgetState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageInfoTest.ShadowProcessMemory.class)
public class PackageInfoTest {
    /**
     * The test JVM's own pid, so a real process exists when its start time is read.
     */
    private static final int SELF = (int) ProcessHandle.current().pid();
    /**
     * A pid whose shadowed memory is 0. Its package also has a task, yet it is absent from the
     * expected running list.
     */
    private static final int IDLE = 99;

    /** Answers each process's PSS: 2048 KB, or nothing for the IDLE pid. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only pids[0] is read and one MemoryInfo is returned. The 2048 KB given to every
            // other pid is what mail must report as its memory usage.
            info.dalvikPss = pids[0] == IDLE ? 0 : 2048;
            return new Debug.MemoryInfo[] {info};
        }
    }

    private Application app;

    @Before
    public void setUp() {
        WidgetState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityManager.RunningTaskInfo task(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numRunning = 1;
        // Base and top activity are the package's Main class, with one running activity.
        task.baseActivity = task.topActivity = new ComponentName(pkg, pkg + ".Main");
        return task;
    }

    private ActivityManager.RunningServiceInfo service(String pkg) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.started = true;
        service.service = new ComponentName(pkg, pkg + ".Sync");
        return service;
    }

    private ActivityManager.RunningAppProcessInfo process(int pid, String... pkgs) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = pid;
        // The first package also names the process. Passing more packages models a shared process,
        // as pid 14 does for music and sync.
        process.processName = pkgs[0];
        process.pkgList = pkgs;
        return process;
    }

    private void install(String pkg, String... grantedPermissions) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.dataDir = "/data/data/" + pkg;
        info.requestedPermissions = grantedPermissions;
        // Each requested permission is flagged granted, one flag per permission.
        info.requestedPermissionsFlags = new int[grantedPermissions.length];
        Arrays.fill(info.requestedPermissionsFlags,
                android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED);
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<String> names(List<PackageInfoItem> items) {
        List<String> names = new ArrayList<>();
        for (PackageInfoItem item : items) {
            names.add(item.getPackageName());
        }
        return names;
    }

    @Test
    public void theRunningListMergesTasksAndServicesAndTheBackgroundRebuildStoresIt() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager shadowAm = Shadows.shadowOf(am);
        // Of the five processes, the expected list keeps only mail and music, in that order.
        // settings, home, idle and sync are left out. home is the package the home intent resolves
        // to, and idle reports zero memory.
        shadowAm.setProcesses(Arrays.asList(process(SELF, "com.example.mail"),
                process(12, "com.example.home"), process(13, "com.android.settings"),
                process(14, "com.android.music", "com.example.sync"), process(IDLE, "com.example.idle")));
        shadowAm.setTasks(Arrays.asList(task("com.example.mail"), task("com.example.home"),
                task("com.android.settings"), task("com.example.idle")));
        shadowAm.setServices(Arrays.asList(service("com.android.music"), service("com.example.sync"),
                service("com.example.mail")));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.home";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);

        PackageInfo packageInfo = PackageInfo.getInstance(app);
        List<PackageInfoItem> running = packageInfo.getRunningAppPackageList();

        assertEquals(Arrays.asList("com.example.mail", "com.android.music"), names(running));
        PackageInfoItem mail = running.get(0);
        // mail is a task and not a service item, although it also has a running service. music,
        // which has no task, appears second.
        assertTrue(mail.isTask());
        assertFalse(mail.isService());
        assertEquals(2048, mail.getMemUsage());
        assertEquals(SELF, mail.getPid());
        // processStartTime is read by reflection and must equal the boot time plus the value Utils
        // gives for the pid.
        assertEquals(Utils.getBootTime() + Utils.getProcessStartTime(SELF),
                (long) ReflectionHelpers.getField(mail, "processStartTime"));

        // Posting the rebuild message and idling the handler's looper runs the background rebuild.
        // The stored list must equal the returned one and hold the same item objects.
        packageInfo.mApplicationListUpdateHandler.sendEmptyMessage(820630);
        Shadows.shadowOf(packageInfo.mApplicationListUpdateHandler.getLooper()).idle();
        assertEquals(running, packageInfo.mRunningAppList);
        assertSame(mail, packageInfo.mRunningAppList.get(0));
    }

    @Test
    public void permissionsPutPackagesOnTheSpecialLists() {
        String hide = "com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST";
        install("com.example.hidden", hide);
        install("com.sec.android.app.memo", hide);
        install("com.example.shown",
                "com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST");
        install("com.example.plain");
        PackageInfoItemFactory factory = PackageInfoItemFactory.getInstance(app);
        for (String pkg : new String[] {"com.example.hidden", "com.sec.android.app.memo",
                "com.example.shown", "com.example.plain"}) {
            factory.getPackageInfoItem(pkg);
        }

        SpecialPackageList lists = SpecialPackageList.getInstance();
        assertTrue(lists.isHiddenPkg("com.example.hidden"));
        assertFalse(lists.isHiddenPkg("com.sec.android.app.memo"));
        assertTrue(lists.isMustBeShownPkg("com.example.shown"));
        assertFalse(lists.isHiddenPkg("com.example.plain"));
        assertFalse(lists.isMustBeShownPkg("com.example.plain"));
        // Repeated requests for one package return the same item.
        assertSame(factory.getPackageInfoItem("com.example.plain"),
                factory.getPackageInfoItem("com.example.plain"));
    }

    @Test
    public void memoryUsageIsShownInMegabytes() {
        PackageInfoItem item = new PackageInfoItem("com.example.mail");
        item.setMemUsage(1536);
        // 1536 KB becomes 1.50MB: 1536 / 1024 = 1.5, printed with two decimals.
        assertEquals("1.50MB", ReflectionHelpers.getField(item, "memUsageString"));
    }

    @Test
    public void bootAndProcessStartTimesComeFromProc() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        double uptime = Double.parseDouble(
                new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
        long bootTime = Utils.getBootTime();
        // Boot time must equal now minus the uptime within 2 seconds.
        assertTrue(Math.abs(now - uptime - bootTime) <= 2);

        long started = ProcessHandle.current().info().startInstant().get().getEpochSecond();
        // The start value divided by 100 plus boot time must match the JVM's start instant within
        // 2 seconds, so the value counts hundredths of a second. A pid with no process gives -1.
        assertTrue(Math.abs(bootTime + Utils.getProcessStartTime(SELF) / 100 - started) <= 2);

        assertEquals(-1, Utils.getProcessStartTime(Integer.MAX_VALUE));
    }
}
