package com.renvera.visorbox.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.firestore.FirebaseFirestore;
import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.app.android.util.AudioPlaybackService;
import com.renvera.visorbox.app.android.util.HeadsetHelper;
import com.renvera.visorbox.app.android.util.SettingsManager;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.util.TTSWrapper;
import com.renvera.visorbox.detector.android.util.VBDetector;
import com.renvera.visorbox.detector.android.util.VBDetectorSettings;
import com.renvera.visorbox.stub.VisorBoxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a new Application from Robolectric; the app's process-wide singletons are
 * cleared so that it starts as a new process would. The phone has BLE, Bluetooth on, GPS on and
 * every permission, and Firestore holds the example data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected VisorBoxStandIn devices;
    protected AudioPlaybackService audioService;
    private final String firestoreData = System.getProperty(FirebaseFirestore.DATA_FILE_PROPERTY);

    @Before
    public void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DataCache.class, VBDetector.class, TTSWrapper.class, VBDetectorSettings.class,
                SettingsManager.class, HeadsetHelper.class, FirebaseFirestore.class, LocalBroadcastManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = ApplicationProvider.getApplicationContext();
        Phone.setUp(app, true, true, true, true);
        // Android binds the app to its audio service and hands it the started intents: here the test does
        audioService = Robolectric.buildService(AudioPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlaybackService.class), audioService.onBind(null));
        routeTransportControlsToSession(audioService);
    }

    @After
    public void endProcess() {
        if (devices != null) {
            devices.stop();
        }
        VBDetector.getInstance().stop();
        ApplicationInstance.getInstance().stopActivityTransitionTimer();
        if (firestoreData != null) {
            System.setProperty(FirebaseFirestore.DATA_FILE_PROPERTY, firestoreData);
        }
    }

    /**
     * Android's media session service passes a controller's transport controls to the session's
     * callback; Robolectric has no such service, so the test host does it, posted as Android does.
     */
    private static void routeTransportControlsToSession(AudioPlaybackService service) throws Exception {
        MediaSession session = (MediaSession) field(service, "mediaSession");
        MediaSession.Callback callback = (MediaSession.Callback) field(field(session, "mCallback"), "mCallback");
        Handler handler = new Handler(Looper.getMainLooper());
        Object controller = Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "play": handler.post(callback::onPlay); break;
                        case "pause": handler.post(callback::onPause); break;
                        case "stop": handler.post(callback::onStop); break;
                        case "next": handler.post(callback::onSkipToNext); break;
                        case "previous": handler.post(callback::onSkipToPrevious); break;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                    return null;
                });
        Field binder = MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(field(service, "mediaController"), controller);
    }

    protected static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Hands the intents that the app started to the audio service, as Android does. */
    protected void deliverStartedServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            audioService.onStartCommand(intent, 0, 1);
        }
        Phone.run(100);
    }

    /** Firestore holds this data instead of the example's; call before anything reads it. */
    protected void firestoreHolds(String json) throws Exception {
        File file = File.createTempFile("firestore", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseFirestore.DATA_FILE_PROPERTY, file.getPath());
    }

    /** The VisorBox stand-in with these boxes, advertising. */
    protected VisorBoxStandIn boxes(String json) throws Exception {
        devices = new VisorBoxStandIn(app, json);
        devices.start();
        return devices;
    }

    /** The example device file's boxes, advertising. */
    protected VisorBoxStandIn exampleBoxes() throws Exception {
        devices = VisorBoxStandIn.fromFile(app, "stubs/visorboxes.json");
        devices.start();
        return devices;
    }

    /** The text a view under root shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Records the short names of the local broadcasts with these actions, as they arrive. */
    protected List<String> localBroadcasts(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        return received;
    }

    /** The app as the user starts it: its main screen, which starts the scan. */
    protected ActivityController<MainActivity> startApp() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Phone.run(500);
        return controller;
    }

    /** The activity the app asked to start last, started from its intent. */
    protected <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return launch(activityClass, intent);
    }
}
