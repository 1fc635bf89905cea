/*
 * Checks PointStore's line file by appending to it directly and then reading it back through the
 * store's own methods.
 */
package za.co.fendelia.driver;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointStoreTest {
    final Context c = RuntimeEnvironment.getApplication();

    void write(String text) throws Exception {
        try (FileOutputStream o = new FileOutputStream(new File(c.getFilesDir(), "pending-points.jsonl"), true)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void drainSkipsLinesThatAreNotObjects() throws Exception {
        // Blank lines, a JSON array and plain text are skipped, and an object line is trimmed of
        // spaces. The drain then leaves the file empty.
        write("{\"a\":1}\n\n[1]\n  {\"b\":2}  \ngarbage\n");
        assertEquals("[{\"a\":1},{\"b\":2}]", PointStore.drain(c));
        assertEquals("[]", PointStore.drain(c));
    }

    @Test
    public void aFullQueueTakesNoMorePoints() throws Exception {
        // A single line of about 1.5 MB fills the queue, so the next add is dropped and the count
        // stays at 1. After clear, adds are accepted again.
        write("{\"a\":\"" + "x".repeat(1_500_000) + "\"}\n");
        PointStore.add(c, "{\"b\":2}");
        assertEquals(1, PointStore.count(c));
        PointStore.clear(c);
        PointStore.add(c, "{\"b\":2}");
        assertEquals("[{\"b\":2}]", PointStore.drain(c));
    }
}
