// Stand-in for androidx.browser (not served by the registries): only the members the SDK calls.
package androidx.browser.customtabs;

import android.os.Bundle;

public abstract class CustomTabsCallback {
    public abstract void onNavigationEvent(int navigationEvent, Bundle extras);
}
