package com.garlera.jonon.aghanii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.garlera.jonon.aghanii.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: plays Android's part for AudioCacheService under Robolectric. It creates the service
 * with the START intent, binds to it, turns commands into the intents the service reads, starts the
 * services the app asks for, delivers broadcasts, waits for background work and prints each
 * broadcast and, at the end, each URI's entry.
 *
 * <p>Run as {@code mvn -B test -Dtest=AudioCacheHost -Drun="DOWNLOAD http://127.0.0.1:8000/a.mp3"}.
 * Commands are separated by ";" and the host waits for background work after each one; commands
 * joined by "&amp;" are sent without waiting in between.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    private static final String PREFIX = "com.garlera.jonon.aghanii.";
    private static final long TIMEOUT_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Every line printed: broadcasts, listener calls and entries. */
    final List<String> lines = new ArrayList<>();
    final Set<String> uris = new LinkedHashSet<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private ServiceController<AudioCacheService> controller;
    private int broadcastsSeen;
    /** The service as a bound client sees it. */
    AudioCacheService service;

    public AudioCacheHost() {
        // AsyncTasks run on real threads, counted so the host knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        create();
    }

    @Test
    public void start() {
        run(System.getProperty("run", ""));
        for (final String line : lines) {
            System.out.println(line);
        }
    }

    private void create() {
        controller = Robolectric.buildService(AudioCacheService.class,
            new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        final ServiceBinder<AudioCacheService> binder =
            (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = binder.getService();
        service.setListener((uri, status) -> {
            printBroadcasts();
            lines.add("listener " + uri + " " + status);
        });
    }

    /** Runs a script of commands, then adds a line for each URI that the script named. */
    void run(final String script) {
        final String[] steps = script.split(";");
        for (int i = 0; i < steps.length; i++) {
            for (final String command : steps[i].split("&")) {
                send(command.trim());
            }
            // A download that the next command cancels is not waited for.
            final boolean nextCancels = i + 1 < steps.length && steps[i + 1].trim().startsWith("CANCEL");
            settle(!nextCancels);
        }
        for (final String uri : uris) {
            final CacheItem item = service.getItem(uri);
            lines.add("entry " + uri + " status=" + item.status + " path=" + item.path
                + " size=" + item.size + " cached=" + service.isCached(uri));
        }
    }

    void send(final String command) {
        final String[] words = command.split("\\s+");
        final String name = words[0];
        final String argument = words.length > 1 ? words[1] : "";
        if (name.isEmpty()) {
            return;
        }
        if (!argument.isEmpty() && !name.endsWith("_CACHE")) {
            uris.add(argument);
        }
        switch (name) {
            case "STATUS":
                service.setStatus(argument, Status.valueOf(words[2]));
                return;
            case "PATH":
                service.setPath(argument, words[2]);
                return;
            case "COMPLETE":
                service.setComplete(argument, Boolean.parseBoolean(words[2]));
                return;
            case "CANCEL":
                cancel(argument);
                return;
            case "RESTART":
                controller.destroy();
                create();
                return;
            default:
        }
        final Intent intent = new Intent(PREFIX + "AudioCache.action." + name);
        if (name.equals("SAVE_CACHE") || name.equals("LOAD_CACHE")) {
            intent.putExtra(PREFIX + "extra.FILENAME", argument);
        } else {
            intent.putExtra(PREFIX + "extra.FROM_URI", argument);
        }
        for (int i = 2; i < words.length; i++) {
            intent.putExtra(PREFIX + "extra." + words[i].toUpperCase(), true);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Stops the FileDownloader once it is fetching the URI, as stopService would, and waits for its
     * answer.
     */
    private void cancel(final String uri) {
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        do {
            deliver();
            pause();
        } while (!sent(PREFIX + "FileDownloader.broadcast.DOWNLOADING", uri) && running.containsKey(FileDownloader.class)
            && System.currentTimeMillis() < end);
        final ServiceController<? extends Service> downloader = running.remove(FileDownloader.class);
        if (downloader != null) {
            downloader.destroy();
        }
    }

    private boolean sent(final String action, final String uri) {
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < broadcasts.size(); i++) {
            final Intent intent = broadcasts.get(i);
            if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    /** Delivers broadcasts and started services until no background work is left. */
    void settle(final boolean waitForWork) {
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (deliver() && waitForWork && System.currentTimeMillis() < end) {
            pause();
        }
        printBroadcasts();
    }

    private void printBroadcasts() {
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            final Intent intent = broadcasts.get(broadcastsSeen);
            final StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
            if (intent.getExtras() != null) {
                for (final String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=')
                        .append(intent.getExtras().get(key));
                }
            }
            lines.add(line.toString());
        }
    }

    /**
     * Delivers what is due on the main thread and starts the services the app asked for. Returns
     * whether any work may still be going on.
     */
    private boolean deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            startService(intent);
            busy = true;
        }
        for (final Class<?> component : new ArrayList<>(running.keySet())) {
            final Service started = running.get(component).get();
            // Android stops a service that called stopSelf with the id of its latest start.
            if (shadowOf(started).isStoppedBySelf() && shadowOf(started).getStopSelfId() == lastStartId.get(component)) {
                running.remove(component).destroy();
            }
        }
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            busy |= thread.getName().startsWith("IntentService[");
        }
        return busy || tasks.get() > 0 || !running.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private void startService(final Intent intent) {
        final Class<? extends Service> component;
        try {
            component = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The intent crosses to the service as Android sends it: through a Parcel.
        final Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(component.getClassLoader());
        ServiceController<? extends Service> started = running.get(component);
        if (started == null) {
            started = Robolectric.buildService(component, delivered).create();
            running.put(component, started);
        }
        final int startId = lastStartId.getOrDefault(component, 0) + 1;
        lastStartId.put(component, startId);
        started.withIntent(delivered).startCommand(0, startId);
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
