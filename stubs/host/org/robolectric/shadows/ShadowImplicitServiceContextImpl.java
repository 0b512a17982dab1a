/*
 * Stand-in for the platform's rule on implicit service intents, which Robolectric's ContextImpl
 * refuses whatever the app targets: as on Android, they are refused only from API 21 (Lollipop)
 * on, and an app that targets less, such as this widget at 16, may start, stop and bind with them.
 */
package org.robolectric.shadows;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
