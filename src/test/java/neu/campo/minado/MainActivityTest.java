package neu.campo.minado;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLayoutAndStartDialog() throws Exception {
        java.lang.reflect.Field board = MainActivity.class.getDeclaredField("board");
        board.setAccessible(true);
        board.set(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] {R.id.root, R.id.reset_btn, R.id.flags_count, R.id.time_count, R.id.board}) {
            assertNotNull(activity.findViewById(id));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (int id : new int[] {R.id.easy_btn, R.id.medium_btn, R.id.hard_btn, R.id.about_btn}) {
            View button = dialog.findViewById(id);
            assertTrue(button.isShown());
        }
    }
}
