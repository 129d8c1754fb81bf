// Stands in for Android's service management (the system's activity manager and its text-to-speech
// service), which Robolectric doesn't run: there, a started or bound service is only recorded. As the
// system would, this creates the app's services, hands their binders to the app's ServiceConnections,
// delivers the intents the app starts them with to onStartCommand, and lets a text-to-speech engine
// finish initialising. Compiled with the tests (it needs Robolectric), used by the start command and
// the tests.
package ch.sytavia.intros_oev_radar.app.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;

import ch.sytavia.intros_oev_radar.detector.android.util.IntrosService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashMap;
import java.util.Map;

public final class AndroidServices {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static TextToSpeech initialisedTextToSpeech;
    private static int startId;

    private AndroidServices() {
    }

    /**
     * The app has started: its service is created now, since Robolectric hands a ServiceConnection
     * only a binder that is known before the app binds.
     */
    public static void start() {
        services.clear();
        initialisedTextToSpeech = null;
        startId = 0;
        service(IntrosService.class);
    }

    /**
     * The running service of that class, created (and its binder registered) if it isn't yet.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            Application application = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(application, serviceClass);
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass.getName(), controller);
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, serviceClass), controller.get().onBind(intent));
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Runs what the system would run next, until nothing is left: the main looper's due work, each
     * intent a service was started with (to its onStartCommand) and a new text-to-speech engine's
     * initialisation.
     */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application application = RuntimeEnvironment.getApplication();
        boolean delivered = true;
        while (delivered) {
            ShadowLooper.idleMainLooper();
            delivered = false;

            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                intent = parcelled(intent);
                try {
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service(serviceClass);
                    // Flags are always 0 here, while Android can redeliver an intent with
                    // START_FLAG_REDELIVERY or START_FLAG_RETRY.
                    services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no such service: " + intent.getComponent(), e);
                }
                delivered = true;
            }

            TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Only the newest engine gets onInit, and always with SUCCESS; on a device every
            // engine is initialised, and its init can report ERROR.
            if (textToSpeech != null && textToSpeech != initialisedTextToSpeech) {
                initialisedTextToSpeech = textToSpeech;
                shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                delivered = true;
            }
        }
    }

    /**
     * What the service receives: as across the system, a copy of the intent with its extras.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
