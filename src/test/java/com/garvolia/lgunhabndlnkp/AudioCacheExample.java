package com.garvolia.lgunhabndlnkp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start, not a test (its name keeps it out of mvn test). Under Robolectric it plays Android's
 * part and no more: it creates AudioCacheService and binds it, hands it each intent of the
 * property "intents" as am startservice would, runs the services it starts and prints every
 * AudioCache broadcast. Run as
 * mvn -q test -Dtest=AudioCacheExample -Dintents="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.wav; SAVE_CACHE; STOP; LOAD_CACHE"
 * where each intent is an action's last word then NAME=value extras, and STOP restarts the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    /** Every AudioCache broadcast heard, in order. */
    final List<Intent> heard = new ArrayList<>();
    final Set<String> uris = new LinkedHashSet<>();
    ServiceController<AudioCacheService> controller;
    /** The bound client's view of the service. */
    AudioCacheStore store;
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private boolean verbose;
    private boolean listening;
    private int startId;

    @Test
    public void run() {
        verbose = true;
        start();
        for (String spec : System.getProperty("intents", "START").split(";")) {
            if (spec.trim().length() > 0) {
                System.out.println("> " + spec.trim());
                send(spec);
            }
        }
        for (String uri : uris) {
            final String path = store.getFilePath(uri);
            System.out.println(uri + ": status=" + store.getStatus(uri) + " cached=" + store.isCached(uri)
                    + " path=" + path + " bytes on disk=" + new File(path).length());
        }
    }

    /** Creates the service and binds it, as Android does for a bound client. */
    @SuppressWarnings("unchecked")
    void start() {
        final Context app = RuntimeEnvironment.getApplication();
        if (!listening) {
            final IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                    "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
                filter.addAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                    if (verbose) System.out.println("  " + describe(intent));
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
            listening = true;
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        store = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Hands the service one intent, "ACTION NAME=value ..." or STOP, then waits for what follows. */
    void send(String spec) {
        deliver(spec);
        settle();
    }

    /** Hands the service one intent and runs nothing that it starts. */
    void deliver(String spec) {
        final String[] words = spec.trim().split("\\s+");
        if (words[0].equals("STOP")) {
            controller.destroy();
            settle();
            start();
            return;
        }
        final Intent intent = new Intent("com.garvolia.lgunhabndlnkp.AudioCache.action." + words[0]);
        for (int i = 1; i < words.length; i++) {
            final String[] pair = words[i].split("=", 2);
            final String name = "com.garvolia.lgunhabndlnkp.extra." + pair[0];
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(pair[1]));
            } else {
                intent.putExtra(name, pair[1]);
            }
            if (pair[0].equals("FROM_URI")) uris.add(pair[1]);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs every service that was started and idles the main looper until nothing has happened
     * for a moment, for at most 30 seconds. A service that stops itself is destroyed.
     */
    void settle() {
        final long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = heard.size();
        while (System.currentTimeMillis() < deadline) {
            for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); next != null;
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                running.add(Robolectric.buildService(serviceClass(next), next).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            running.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            if (!running.isEmpty() || heard.size() != seen) {
                quietSince = System.currentTimeMillis();
                seen = heard.size();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String describe(Intent intent) {
        final String action = intent.getAction();
        final StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
        final Bundle extras = intent.getExtras();
        for (String key : extras != null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        return line.toString();
    }
}
