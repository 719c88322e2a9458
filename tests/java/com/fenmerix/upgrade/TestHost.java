/*
 * Gives both modules' tests four helpers: showing a dialog in a Robolectric activity, running the
 * main looper until a condition holds, building real APKs with aapt, and serving bytes from a
 * loopback HTTP server that can hold back half the body. show and await both idle the main looper,
 * because the dialog and the download callbacks post their work there. Every show first clears
 * FileProvider's cached roots.
 */
package com.fenmerix.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers of both modules: a host activity showing the dialog as an app does, a loopback
 * HTTP server, and APKs made by aapt.
 */
final class TestHost {

    private TestHost() {
    }

    /**
     * FileProvider keeps each authority's roots for the process, and each test has new folders.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads FileProvider's private static sCache by reflection; if the support library has no
        // field by that name, getDeclaredField throws NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static FragmentActivity show(DialogFragment dialog) throws ReflectiveOperationException {
        // Clearing first makes the dialog's provider build its roots from this test's folders.
        forgetFileProviderRoots();
        // setup() takes the activity through create, start and resume to visible, so it can host a
        // fragment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog.show(activity.getSupportFragmentManager(), "upgrade");
        // DialogFragment.show commits its transaction through the looper, so without this idle
        // getView() would still be null when show returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 000 ms, counted from the first call.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Running the queued main-looper work first is what delivers callbacks posted from the
            // download thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so a condition that holds at the last
            // moment still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets the background download and the server thread make progress
            // between idles.
            Thread.sleep(10);
        }
    }

    /**
     * Writes an APK of that package and versionCode to file.
     */
    static File apk(File file, String packageName, int versionCode) throws Exception {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        // The manifest carries only the package and versionCode, so those two values are all that
        // tell the test APKs apart.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        // The output folder, such as a fresh download folder, may not exist yet.
        file.getParentFile().mkdirs();
        // aapt must be on the PATH and framework-res.apk must exist at this fixed path; -f
        // overwrites an APK already there.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath())
                .inheritIO().start();
        // An aapt failure stops the test here rather than surfacing later as a missing or broken
        // file.
        assertEquals(0, aapt.waitFor());
        return file;
    }

    /**
     * Serves body on 127.0.0.1 at any path but /error, which answers 500. A gated server sends
     * half the body and the rest once open() is called.
     */
    static final class Server implements AutoCloseable {
        private final HttpServer mServer;
        private final CountDownLatch mGate = new CountDownLatch(1);

        Server(byte[] body, boolean gated) throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 asks
            // for the default.
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The context "/" matches every request path.
            mServer.createContext("/", exchange -> {
                if (exchange.getRequestURI().getPath().equals("/error")) {
                    // A length of -1 sends the 500 with no body.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                // The full length is declared even when the server is gated, so the client knows
                // the total and can show a percent while half the body is held back.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For a 10-byte gated body, 5 bytes go out, the handler waits for open(), then
                    // the last 5 follow; ungated, all 10 go in the first write.
                    int half = gated ? body.length / 2 : body.length;
                    out.write(body, 0, half);
                    out.flush();
                    // After 20 s the handler sends the rest even if open() was never called.
                    mGate.await(20, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            });
            mServer.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        }

        void open() {
            // Releases every handler waiting at the gate; later calls have no further effect.
            mGate.countDown();
        }

        @Override
        public void close() {
            // Opening the gate first lets a held-back handler finish before stop(0) closes the
            // server without waiting.
            open();
            mServer.stop(0);
        }
    }
}
