// Stand-in for androidx.browser (not served by the registries): only the members the SDK calls.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public class CustomTabsSession {
    final IBinder binder;
    final ComponentName componentName;

    // what the last mayLaunchUrl received
    private Uri mayLaunchUrl;
    private Bundle mayLaunchExtras;
    private List<Bundle> otherLikelyBundles;

    CustomTabsSession(IBinder binder, ComponentName componentName) {
        this.binder = binder;
        this.componentName = componentName;
    }

    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        this.mayLaunchUrl = url;
        this.mayLaunchExtras = extras;
        this.otherLikelyBundles = otherLikelyBundles;
        return binder != null;
    }
}
