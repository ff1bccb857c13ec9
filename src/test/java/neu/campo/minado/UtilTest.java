/*
 * Checks Util's dp and sp conversions, both static and through an instance, at the hdpi density
 * set by @Config.
 */
package neu.campo.minado;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class UtilTest {

    @Test
    public void dpAndSpScaleByTheDimenResources() {
        Context context = RuntimeEnvironment.getApplication();
        Util util = new Util(context);
        // hdpi: one dp and one sp are 1.5 pixels.
        assertEquals(15, Util.getDp(context, 10));
        assertEquals(15, util.getDp(10));
        // The float form keeps fractions, so 0.5 dp gives 0.75 px.
        assertEquals(0.75f, Util.getDp(context, 0.5f), 0f);
        assertEquals(0.75f, util.getDp(0.5f), 0f);
        // 14 sp at 1.5 gives 21 px, with the default font scale of 1.
        assertEquals(21f, util.getSp(14f), 0f);
    }
}
