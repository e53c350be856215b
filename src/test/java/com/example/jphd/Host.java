package com.example.jphd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jphd.activity.HomeActivity;
import com.example.jphd.activity.LoginActivity;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the Android host does for the tests: runs the main looper while background work finishes,
 * creates surfaces, and logs in through LoginActivity on the sample service.
 */
public final class Host {
    /**
     * SAMPLE reads this property once, when the class loads, so it keeps the original folder after
     * dataWith changes the property.
     */
    public static final String DATA = stubs.ShadowVideoClient.DATA_PROPERTY;
    /** The sample service's folder, as the build sets it. */
    public static final String SAMPLE = System.getProperty(DATA);

    private Host() {
    }

    /** Runs the main looper (and its clock) until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // A wall-clock limit, since the looper's clock is paused and moves only through idleFor.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs the tasks due in the next 20 ms of looper time. The real sleep gives background
            // threads time to post.
            idleFor(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that the given one started, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        // A one-slot array, because the lambda can only write through a final reference.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so the first non-null intent is kept.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Calls surfaceCreated on each registered callback directly, since the fake holder has
            // no real surface.
            callback.surfaceCreated(holder);
        }
    }

    /** Clears the process-wide state that a login fills. */
    public static void reset() {
        // These statics outlive an activity. Without clearing, an earlier login's channels or
        // categories would show.
        ChannelData.mapCategory.clear();
        ChannelData.listChannel.clear();
        ChannelData.mapEpg.clear();
        ChannelData.loginMessage = null;
        CoreData.lineIndex = 0;
        CoreData.serverDecodeIndex = -1;
        com.prinolix.coredata.CoreData.ROOT_CONTENT = null;
        com.prinolix.coredata.CoreData.mapCateType.clear();
        com.prinolix.coredata.CoreData.mapCatePage.clear();
    }

    /** Logs the sample account in through LoginActivity and returns the started HomeActivity. */
    public static HomeActivity logIn() {
        reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("1234");
        // nextStarted waits because the login may start Home only after later work.
        login.findViewById(R.id.btn_login).performClick();
        Intent home = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Built from the started intent so its extras reach HomeActivity.onCreate.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** Clicks a Home menu entry and builds the screen it opens. */
    public static <T extends Activity> T open(HomeActivity home, int entry, Class<T> screen) {
        home.findViewById(entry).performClick();
        // No waiting here: Home's buttons call startActivity directly in their listeners.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A copy of the sample service with some files replaced (path, content, ...), made current. */
    public static File dataWith(String... files) throws IOException {
        Path from = Paths.get(SAMPLE);
        Path to = Files.createTempDirectory("jphd");
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                // Files.walk lists a folder before its contents, so each folder exists before its
                // files are copied.
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target);
            }
        }
        // The arguments come in pairs of path and content. An odd last argument is ignored.
        for (int i = 0; i + 1 < files.length; i += 2) {
            Path target = to.resolve(files[i]);
            Files.createDirectories(target.getParent());
            Files.write(target, files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Makes the copy current for later reads. SAMPLE keeps the original, which tearDown
        // restores.
        System.setProperty(DATA, to.toString());
        return to.toFile();
    }

    /** A private field's value, for what a screen keeps and does not show. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the owner's own class, not on a
            // superclass.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Unchecked: a wrong T fails with ClassCastException where the caller uses the value.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The bytes that a URL of the loopback stream answers. */
    public static byte[] fetch(String url) throws IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream and never 0 for a 4096-byte buffer.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static byte[] sampleFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(SAMPLE, path));
    }

    /** A list's row, once the list has laid it out. */
    public static View row(RecyclerView list, int position) {
        // Rows exist only after layout on the main looper, which waitUntil runs.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The newest request to the service (a query or a URL) that contains the given part. */
    public static Uri request(String part) {
        synchronized (stubs.ShadowVideoClient.requests) {
            // Walks from the end, so the newest matching request wins.
            for (int i = stubs.ShadowVideoClient.requests.size() - 1; i >= 0; i--) {
                String request = stubs.ShadowVideoClient.requests.get(i);
                if (request.contains(part))
                    return Uri.parse(request);
            }
        }
        throw new AssertionError("no request with " + part);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
