/*
 * Exercises APIManager's network calls end to end under Robolectric, against one DeepArtServer
 * started for the whole class on a free local port whose URL is published as the deepart.endpoint
 * system property. Results are observed three ways: EventBus events collected into a queue, log
 * lines under the APIManager tag, and the bytes the server wrote to its output folder. The calls
 * complete on other threads, so the helpers poll while idling the main looper, which also lets
 * posted dialogs appear. All tests share the one server and its catalogue file.
 */
package com.talnetor.pixel.deepstyle.service;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.talnetor.pixel.deepstyle.DeepArtApplication;
import com.talnetor.pixel.deepstyle.R;
import com.talnetor.pixel.deepstyle.model.DeepArtStyle;
import com.talnetor.pixel.deepstyle.model.ImageUploadedEvent;
import com.talnetor.pixel.deepstyle.model.StylesEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import stubs.DeepArtServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the service layer, through the application that the host starts, against the
 * DeepArt stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class APIManagerTest {

    private static DeepArtServer server;
    private static Path styles;
    private static Path output;

    /**
     * A concurrent queue because EventBus by default calls subscribers on the posting thread while
     * the test thread reads. JUnit builds a new test object per test, so each test starts with an
     * empty queue.
     */
    private final Queue<Object> events = new ConcurrentLinkedQueue<>();

    @BeforeClass
    public static void startServer() throws IOException {
        Path dir = Files.createTempDirectory("deepart");
        styles = dir.resolve("styles");
        output = dir.resolve("output");
        // The middle line lacks the id, image and name fields, so the styles test expects only the
        // other two lines to survive parsing, in file order.
        Files.writeString(styles, "1 a.jpg Mosaic\nbroken\n2 b.jpg Sketch\n");
        // Port 0 lets the OS pick a free port, and getPort reads the one actually bound.
        server = new DeepArtServer(0, styles, output);
        System.setProperty("deepart.endpoint", "http://localhost:" + server.getPort() + "/");
    }

    @Before
    public void register() {
        // Registering per test and unregistering afterwards keeps earlier test objects from
        // collecting later tests' events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(StylesEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ImageUploadedEvent event) {
        events.add(event);
    }

    @Test
    public void hostStartsTheApplication() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof DeepArtApplication);
        // Robolectric creates the manifest's application class and calls its onCreate before the
        // test, so the static instance and API client are already set.
        assertSame(application, DeepArtApplication.getInstance());
        assertNotNull(DeepArtApplication.getInstance().getDeepArtAPI());
    }

    @Test
    public void getStylesKeepsTheWellFormedStyles() throws Exception {
        APIManager.getStyles();
        assertTrue(next() instanceof StylesEvent);
        List<DeepArtStyle> styles = DeepArtApplication.getInstance().getStyles();
        // Each style is flattened back into its catalogue line, so the expected list is the file
        // with the broken line dropped.
        assertEquals(Arrays.asList("1 a.jpg Mosaic", "2 b.jpg Sketch"), styles.stream()
                .map(style -> style.getId() + " " + style.getImage() + " " + style.getName())
                .collect(Collectors.toList()));
    }

    @Test
    public void getApiVersionAlertsOnlyWhenTheVersionsDiffer() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String version = activity.getString(R.string.API_VERSION);
        // The server first answers the app's own version, which must produce no dialog.
        server.apiVersion = version;
        APIManager.getApiVersion(activity);
        // The log line proves the answer was handled. The extra sleep and idle give any alert
        // posted to the main looper time to show before asserting that none did.
        assertNotNull(waitFor(() -> logged("getApiVersion body: " + version)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any version other than the app's API_VERSION should raise the old-version alert, found
        // by polling because it is posted to the main looper.
        server.apiVersion = "0";
        APIManager.getApiVersion(activity);
        assertEquals(activity.getString(R.string.old_version),
                shadowOf(waitFor(ShadowAlertDialog::getLatestAlertDialog)).getMessage());
    }

    @Test
    public void submitImageSendsTheFile() throws Exception {
        APIManager.submitImage(photoFile(), "mosaic");
        assertArrayEquals(jpeg(photo()), stored(uploaded(), "mosaic"));
    }

    @Test
    public void submitImageCopiesAContentUri() throws Exception {
        Uri uri = Uri.parse("content://photos/7/photo.jpg");
        // Robolectric's content resolver serves the registered bytes, so this Uri has no file
        // behind it and must be read through the resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(jpeg(photo())));
        APIManager.submitImage(uri, "mosaic");
        assertArrayEquals(jpeg(photo()), stored(uploaded(), "mosaic"));
    }

    @Test
    public void submitImageWithoutStyleIsRefusedAndPostsNothing() throws Exception {
        // An empty style reaches the server as an empty part, which it refuses with 400. The test
        // then expects only a log line ending in that status and no event.
        APIManager.submitImage(photoFile(), "");
        assertNotNull(waitFor(() -> logged(".* : 400")));
        assertTrue(events.isEmpty());
    }

    @Test
    public void submitImage3SendsTheFile() throws Exception {
        // The int style 3 must arrive as the text "3", since the stored name has to end with "_3".
        APIManager.submitImage3(photoFile(), 3);
        assertArrayEquals(jpeg(photo()), stored(uploaded(), "3"));
    }

    @Test
    public void submitImage2SendsItsCode() throws Exception {
        APIManager.submitImage2(photoFile(), 7);
        // The stored name is taken from the logged response body, so "body: 5_7" gives "5_7".
        String answer = waitFor(() -> logged("body: \\d+_7"));
        assertArrayEquals(jpeg(photo()), stored(answer.substring("body: ".length()), "7"));
    }

    @Test
    public void submitImage4SendsTheUrisPhotoAsJpeg() throws Exception {
        APIManager.submitImage4(photoFile(), "sketch", RuntimeEnvironment.getApplication());
        byte[] stored = stored(uploaded(), "sketch");
        Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Only the size is compared, not the bytes, which shows that the photo file's 8x6 image is
        // what got sent.
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
    }

    @Test
    public void submitImage4SendsTheBitmapAsJpeg() throws Exception {
        APIManager.submitImage4(photo(), "sketch", RuntimeEnvironment.getApplication());
        assertArrayEquals(jpeg(photo()), stored(uploaded(), "sketch"));
    }

    @Test
    public void submitImage4PostsNothingWhenTheUploadFails() throws Exception {
        Uri file = photoFile();
        Bitmap bitmap = photo();
        List<Throwable> crashes = new ArrayList<>();
        // In the first round the empty style makes the server answer 400. In the second the server
        // is stopped, so both uploads fail to connect. Either way no thread may die with an
        // uncaught exception and no event may be posted.
        runUploads(crashes, () -> APIManager.submitImage4(bitmap, "", RuntimeEnvironment.getApplication()));
        int port = server.getPort();
        server.stop();
        try {
            runUploads(crashes, () -> {
                APIManager.submitImage4(file, "sketch", RuntimeEnvironment.getApplication());
                APIManager.submitImage4(bitmap, "sketch", RuntimeEnvironment.getApplication());
            });
        } finally {
            // Restarted on the same port in finally, since the endpoint property still names that
            // port and later tests need a running server.
            server = new DeepArtServer(port, styles, output);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertTrue(events.isEmpty());
    }

    @Test
    public void getStringFromInputStreamReadsUtf8() throws IOException {
        String text = "Grüße, 絵画 🎨";
        assertEquals(text, APIManager.getStringFromInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Waits for a value while the main looper runs; null when none came. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before returning null. Idling between
        // checks runs anything posted to the main looper.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    /** Starts the uploads in a thread group of their own and waits until all of its threads end. */
    private static void runUploads(List<Throwable> crashes, Runnable uploads) throws InterruptedException {
        ThreadGroup group = new ThreadGroup("uploads") {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Uploads may fail on several threads at once, so additions are synchronized on
                // the list.
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        };
        // Threads started from inside the group join it by default, so threads the uploads start
        // directly are counted by activeCount too.
        Thread starter = new Thread(group, uploads);
        starter.start();
        starter.join();
        // There is no time limit: the loop waits as long as any thread in the group is alive.
        while (group.activeCount() > 0) {
            Thread.sleep(10);
        }
    }

    /**
     * Peeks rather than polls, so repeated calls see the same first event; each test reads at most
     * one.
     */
    private Object next() throws InterruptedException {
        return waitFor(events::peek);
    }

    private String uploaded() throws InterruptedException {
        Object event = next();
        // The event itself is the assertion message, so a wrong type shows what arrived.
        assertTrue(String.valueOf(event), event instanceof ImageUploadedEvent);
        return ((ImageUploadedEvent) event).getUrl();
    }

    private static String logged(String regex) {
        // String.matches must match the whole message, so a pattern such as ".* : 400" needs its
        // leading wildcard.
        return ShadowLog.getLogsForTag("APIManager").stream()
                .map(item -> item.msg).filter(msg -> msg.matches(regex)).findFirst().orElse(null);
    }

    /** The bytes that the stand-in stored under the name that it answered, made from the style. */
    private static byte[] stored(String name, String style) throws IOException {
        // The server names each file "counter_style", so the suffix check ties the file to the
        // style that was sent.
        assertTrue(name, name.endsWith("_" + style));
        return Files.readAllBytes(output.resolve(name));
    }

    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte-for-byte comparisons depend on the code under test producing the same JPEG from
        // this bitmap, so format and quality have to agree with it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Uri photoFile() throws IOException {
        // Written to the cache dir and returned as a file: Uri, in contrast to the content: Uri
        // test.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), jpeg(photo()));
        return Uri.fromFile(file);
    }
}
