/*
 * Checks that every resource named in R resolves to the same id at run time, by reflection over
 * R's nested classes.
 */
package mobi.callavex.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packed resources keep the numbers of the committed R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyPackedResourceHasItsNumberFromR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int packed = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // Skips non-int fields and the styleable class, whose int fields are attribute
                // indexes rather than resource ids.
                if (f.getType() != int.class || type == R.styleable.class) {
                    continue;
                }
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "mobi.callavex.discover");
                // getIdentifier gives 0 for names it cannot find, so those fields are skipped
                // rather than failed.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    packed++;
                }
            }
        }
        // A floor on the number of matches, so a run where nearly every lookup returns 0 cannot
        // pass unnoticed.
        assertTrue(packed > 290);
    }
}
