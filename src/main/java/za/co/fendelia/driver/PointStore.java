/*
 * Keeps GPS points as lines in a text file in the app's files directory, so they survive until
 * something reads them. add appends one line, drain joins every line that looks like a JSON object
 * into one array string and deletes the file, count reports lines and clear throws everything
 * away. All four hold the same static lock, so an append waits until a drain has finished reading
 * and deleting the file.
 */
package za.co.fendelia.driver;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Durable queue of GPS points, one JSON object per line. The foreground service appends here while
 * no activity is live; drain() hands back every stored point as a JSON array and empties the queue.
 */
final class PointStore {
    /**
     * Checked before writing, so the file can pass the cap by one line; after that, new points are
     * dropped until drain or clear deletes the file.
     */
    private static final long MAX_BYTES = 1_500_000; // cap the on-device queue
    private static final Object LOCK = new Object();

    private PointStore() {}

    private static File file(Context c) {
        return new File(c.getFilesDir(), "pending-points.jsonl");
    }

    static void add(Context c, String lineJson) {
        synchronized (LOCK) {
            File f = file(c);
            if (f.length() > MAX_BYTES) return; // stop growing until the queue is drained
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                // The trailing newline is what drain and count use to split points apart; write
                // errors are swallowed and that point is lost.
                out.write((lineJson + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
    }

    static String drain(Context c) {
        synchronized (LOCK) {
            File f = file(c);
            if (!f.exists() || f.length() == 0) return "[]";
            StringBuilder json = new StringBuilder("[");
            boolean firstRow = true;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    // Lines not wrapped in braces, such as blanks, are skipped: lines {"a":1}, an
                    // empty line and {"b":2} give [{"a":1},{"b":2}].
                    if (line.startsWith("{") && line.endsWith("}")) {
                        if (!firstRow) json.append(',');
                        firstRow = false;
                        json.append(line);
                    }
                }
            } catch (Exception e) {
                // On a read error the file is kept, so the same points can be drained on a later
                // call.
                return "[]";
            }
            // The file is removed only after a full read; a failed delete is not checked.
            f.delete();
            return json.append(']').toString();
        }
    }

    static int count(Context c) {
        synchronized (LOCK) {
            File f = file(c);
            // Blank and malformed lines are counted too, so this can exceed the number of elements
            // drain returns.
            if (!f.exists()) return 0;
            int n = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                while (r.readLine() != null) n++;
            } catch (Exception ignored) {}
            return n;
        }
    }

    static void clear(Context c) {
        synchronized (LOCK) {
            file(c).delete();
        }
    }
}
