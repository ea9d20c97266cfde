package com.dalbero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import iconservice.IconService;

/** Plays a device with an SD card, and runs the icon service stand-in on a copy of its data. */
public abstract class AppTestBase {

    protected File serviceData;
    private HttpServer server;

    @Before
    public void setUpDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceData = Files.createTempDirectory("service").toFile();
        Path source = new File("stubs/service/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, serviceData.toPath().resolve(source.relativize(from).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @After
    public void stopService() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected void startService() throws Exception {
        server = IconService.start(serviceData, 80);
    }

    /** Changes the service's catalogue in place, as its maintainers would. */
    protected void editCatalogue(String from, String to) throws Exception {
        Path catalogue = new File(serviceData, "catalogue.json").toPath();
        String text = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
        Files.write(catalogue, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Waits for the next activity that the app starts, and answers its intent. */
    protected static Intent nextScreen() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static File iconFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Ortodox");
    }
}
