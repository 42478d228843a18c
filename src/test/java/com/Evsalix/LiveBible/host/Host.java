package com.Evsalix.LiveBible.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private int startId;
    private final android.graphics.Canvas frame =
            new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    private final java.util.ArrayDeque<Object[]> backStack = new java.util.ArrayDeque<>();
    private boolean focused;
    private android.speech.tts.TextToSpeech speechEngine;
    private int dialogsSeen;
    private final List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
    private final java.util.Set<org.robolectric.shadows.util.DataSource> unplayable = new java.util.HashSet<>();

    public Host() throws Exception {
        this(new BillingStore());
    }

    public Host(BillingStore store) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh process: the local broadcasts must not go through a manager bound
        // to an earlier test's application.
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        ShadowApplication shadow = shadowOf(app);
        if (info.requestedPermissions != null) {
            shadow.grantPermissions(info.requestedPermissions);
        }
        // Media plays as on a device: a file lasts 3 s, and a live stream (an address without a file
        // name extension) plays on for an hour. An address of the stand-in server that does not
        // answer 200 does not prepare: its player reports an error (settle).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String address = address(source);
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo media = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(
                    address.matches("https?://.*/[^/.]+") ? 3600000 : 3000, 50);
            if (address.startsWith(StubServer.BASE) && status(address) != 200) {
                media.setPreparationDelay(-1);
                unplayable.add(source);
            }
            return media;
        });
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, playerShadow) -> players.add(playerShadow));
        // The speech engine has a voice for each of the app's languages.
        for (String code : app.getResources().getStringArray(com.Evsalix.LiveBible.R.array.array_language_code)) {
            org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale(code));
        }
        // The microphone delivers silence in real time, at the rate it was opened with.
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
                try {
                    Thread.sleep(size * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
                return size;
            }
        });
        // Binding one of the app's services creates it (BIND_AUTO_CREATE) when it is first used.
        PackageInfo services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (android.content.pm.ServiceInfo service : services.services) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(app, service.name),
                    new ComponentName(app, service.name), new ServiceBinder(service.name));
        }
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadow.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    public Application app() {
        return app;
    }

    /** The app as installed and used before: licence accepted, current version, tutorial seen. */
    public Host installed() {
        app.getSharedPreferences("LookupPrefs", android.content.Context.MODE_PRIVATE).edit()
                .putInt("licver", com.Evsalix.LiveBible.Constants.SOFTWARE_VERSION).putInt("config", 1)
                .putBoolean("seen_tutorial", true).commit();
        return this;
    }

    /**
     * Installs a module from the stand-in server where the library puts it, makes it the version
     * read, at its first chapter, and returns its file.
     */
    public java.io.File installModule(int language, int version, String zipName) throws java.io.IOException {
        String module = new com.Evsalix.LiveBible.LookupProperty(app, language, version, 0, 0, 0).getDbFilename();
        java.io.File zip = new java.io.File(module.replace(".lbb", ".zip"));
        zip.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(zip)) {
            com.Evsalix.LiveBible.util.IOUtilities.downloadFile(StubServer.BASE + "/modules/" + zipName, 0, 0, out, null);
        }
        if (!com.Evsalix.LiveBible.util.IOUtilities.extractFileAs(zip.getPath(), module,
                app.getString(com.Evsalix.LiveBible.R.string.kword))) {
            throw new java.io.IOException("module not extracted: " + zipName);
        }
        app.getSharedPreferences("LookupPrefs", android.content.Context.MODE_PRIVATE).edit()
                .putInt("language", language).putInt("version", version).putInt("book", 0).putInt("chapter", 0).commit();
        return new java.io.File(module);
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
            create(name, intent);
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A player whose source can't be had reports an error where it would have prepared.
        for (java.util.Iterator<org.robolectric.shadows.ShadowMediaPlayer> it = players.iterator(); it.hasNext();) {
            org.robolectric.shadows.ShadowMediaPlayer player = it.next();
            if (player.getState() == org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING
                    && unplayable.contains(player.getDataSource())) {
                it.remove();
                player.postEvent((mp, shadow) -> shadow.invokeErrorListener(
                        android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO));
            }
        }
        // A new speech engine reports that it is ready, as the device's engine does.
        android.speech.tts.TextToSpeech engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != speechEngine && shadowOf(engine).getOnInitListener() != null) {
            speechEngine = engine;
            shadowOf(engine).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        }
    }

    /** Creates, starts and resumes an activity for this intent, and lets it run as the front one. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        close();
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
        controller = next;
        T started = next.get();
        activity = started;
        focused = false;
        dialogsSeen = ShadowDialog.getShownDialogs().size();
        run();
        return started;
    }

    /**
     * Lets the front activity run a while, as on a device: the looper, started services and
     * background work; the window focus goes to the activity whenever no dialog is above it, and
     * away from it when a dialog shows (even one that has closed again since).
     */
    public void run() {
        for (int quiet = 0; quiet < 40; quiet++) {
            settle();
            if (activity == null) {
                continue;
            }
            if (followActivities()) {
                quiet = 0;
            }
            int shown = ShadowDialog.getShownDialogs().size();
            boolean covered = windows().size() > 1;
            if ((shown > dialogsSeen || covered) && focused) {
                focused = false;
                activity.onWindowFocusChanged(false);
            }
            dialogsSeen = shown;
            if (!covered && !focused && !activity.isFinishing()) {
                focused = true;
                activity.onWindowFocusChanged(true);
                quiet = 0;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
            // The screen's clock goes on and frames are drawn, so animations finish (the
            // drawer settles while it is drawn).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            for (View window : windows()) {
                window.draw(frame);
            }
        }
        settle();
    }

    /**
     * Brings up an activity the front one started (it goes to the back stack), or, when the front
     * one has finished, returns to the one below with its result. Returns whether the front changed.
     */
    @SuppressWarnings("unchecked")
    private boolean followActivities() {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null) {
            if (next.intent.getComponent() == null
                    || !next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("(the app asked another app for " + next.intent + ")");
                return false;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                controller.pause().stop();
                backStack.push(new Object[] {controller, next});
                controller = Robolectric.buildActivity(cls, next.intent).setup();
                activity = controller.get();
                focused = false;
                return true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (activity.isFinishing() && !backStack.isEmpty()) {
            int resultCode = shadowOf(activity).getResultCode();
            Intent resultData = shadowOf(activity).getResultIntent();
            controller.pause().stop().destroy();
            Object[] below = backStack.pop();
            controller = (ActivityController<? extends Activity>) below[0];
            org.robolectric.shadows.ShadowActivity.IntentForResult request =
                    (org.robolectric.shadows.ShadowActivity.IntentForResult) below[1];
            activity = controller.get();
            if (request.requestCode >= 0) {
                shadowOf(activity).receiveResult(request.intent, resultCode, resultData);
            }
            controller.restart().start().resume();
            focused = false;
            return true;
        }
        return false;
    }

    public Activity front() {
        return activity;
    }

    /** Finishes and destroys the front activity, which takes its window away. */
    public void close() {
        // a destroyed activity's windows go with it, as the window manager removes leaked ones
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (controller != null && !activity.isDestroyed()) {
            activity.finish();
            controller.pause().stop().destroy();
        }
        while (!backStack.isEmpty()) {
            ((ActivityController<?>) backStack.pop()[0]).destroy();
        }
        controller = null;
        activity = null;
    }

    /** The front activity's window first, then the windows above it (dialogs, popups). */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        roots.add(decor);
        ShadowWindowManagerImpl manager = Shadow.extract(activity.getWindowManager());
        List<View> below = new ArrayList<>();
        for (Object[] entry : backStack) {
            below.add(((ActivityController<?>) entry[0]).get().getWindow().getDecorView());
        }
        for (View view : manager.getViews()) {
            if (view != decor && !below.contains(view)) {
                roots.add(view);
            }
        }
        return roots;
    }

    private static String address(org.robolectric.shadows.util.DataSource source) {
        try {
            java.lang.reflect.Field address = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
            address.setAccessible(true);
            return String.valueOf(address.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** The status the server answers for this address (only its headers are read). */
    private static int status(String address) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** Chooses an item of the front activity's action mode, as its overflow menu does. */
    public void actionItem(int id) throws ReflectiveOperationException {
        Object delegate = ((android.support.v7.app.AppCompatActivity) activity).getDelegate();
        java.lang.reflect.Field mode = delegate.getClass().getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((android.support.v7.view.ActionMode) mode.get(delegate)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    /** Taps the row of the front settings screen's entry with this key. */
    public void preference(String key) {
        android.preference.PreferenceFragment settings =
                (android.preference.PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        android.widget.ListView list = (android.widget.ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        run();
    }

    /** The first view of this type in the tree, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The instance of a service the host started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private Service create(String name, Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller.get();
    }

    /** The binder a client gets: the service is created and asked for its binder on first use. */
    private final class ServiceBinder extends android.os.Binder {
        private final String name;
        private IBinder binder;

        ServiceBinder(String name) {
            this.name = name;
        }

        private IBinder binder() {
            if (binder == null) {
                Intent intent = new Intent().setClassName(app, name);
                binder = create(name, intent).onBind(intent);
            }
            return binder;
        }

        @Override
        public android.os.IInterface queryLocalInterface(String descriptor) {
            return binder() == null ? null : binder().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            return binder().transact(code, data, reply, flags);
        }
    }
}
