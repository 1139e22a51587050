package com.torlatra.nuvuefree;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import android.app.Application;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import localservers.StandIns;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the server stand-ins per test class, a fresh app per test, running the
 * scanner, and waiting for the app's worker threads.
 */
public class TestSupport {
    /** The ANDROID_ID freshApp gives the device (Robolectric sets none, and the app's identity needs one). */
    public static final String DEVICE_ID = "3f2a9c1e7b5d4086";

    /**
     * Static: one set of servers serves the whole test class, so changes to its data last until
     * the class ends.
     */
    protected static StandIns servers;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected DatabaseHelper db;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new StandIns();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        db = freshApp();
    }

    /** An empty database, and the app's singletons dropped so that they take this test's context and device id. */
    public static DatabaseHelper freshApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each class must declare a static field named instance; clearing it makes the next
        // getInstance build anew with this test's context.
        for (Class<?> c : new Class<?>[] { DatabaseHelper.class, DisplayHelper.class, PlexConnector.class, ServerApi.class, Flags.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Removed before getInstance below opens the database again, so it is created empty.
        app.deleteDatabase("nuvue.db");
        // Set before the singletons come back, since the app reads the device id when building its
        // identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return DatabaseHelper.getInstance(app);
    }

    /** Runs the scanner service with the intent, the way the system runs a started IntentService. */
    public static void scan(Intent intent) {
        // Only create() is run, then onHandleIntent on the calling thread, so the scan is finished
        // when this returns.
        Robolectric.buildService(MediaServerScanner.class, intent).create().get().onHandleIntent(intent);
    }

    public static void scan() {
        scan(new Intent(RuntimeEnvironment.getApplication(), MediaServerScanner.class));
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it), or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check after the final sleep, so a condition met in that sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
