package com.drarorio.android.lbd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the app as its host does: the backend stand-in on this machine, the setting
 * "backend_url" pointing at it, then MainActivity under Robolectric. The start command and the
 * tests share it.
 */
final class AppHost {

    private static BackendServer backend;

    private AppHost() {
    }

    static BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        return backend;
    }

    static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Launches MainActivity against the backend stand-in and waits until a screen shows. */
    static ActivityController<MainActivity> launch(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("backend_url", 0).edit()
                .putString("backend_url", backend().getUrl()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pumpUntil(() -> currentFragment(controller.get()) != null);
        return controller;
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The requests so far that carry the app's interface parameters more than once. */
    static List<String> requestsWithRepeatedParameters() {
        List<String> repeated = new ArrayList<>();
        for (String request : backend().getRequests()) {
            if (request.indexOf("&cbw=") != request.lastIndexOf("&cbw=")) {
                repeated.add(request);
            }
        }
        return repeated;
    }

    /** Runs the main looper, where the HTTP client posts its answers, until the condition holds (10 s unless told). */
    static boolean pumpUntil(BooleanSupplier condition) {
        return pumpUntil(condition, 10000);
    }

    static boolean pumpUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
