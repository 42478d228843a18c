package com.Evsalix.LiveBible.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.BillingStore;
import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests: the
 * stand-in servers, mounted storage, the manifest's permissions granted, the billing stand-in
 * bound for the billing intent, and started services delivered to their classes.
 */
public final class Host {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws Exception {
        this(new BillingStore());
    }

    public Host(BillingStore store) throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        ShadowApplication shadow = shadowOf(app);
        if (info.requestedPermissions != null) {
            shadow.grantPermissions(info.requestedPermissions);
        }
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadow.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    public Application app() {
        return app;
    }

    /**
     * Runs the main looper, then builds and starts every service the app asked for (Robolectric only
     * records startService), until no request is left.
     */
    @SuppressWarnings("unchecked")
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue; // another app's service (Google Play services): not on this host
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The instance of a service the host started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Binds later bindService calls for this service to the instance the host runs. */
    public void bindable(Class<? extends Service> cls) {
        Service service = service(cls);
        IBinder binder = service.onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
    }
}
