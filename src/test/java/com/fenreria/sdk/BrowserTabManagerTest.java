/*
 * Robolectric tests for BrowserTabManager's custom tabs handling. They cover which browser's tabs
 * service gets bound, when warm-up and URL pre-launch happen, rebinding after a disconnect, and
 * how launchUrl2 builds its VIEW intent or falls back to a toast. Fake browsers are registered in
 * the shadow package manager, and bindService is answered with a plain Binder, so connection
 * callbacks arrive only when the main looper is idled. The manager singleton is reset before each
 * test.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabManagerTest {
    /**
     * Action shared by the tabs service filter and the bind intent.
     */
    private static final String ACTION = "android.support.customtabs.action.CustomTabsService";
    private static final String URL = "https://ad.example/landing?id=7";

    private Application app;
    private ShadowApplication sApp;

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton so each test builds a fresh manager that binds anew.
        Field f = BrowserTabManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        sApp = shadowOf(app);
    }

    /**
     * Registers a package exposing a tabs service, optionally also as the default http handler,
     * and makes binding to that package's service hand back the returned Binder.
     */
    private Binder browser(String pkg, boolean isDefault) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName(pkg, pkg + ".TabsService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION));
        if (isDefault) {
            defaultBrowser(pkg);
        }
        Binder binder = new Binder();
        sApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(pkg), service, binder);
        return binder;
    }

    /**
     * Makes the package resolve http VIEW intents with the default category.
     */
    private void defaultBrowser(String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Reads a private field declared on the object's runtime class itself, not on a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Exactly one service start is recorded, and it is a tabs-service bind aimed at pkg.
     */
    private void assertBound(String pkg) {
        Intent bind = sApp.getNextStartedService();
        assertEquals(ACTION, bind.getAction());
        assertEquals(pkg, bind.getPackage());
        assertNull(sApp.getNextStartedService());
    }

    @Test
    public void initBindsDefaultBrowserWarmsUpAndOpenUrlPreLaunches() throws Exception {
        // Two tabs-capable browsers are registered, but only com.browser is the default http
        // handler, and it alone gets bound.
        browser("a.other.browser", false);
        browser("com.browser", true);
        BrowserTabManager.init(app);
        BrowserTabManager m = BrowserTabManager.getInstance(app);
        assertBound("com.browser");
        // The connection callback is posted to the main looper; once it has run, warm-up has been
        // requested.
        idle();
        assertTrue((Boolean) field(m, "warmedUp"));

        // Surrounding spaces are trimmed before the URL reaches mayLaunchUrl, and the existing
        // connection means no new bind.
        m.openUrl(app, "  " + URL + " ");
        assertEquals(Uri.parse(URL), field(field(m, "session"), "mayLaunchUrl"));
        assertNull(sApp.getNextStartedService());
    }

    @Test
    public void withoutBrowserNothingIsBoundAndOpenUrlBindsAgain() throws Exception {
        // With no browser installed, creating the manager binds nothing, and openUrl neither binds
        // nor creates a session.
        BrowserTabManager m = BrowserTabManager.getInstance(app);
        assertNull(sApp.getNextStartedService());
        m.openUrl(app, URL);
        assertNull(sApp.getNextStartedService());
        assertNull(field(m, "session"));

        browser("com.browser", false);
        // Once a browser exists, openUrl tries binding again; after the connection arrives, the
        // next call pre-launches the URL.
        m.openUrl(app, URL);
        assertBound("com.browser");
        idle();
        m.openUrl(app, URL);
        assertEquals(Uri.parse(URL), field(field(m, "session"), "mayLaunchUrl"));

        ((CustomTabsConnection) field(m, "serviceConnection")).onServiceDisconnected(null);
        // After the disconnect above, the following openUrl binds again.
        m.openUrl(app, URL);
        assertBound("com.browser");
    }

    @Test
    public void launchUrl2StartsViewWithSessionElseToasts() throws Exception {
        // com.plain.browser is the default http handler, yet the intent below targets com.browser,
        // whose tabs service is connected.
        defaultBrowser("com.plain.browser");
        Binder binder = browser("com.browser", false);
        BrowserTabManager m = BrowserTabManager.getInstance(app);
        idle();

        // The trailing space is trimmed. The VIEW intent carries NEW_TASK, which a start from an
        // Application context needs, plus the session binder under the support-library extra.
        m.launchUrl2(app, URL + " ");
        Intent view = sApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertSame(binder, view.getExtras().getBinder("android.support.customtabs.extra.SESSION"));
        assertEquals("com.browser", view.getPackage());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With activity checking on, starting an intent that no registered activity resolves
        // fails. com.browser has only a service, so nothing starts and the no-browser toast is
        // shown.
        sApp.checkActivities(true);
        m.launchUrl2(app, URL);
        assertNull(sApp.getNextStartedActivity());
        assertEquals("Sorry, we couldn't find any browser app", ShadowToast.getTextOfLatestToast());
    }
}
