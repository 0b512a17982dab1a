/*
 * Stand-in for ActivityManager.TaskThumbnails and ActivityManager.getTaskThumbnails(int), hidden
 * API of older Android that SDK 35 no longer has. This platform keeps no task thumbnails, so the
 * lookup answers with no thumbnail and callers fall back to their own background.
 */
package android.app;

import android.graphics.Bitmap;

public class TaskThumbnails {
    public Bitmap mainThumbnail;

    public static TaskThumbnails get(ActivityManager am, int taskId) {
        return new TaskThumbnails();
    }
}
