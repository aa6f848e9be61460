/*
 * Test helper that reads the log file named by NATIVE_STUB_LOG, where each call made to native is
 * appended as one "Class.method(args)" line. A watcher records the file's size when created and
 * reads only bytes written after that, so a test makes a new watcher to ignore earlier calls. The
 * static helpers launch TSMActivity and drive the main looper, which every test needs before any
 * native calls happen.
 */
package com.ea.gp.simsmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Reads what reached the native stand-in: the lines it appends to the file named by NATIVE_STUB_LOG.
 * Also starts the game as the launcher does and runs the main thread's work, for every test.
 */
public final class NativeCalls
{
    /**
     * Read once, when the class loads. An unset variable makes Paths.get throw, which fails the
     * class's initialisation.
     */
    private static final Path LOG = Paths.get(System.getenv("NATIVE_STUB_LOG"));
    /**
     * The byte offset in the log at which this watcher starts reading.
     */
    private long mark;

    /** Starts watching: only calls made from now on are seen. */
    public NativeCalls()
    {
        mark = size();
    }

    private static long size()
    {
        try {
            // A missing file counts as size 0, so a watcher made before any call still sees
            // everything written later.
            return Files.exists(LOG) ? Files.size(LOG) : 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The calls since this watcher started, one "Class.method(args)" each. */
    public List<String> lines()
    {
        try {
            if (!Files.exists(LOG))
                return new ArrayList<String>();
            byte[] all = Files.readAllBytes(LOG);
            String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            List<String> out = new ArrayList<String>();
            // Splitting on newlines and dropping empty pieces removes the trailing newline's empty
            // entry.
            for (String line : text.split("\n"))
                if (!line.isEmpty())
                    out.add(line);
            return out;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** True when one of the calls since the start begins with the given text. */
    public boolean has(String prefix)
    {
        return count(prefix) > 0;
    }

    /** How many of the calls since the start begin with the given text. */
    public int count(String prefix)
    {
        int n = 0;
        // Rereads the file on every call, so new lines are seen without making a new watcher.
        for (String line : lines())
            if (line.startsWith(prefix))
                n++;
        return n;
    }

    /** Runs the main thread's work until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition)
    {
        // The condition is checked first, so one that already holds returns without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts TSMActivity with the intent and runs the main thread's posted work. */
    public static ActivityController<TSMActivity> launch(Intent intent)
    {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible.
        ActivityController<TSMActivity> c = Robolectric.buildActivity(TSMActivity.class, intent).setup();
        // Idles so work posted during startup has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Starts TSMActivity as the launcher does. */
    public static ActivityController<TSMActivity> launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
