package com.vellano.g.ade.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which neither plays audio nor runs started services: the media
 * player plays any source for a second, a bind reaches a real created service, and
 * {@link #deliverStartedServices()} hands each started intent to its service as the system would.
 */
final class TestHost {
    /** The three playlist screens, each a launcher entry. */
    static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio480385.class, Audio489992.class, Audio489994.class);
    static AudioService audioService;
    static AudioCacheService cacheService;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private TestHost() {
    }

    static void start() {
        forgetReceivers();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        services.clear();
        final Application app = RuntimeEnvironment.getApplication();
        audioService = service(AudioService.class);
        cacheService = service(AudioCacheService.class);
        final ComponentName audio = new ComponentName(app, AudioService.class);
        for (final String action : new String[]{"com.vellano.g.ade.offline.audio.action.START", audioService.getPlayAction()}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audio, audioService.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** The one created instance of a service class, as the system keeps it. */
    static <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * LocalBroadcastManager keeps one instance per JVM, so the receivers of services and screens left
     * by earlier tests would still hear this test's broadcasts; the next getInstance makes a new one.
     */
    static void forgetReceivers() {
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric also records every bindService as a started intent, though a bind starts nothing.
     * Drops those of AudioCacheService (the screens bind it without an action, which its
     * onStartCommand does not take) and keeps the other started intents in order.
     */
    static void dropCacheBinds() {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Intent> kept = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isBind(intent)) {
                kept.add(intent);
            }
        }
        for (final Intent start : kept) {
            app.startService(start);
        }
    }

    /** The screens' bind of the cache: an intent with no action, which its onStartCommand does not take. */
    private static boolean isBind(final Intent intent) {
        return (intent.getAction() == null) && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Runs every intent started so far (and those they start) in its service, then idles the main looper. */
    static void deliverStartedServices() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = service(type);
            if (service instanceof IntentService) {
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens a screen as the launcher does (with the intent, if any) and lets its posted work run. */
    static <T extends Activity> ActivityController<T> open(final Class<T> screen, final Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Long-presses a row of the screen's list and clicks the first entry of its context menu that
     * matches; false, with the menu dismissed, when none does. The click's posted work is left to
     * the caller.
     */
    static boolean chooseFromRowMenu(final Activity screen, final int row, final Predicate<MenuItem> entry) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays out rows that no frame has drawn yet (a playlist the screen adopted since).
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.test((MenuItem) entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }
}
