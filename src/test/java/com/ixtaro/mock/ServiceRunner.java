/*
 * Test helper: starts MockLocationService from the intent the app sent, the way Android would,
 * and waits for the engine's threads while the paused main looper runs what they post.
 */
package com.ixtaro.mock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class ServiceRunner {
    /** Delivers every start intent the app has sent; the first one creates the service. */
    public static ServiceController<MockLocationService> deliver(ServiceController<MockLocationService> service) {
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(MockLocationService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(MockLocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, startId++);
        }
        return service;
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
