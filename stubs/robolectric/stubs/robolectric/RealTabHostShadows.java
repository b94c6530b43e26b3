/*
 * Stand-in part of the Android host (Robolectric): Robolectric's own TabHost/TabActivity shadows only
 * record tabs. These empty shadows replace them so that the real framework code runs and the tabs'
 * activities are really started (LocalActivityManager). Registered in robolectric.properties.
 */
package stubs.robolectric;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public final class RealTabHostShadows {
    private RealTabHostShadows() { }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity { }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup { }

    /** SDK 35 ActivityThread.performLaunchActivity asks this with a null system context (NPE). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false here, whatever the context and intent, while the real check inspects
            // the intent.
            return false;
        }
    }
}
