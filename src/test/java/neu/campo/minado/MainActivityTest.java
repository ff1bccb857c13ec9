/*
 * Drives MainActivity under Robolectric through whole games. Each test first calls start(), which
 * resets the static board. Most tests then pick a level by clicking a button in the newest dialog
 * and tap or long-press cells. They check views, state descriptions, sounds, vibration, the mine
 * counter and the clock. Cells come from the board's Field grid, and start() reseeds the board's
 * Random, so find() returns the same cells on every run. The main looper is idled after each click
 * so posted work runs, and idleFor moves the shadowed clock so the timer ticks. The rule tests
 * shrink the board with reset and place mines by hand.
 */
package neu.campo.minado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Controller of the activity built by the latest start(). After recreate() it returns a new
     * instance, so the helpers call controller.get() each time rather than keeping an activity.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void startShowsLayoutAndStartDialog() throws Exception {
        MainActivity activity = start();

        // The layout must already hold the reset button, both counters and the board before any
        // level is chosen.
        for (int id : new int[] {R.id.root, R.id.reset_btn, R.id.flags_count, R.id.time_count, R.id.board}) {
            assertNotNull(activity.findViewById(id));
        }
        // The start dialog shows at launch without any click, and all four of its buttons must be
        // visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (int id : new int[] {R.id.easy_btn, R.id.medium_btn, R.id.hard_btn, R.id.about_btn}) {
            assertTrue(dialog.findViewById(id).isShown());
        }
    }

    @Test
    public void easyLevelStartsBoardCounterAndClock() throws Exception {
        start();
        choose(R.id.easy_btn);

        // Easy is 9 lines by 9 columns with 10 mines. The counter starts at the mine count and the
        // clock at two zeros.
        assertBoard(9, 9, 10);
        assertEquals("10", text(R.id.flags_count));
        assertEquals("00", text(R.id.time_count));
    }

    @Test
    public void tapOpensNumberOrFloodsBlankCell() throws Exception {
        start();
        choose(R.id.easy_btn);
        // find(1, 8) gives the first closed cell touching at least one mine, and find(0, 0) the
        // first touching none.
        Field numbered = find(1, 8), blank = find(0, 0);

        tap(numbered);
        TextView number = number(numbered);
        int mined = minedAround(numbered);
        assertEquals(String.valueOf(mined), number.getText().toString());
        // The colour array is indexed by the neighbour count, so 1 maps to number_one. It has five
        // entries, so this check needs a count of 4 or less.
        assertEquals(ContextCompat.getColor(controller.get(), new int[] {0, R.color.number_one, R.color.number_two,
                R.color.number_three, R.color.number_four}[mined]), number.getCurrentTextColor());
        assertTrue(numbered.getStateDescription().toString().startsWith("Aberto, "));
        // sound() reads the board's private SoundPool by reflection, so the shadow can tell which
        // raw resource was played.
        assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.clicked));

        tap(blank);
        assertEquals("Aberto", blank.getStateDescription().toString());
        // A blank cell opens its neighbours as well. Every cell in the 3 by 3 square around it,
        // clamped to 0..8 on the 9 by 9 board, must stop being pending.
        int[] at = position(blank);
        for (int i = Math.max(at[0] - 1, 0); i <= Math.min(at[0] + 1, 8); i++) {
            for (int j = Math.max(at[1] - 1, 0); j <= Math.min(at[1] + 1, 8); j++) {
                assertFalse(fields()[i][j].isPendind());
            }
        }
    }

    @Test
    public void longPressMarksTapDoubtsSecondLongPressUnmarks() throws Exception {
        start();
        choose(R.id.easy_btn);
        Field field = fields()[0][0];

        // A long press on the cell's root view marks it as mined: the flag shows, the vibrator
        // runs 50 ms and the counter falls from 10 to 09.
        root(field).performLongClick();
        assertEquals(View.VISIBLE, root(field).findViewById(R.id.flag).getVisibility());
        assertEquals("Fechado, marcado como minado", field.getStateDescription().toString());
        assertEquals(50, shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        awaitFlags("09");
        assertEquals("9 minas", controller.get().findViewById(R.id.flags_count).getContentDescription().toString());

        // A tap on a flagged cell does not open it. It turns the flag into doubt, shown as a
        // question mark.
        tap(field);
        assertEquals("?", number(field).getText().toString());
        assertEquals("Fechado, marcado como suspeito", field.getStateDescription().toString());

        // A third action, a long press on the doubted cell, hides the flag, closes the cell
        // unmarked and puts the counter back to 10.
        root(field).performLongClick();
        assertEquals(View.GONE, root(field).findViewById(R.id.flag).getVisibility());
        assertEquals("Fechado", field.getStateDescription().toString());
        awaitFlags("10");
    }

    @Test
    public void longPressOnNumberShowsNeighbourHelpersUntilFingerLifts() throws Exception {
        start();
        choose(R.id.easy_btn);
        Field numbered = find(1, 8);
        tap(numbered);

        // Long-pressing an opened number shows helper views on its neighbours.
        number(numbered).performLongClick();
        int[] at = position(numbered);
        View helper = root(fields()[at[0] == 0 ? 1 : at[0] - 1][at[1]]).findViewById(R.id.helper);
        assertEquals(View.VISIBLE, helper.getVisibility());
        // The arguments are downTime, eventTime, action, x, y and metaState. A move keeps the
        // helpers shown, and only lifting the finger hides them.
        number(numbered).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(View.VISIBLE, helper.getVisibility());
        number(numbered).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, helper.getVisibility());
    }

    @Test
    public void tapOnMineExplodesStopsClockRevealsAllAndShowsLoseDialog() throws Exception {
        start();
        choose(R.id.easy_btn);
        // Three seconds pass before the blast, so the clock reads 03. Five more seconds later it
        // must still read 03, which shows the explosion stopped it.
        idleFor(Duration.ofSeconds(3));
        Field mine = find(-1, -1);

        tap(mine);
        assertEquals(View.VISIBLE, root(mine).findViewById(R.id.explosion).getVisibility());
        assertEquals("Mina detonada", mine.getStateDescription().toString());
        assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.explosion));
        assertEquals(600, shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The exploded cell is skipped, since it keeps its own look.
        assertAllRevealed(mine);
        idleFor(Duration.ofSeconds(5));
        assertEquals("03", text(R.id.time_count));

        // The lose dialog holds neither the about button of the start dialog nor the timer text of
        // the win dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(R.id.about_btn));
        assertNull(dialog.findViewById(R.id.timer_game));
    }

    @Test
    public void openingLastSafeCellWinsWithShortenedTime() throws Exception {
        start();
        choose(R.id.easy_btn);
        idleFor(Duration.ofSeconds(5));

        // winGame opens every closed unmined cell, and opening the last one ends the game in a
        // win.
        winGame();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView timer = dialog.findViewById(R.id.timer_game);
        // The text shows the shortened clock form, 05, while the content description spells out
        // the full 00:00:05.
        assertEquals("Time: 05", timer.getText().toString());
        assertEquals("Time 00:00:05", timer.getContentDescription().toString());
        assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.win));
        // Null skips no cell, because nothing exploded.
        assertAllRevealed(null);
        // The clock is stopped at 05 even after five more seconds.
        idleFor(Duration.ofSeconds(5));
        assertEquals("05", text(R.id.time_count));
    }

    @Test
    public void resetShowsStartDialogAndChosenLevelReplacesBoard() throws Exception {
        start();
        choose(R.id.easy_btn);
        Dialog first = ShadowDialog.getLatestDialog();

        // Reset opens a new start dialog even in the middle of a game.
        controller.get().findViewById(R.id.reset_btn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.findViewById(R.id.about_btn).isShown());
        choose(R.id.medium_btn);
        assertBoard(16, 16, 30);
        // The board's first child row must hold 16 cells too, so the views are rebuilt along with
        // the Field array.
        assertEquals(16, ((ViewGroup) board().getChildAt(0)).getChildCount());
    }

    @Test
    public void aboutButtonShowsAboutDialog() throws Exception {
        start();
        Dialog startDialog = ShadowDialog.getLatestDialog();

        startDialog.findViewById(R.id.about_btn).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotSame(startDialog, about);
        assertTrue(about.isShowing());
        assertNull(about.findViewById(R.id.easy_btn));
    }

    @Test
    public void clockShowsShortenedTimeEverySecond() throws Exception {
        start();
        choose(R.id.easy_btn);

        // The clock drops empty leading units: 5 s reads 05, 65 s reads 01:05 and 3665 s reads
        // 01:01:05. The content description at 5 s still carries hours and minutes.
        idleFor(Duration.ofSeconds(5));
        assertEquals("05", text(R.id.time_count));
        assertEquals("00:00:05", controller.get().findViewById(R.id.time_count).getContentDescription().toString());
        idleFor(Duration.ofSeconds(60));
        assertEquals("01:05", text(R.id.time_count));
        idleFor(Duration.ofHours(1));
        assertEquals("01:01:05", text(R.id.time_count));
    }

    @Test
    public void recreationKeepsCellsMarksCounterAndClock() throws Exception {
        start();
        choose(R.id.easy_btn);
        Field blank = find(0, 0);
        // Positions are kept instead of the Field objects, because recreation builds a new grid.
        int[] opened = position(blank);
        tap(blank);
        Field mark = find(-2, -2);
        root(mark).performLongClick();
        int[] marked = position(mark);
        awaitFlags("09");
        // The number of dialogs shown so far, used to check that recreation shows no new one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        idleFor(Duration.ofSeconds(5));
        TextView oldClock = controller.get().findViewById(R.id.time_count);

        controller.recreate();
        idle();
        Field[][] fields = fields();
        assertEquals(9, fields.length);
        // A positive width and height show the new cells were laid out again.
        assertTrue(fields[0][0].getWidth() > 0 && fields[0][0].getHeight() > 0);
        assertFalse(fields[opened[0]][opened[1]].isPendind());
        assertTrue(fields[marked[0]][marked[1]].isMarked());
        assertEquals("Fechado, marcado como minado", fields[marked[0]][marked[1]].getStateDescription().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        awaitFlags("09");
        assertEquals("05", text(R.id.time_count));
        // The destroyed activity's clock no longer ticks.
        idleFor(Duration.ofSeconds(2));
        assertEquals("05", oldClock.getText().toString());
        // The new clock continues from the kept 05 and reads 07 after two seconds, while the old
        // TextView stays at 05.
        assertEquals("07", text(R.id.time_count));
    }

    // Rules of the game

    @Test
    public void floodFillStopsAtNumbersSkipsMarksAndWinNeedsNoFlags() throws Exception {
        start();
        choose(R.id.easy_btn);
        // reset(3, 3, 0) gives an empty 3 by 3 board with no mines, so the one mine is placed at
        // (0,0) by hand and the cell at (2,0) is flagged.
        board().reset(3, 3, 0);
        Field[][] fields = fields();
        fields[0][0].toMined();
        root(fields[2][0]).performLongClick();

        // The far corner (2,2) touches no mine, so opening it floods the board. Flooding stops at
        // the three cells next to the mine, which show 1. It skips the flagged cell (2,0) and
        // leaves the mine closed.
        tap(fields[2][2]);
        for (int[] at : new int[][] {{0, 1}, {1, 0}, {1, 1}}) {
            assertEquals("1", number(fields[at[0]][at[1]]).getText().toString());
        }
        assertTrue(fields[0][0].isPendind());
        assertTrue(fields[2][0].isPendind());
        assertEquals("Fechado, marcado como minado", fields[2][0].getStateDescription().toString());

        // The flag is removed so the tap can open (2,0). As the last safe cell it wins, even
        // though the mine was never flagged; timer_game marks the new dialog as the win dialog.
        root(fields[2][0]).performLongClick();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(fields[2][0]);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.timer_game));
    }

    @Test
    public void counterPadsOneDigitAndShowsNegativeWhenOverMarked() throws Exception {
        start();
        choose(R.id.easy_btn);
        // One line of three cells with one mine, so the counter pads 1 to 01.
        board().reset(1, 3, 1);
        assertEquals("01", text(R.id.flags_count));

        // Flagging all three cells gives 1 - 3 = -2, shown with a minus sign and no padding.
        for (Field field : fields()[0]) root(field).performLongClick();
        awaitFlags("-2");
        assertEquals("-2 minas", controller.get().findViewById(R.id.flags_count).getContentDescription().toString());
    }

    @Test
    public void eachDialogStartsItsOwnLevels() throws Exception {
        // The level a button starts depends on its dialog. From the start dialog the buttons give
        // startLevels. From the lose or win dialog they give endLevels, where medium has 40 mines
        // and hard is 28 by 16 with 60.
        int[][] startLevels = {{9, 9, 10}, {16, 16, 30}, {30, 16, 50}};
        int[][] endLevels = {{9, 9, 10}, {16, 16, 40}, {28, 16, 60}};
        int[] buttons = {R.id.easy_btn, R.id.medium_btn, R.id.hard_btn};
        start();
        for (int i = 0; i < 3; i++) {
            // Reset opens the start dialog before each choice.
            controller.get().findViewById(R.id.reset_btn).performClick();
            choose(buttons[i]);
            assertBoard(startLevels[i][0], startLevels[i][1], startLevels[i][2]);
        }
        for (int i = 0; i < 3; i++) {
            // Tapping any mine opens the lose dialog for the next choice.
            tap(find(-1, -1));
            choose(buttons[i]);
            assertBoard(endLevels[i][0], endLevels[i][1], endLevels[i][2]);
        }
        for (int i = 0; i < 3; i++) {
            // Winning opens the win dialog, whose buttons give the same levels as the lose dialog.
            winGame();
            choose(buttons[i]);
            assertBoard(endLevels[i][0], endLevels[i][1], endLevels[i][2]);
        }
    }

    // Helpers

    /** A fresh start: MainActivity keeps its board in a static field, and Robolectric reuses it. */
    private MainActivity start() throws Exception {
        java.lang.reflect.Field board = MainActivity.class.getDeclaredField("board");
        board.setAccessible(true);
        board.set(null, null);
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs what the launch posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // A fixed mine layout, so every run finds the same cells.
        ((Random) member(board(), "random")).setSeed(7);
        return controller.get();
    }

    /**
     * Clicks in the newest dialog only, so the wanted dialog must be the last one shown.
     */
    private void choose(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, unlike idleFor,
        // which advances time so delayed posts such as clock ticks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private MineBoard board() {
        return controller.get().findViewById(R.id.board);
    }

    private Field[][] fields() {
        return board().getFields();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private static View root(Field field) {
        // A cell's clicks and long clicks go to its first child, not to the Field itself.
        return field.getChildAt(0);
    }

    private static TextView number(Field field) {
        return root(field).findViewById(R.id.number);
    }

    private static void tap(Field field) {
        root(field).performClick();
        idle();
    }

    private SoundPool sound() throws Exception {
        return (SoundPool) member(board(), "sound");
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, and throws
     * NoSuchFieldException if the name is absent.
     */
    private static Object member(Object owner, String name) throws Exception {
        java.lang.reflect.Field member = owner.getClass().getDeclaredField(name);
        member.setAccessible(true);
        return member.get(owner);
    }

    private void awaitFlags(String expected) throws InterruptedException {
        // Polls at most 200 times, 10 ms apart and idling each time, about two seconds in all. A
        // counter update that lands after the click still counts, and the last assert reports the
        // final text if it never matched.
        for (int i = 0; i < 200 && !expected.equals(text(R.id.flags_count)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expected, text(R.id.flags_count));
    }

    private int[] position(Field field) {
        Field[][] fields = fields();
        for (int i = 0; i < fields.length; i++) {
            for (int j = 0; j < fields[i].length; j++) {
                // Compares by identity, so a Field from before recreation is not found and raises
                // the AssertionError.
                if (fields[i][j] == field) return new int[] {i, j};
            }
        }
        throw new AssertionError("not on the board");
    }

    private int minedAround(Field field) {
        int[] at = position(field);
        Field[][] fields = fields();
        int mined = 0;
        // The loops are clamped to the grid, and the cell itself is excluded. A corner cell has 3
        // neighbours, an edge cell 5 and an inner cell 8.
        for (int i = Math.max(at[0] - 1, 0); i <= Math.min(at[0] + 1, fields.length - 1); i++) {
            for (int j = Math.max(at[1] - 1, 0); j <= Math.min(at[1] + 1, fields[i].length - 1); j++) {
                if ((i != at[0] || j != at[1]) && fields[i][j].isMined()) mined++;
            }
        }
        return mined;
    }

    /**
     * The first pending cell, in reading order, with between min and max mined neighbours; min -1
     * asks for a mine, -2 for any unmined cell.
     */
    private Field find(int min, int max) {
        for (Field[] line : fields()) {
            for (Field field : line) {
                if (!field.isPendind()) continue;
                // With -1 or -2 the neighbour counts are not checked and max is ignored. Every
                // other min skips mined cells, so find(1, 8) is the first safe closed cell with
                // one to eight mined neighbours.
                if (min == -1 && field.isMined()) return field;
                if (min == -2 && !field.isMined()) return field;
                int mined = minedAround(field);
                if (min >= 0 && !field.isMined() && mined >= min && mined <= max) return field;
            }
        }
        throw new AssertionError("no such cell");
    }

    private void winGame() {
        for (Field[] line : fields()) {
            for (Field field : line) {
                // isPendind is read again for each cell, because a tap on a blank cell may already
                // have flooded open cells further on.
                if (field.isPendind() && !field.isMined()) tap(field);
            }
        }
    }

    private void assertBoard(int lines, int columns, int mines) {
        Field[][] fields = fields();
        assertEquals(lines, fields.length);
        // Only the first line is measured for the column count.
        assertEquals(columns, fields[0].length);
        int mined = 0;
        for (Field[] line : fields) {
            for (Field field : line) if (field.isMined()) mined++;
        }
        assertEquals(mines, mined);
        // The board must be visible once a level has started.
        assertEquals(View.VISIBLE, board().getVisibility());
    }

    /** Every cell but the exploded one is revealed: it takes no more taps, a mine shows its art. */
    private void assertAllRevealed(Field exploded) {
        for (Field[] line : fields()) {
            for (Field field : line) {
                if (field == exploded) continue;
                assertFalse(root(field).hasOnClickListeners());
                if (field.isMined()) assertEquals(View.VISIBLE, root(field).findViewById(R.id.reveal).getVisibility());
            }
        }
    }
}
