/*
 * Checks PhotoProvider's name filtering and pruning against the Robolectric application context.
 * The test shows three rejections: a name without digits, another file name and an encoded
 * parent-path segment each fail to open for writing with FileNotFoundException and query as null.
 * size() gives 0 for a URI of another authority. newPhoto() is shown to delete files in the photo
 * directory that are older than a day while keeping newer ones.
 */
package za.co.fendelia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoProviderTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void onlyPhotoNamesUnderTheAppAuthorityAreServed() throws Exception {
        ContentResolver r = c.getContentResolver();
        // Only photo-, digits and .jpg directly under the photo authority are served. An encoded
        // slash must not let a name reach outside the directory.
        for (String bad : new String[] {"content://za.co.fendelia.driver.photos/photo-.jpg",
                "content://za.co.fendelia.driver.photos/notes.txt",
                "content://za.co.fendelia.driver.photos/..%2Fphoto-1.jpg"}) {
            try {
                r.openOutputStream(Uri.parse(bad)).close();
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
            assertNull(bad, r.query(Uri.parse(bad), null, null, null, null));
        }
        assertEquals(0, PhotoProvider.size(c, Uri.parse("content://other.photos/photo-1.jpg")));
    }

    @Test
    public void newPhotoPrunesPhotosOlderThanADay() throws Exception {
        File old = new File(PhotoProvider.dir(c), "photo-1.jpg");
        File recent = new File(PhotoProvider.dir(c), "photo-2.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        // Ages of 25 and 23 hours sit on either side of the one-day limit, so the cut has to fall
        // between them.
        old.setLastModified(now - 25L * 60 * 60 * 1000);
        recent.setLastModified(now - 23L * 60 * 60 * 1000);
        PhotoProvider.newPhoto(c);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
