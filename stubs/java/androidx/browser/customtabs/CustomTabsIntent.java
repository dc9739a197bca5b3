// Stand-in for androidx.browser (not served by the registries): only the members the SDK calls.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CustomTabsIntent {
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static class Builder {
        private final CustomTabsSession session;

        public Builder(CustomTabsSession session) {
            this.session = session;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // the session's binder marks the view as a custom tab of that session
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, session != null ? session.binder : null);
            intent.putExtras(extras);
            if (session != null) {
                intent.setPackage(session.componentName.getPackageName());
            }
            return new CustomTabsIntent(intent);
        }
    }
}
