// Stand-in for androidx.browser (not served by the registries): only the members the SDK calls.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public class CustomTabsSession {
    final IBinder binder;
    // the browser whose service this session belongs to
    final ComponentName componentName;

    // the url the last mayLaunchUrl received
    private Uri mayLaunchUrl;

    CustomTabsSession(IBinder binder, ComponentName componentName) {
        this.binder = binder;
        this.componentName = componentName;
    }

    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        this.mayLaunchUrl = url;
        return binder != null;
    }
}
