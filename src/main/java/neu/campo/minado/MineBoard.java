/*
 * A card view that builds the minesweeper grid as Field views, in rows inside one vertical
 * LinearLayout, and acts as every field's callback. reset clears the old grid, creates fields
 * sized to the parent, links each field to its neighbours, scatters mines and starts the clock
 * through OnStatus. Fields report back through exploded, updated, cliked and marked, which play
 * sounds, vibrate, recount flags and end the game through OnGameEnd. restore copies another
 * board's game into this one and then disposes the source, releasing its sounds and dropping its
 * listeners.
 */
package neu.campo.minado;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Random;

public class MineBoard extends CardView implements OnMineCallback {
	/**
	 * Grid size and mine count; lines and coluns stay 0 until a game starts, which is what isValid
	 * tests.
	 */
	private int lines, coluns, mines, width, height;
	private LinearLayout root;
	private final Random random = new Random();
	private Handler handler = new Handler(Looper.getMainLooper());
	private Field[][] fields;
	/**
	 * runing gates the win check in updated(); lose and win record how the game ended.
	 */
	private boolean lose, win, runing;
	private SoundPool sound;
	/**
	 * Sound ids are loaded once per SoundPool and kept across resets; streamId is the last
	 * explosion or win stream, so the next game can stop it.
	 */
	private Integer streamId, explosionSoundId, winSoundId, clickedSoundId;
	private Vibrator vibrator;
	private OnGameEnd onGameEnd;
	private OnStatus onStatus;
	/**
	 * Both are null when no game exists. stopTimestamp is set once the game ends, and both are
	 * passed to OnStatus to draw the clock.
	 */
	Long startTimestamp, stopTimestamp;

	public MineBoard(Context context) {
		this(context, null);
	}

	public MineBoard(final Context context, final AttributeSet set) {
		super(context, set);
		init();
	}

	public void setOnStatus(OnStatus callback) {
		onStatus = callback;
	}
	
	public boolean isValid() {
		return lines > 0 && coluns > 0;
	}
	
	/**
	 * Rebuilds a grid of the same size and copies each field's state from the backup before
	 * rendering, so every field draws with its copied state. It needs this board's parent to be
	 * laid out, because createFields sizes cells from it. The backup is disposed last, after its
	 * grid has been read.
	 */
	public void restore(MineBoard backup) {
		lines = backup.lines;
		coluns = backup.coluns;
		mines = backup.mines;
		createFields();
		attachFields();
		runing = backup.runing;
		lose = backup.lose;
		win = backup.win;
		startTimestamp = backup.startTimestamp;
		stopTimestamp = backup.stopTimestamp;
		Field[][] copy = backup.getFields();
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				Field toCopy = copy[i][j];
				fields[i][j].restore(toCopy);
			}
		}
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				fields[i][j].render();
			}
		}
		initSounds();
		runing = true;
		setVisibility(View.VISIBLE);
		// Recounts flags from the copied fields, since the count itself is not stored.
		countFlags();
		if (onStatus != null) onStatus.onResume(startTimestamp, stopTimestamp);
		backup.dispose();
	}

	public Field[][] getFields() {
		return fields;
	}

	public void setOnGameEnd(OnGameEnd callback) {
		onGameEnd = callback;
	}

	/**
	 * start takes columns first, so the arguments are passed in that order.
	 */
	public void reset(int lines, int coluns, int mines) {
		clear();
		start(coluns, lines, mines);
	}

	/**
	 * On a board that never started, lines and coluns are 0, so the loops skip the still-null
	 * fields array.
	 */
	private void clear() {
		root.removeAllViews();
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				fields[i][j].clear();
				fields[i][j] = null;
			}
		}
		fields = null;
		startTimestamp = null;
		stopTimestamp = null;
	}

	/**
	 * Used on the source board of restore. Dropping its listeners keeps it from reaching the old
	 * activity, and releasing its SoundPool frees its streams.
	 */
	private void dispose() {
		clear();
		onStatus = null;
		onGameEnd = null;
		vibrator.cancel();
		sound.release();
	}

	private void start(int coluns, int lines, int mines) {
		this.lines = lines;
		this.coluns = coluns;
		this.mines = mines;
		createFields();
		attachFields();
		distributeMines(mines);
		initSounds();
		runing = true;
		setVisibility(View.VISIBLE);
		// Taken after the grid is built, so setup time is not counted.
		startTimestamp = System.currentTimeMillis();
		
		// No flag is placed yet, so the count shown is the full mine count.
		if (onStatus != null) onStatus.updateFlagsCount(mines);
		if (onStatus != null) onStatus.start(startTimestamp);
	}

	private void initSounds() {
		// Stops an explosion or win sound from the previous game that may still be playing.
		if (streamId != null) sound.stop(streamId);
		if (explosionSoundId == null) {
			explosionSoundId = sound.load(getContext(), R.raw.explosion, 1);
		}
		if (winSoundId == null) {
			winSoundId = sound.load(getContext(), R.raw.win, 1);
		}
		if (clickedSoundId == null) {
			clickedSoundId = sound.load(getContext(), R.raw.clicked, 1);
		}
	}

	/**
	 * Picks random cells and retries on cells already mined, so exactly count mines are placed.
	 * count must be between 0 and lines × coluns, or the loop cannot finish.
	 */
	private void distributeMines(int count) {
		while (count != 0) {
			int line = random.nextInt(lines);
			int column = random.nextInt(coluns);
			Field field = fields[line][column];
			if (!field.isMined()) {
				count--;
				field.toMined();
			}
		}
	}

	private void attachFields() {
		// lastLine and lastColumn mark the edges. Corner fields get 3 neighbours, edge fields 5 and
		// inner fields 8.
		int lastLine = lines - 1;
		int lastColumn = coluns - 1;
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				Field field = fields[i][j];
				// Each cell adds its own neighbours, so every adjacent pair is linked from both
				// sides.
				if (i != 0) field.attachField(fields[i - 1][j]);
				if (i != lastLine) field.attachField(fields[i + 1][j]);
				if (j != 0) field.attachField(fields[i][j - 1]);
				if (j != lastColumn) field.attachField(fields[i][j + 1]);
				if (i != 0 && j != 0) field.attachField(fields[i - 1][j - 1]);
				if (i != 0 && j != lastColumn) field.attachField(fields[i - 1][j + 1]);
				if (i != lastLine && j != 0) field.attachField(fields[i + 1][j - 1]);
				if (i != lastLine && j != lastColumn) field.attachField(fields[i + 1][j + 1]);
			}
		}
	}

	private void createFields() {
		fields = new Field[lines][coluns];
		// Every cell gets the same square size, so the grid fits the parent on both axes.
		float node = getMaxNode();
		setRadius(Util.getDp(getContext(), 2));
		for (int i = 0; i < lines; i++) {
			LinearLayout line = getLineLayout(LinearLayout.HORIZONTAL);
			for (int j = 0; j < coluns; j++) {
				Field field = new Field(getContext(), node, this);
				fields[i][j] = field;
				line.addView(field);
			}
			root.addView(line);
		}
	}

	/**
	 * Divides the parent's size, less its top padding on each axis, by the cell counts, using
	 * integer division before converting to float. For example, a 1080 by 1500 parent with padding
	 * 24 and a 9 by 9 grid gives 1056/9 = 117 and 1476/9 = 164, so cells are 117.
	 */
	private float getMaxNode() {
		View parent = (View) getParent();
		int padding = parent.getPaddingTop();
		float node_width = (parent.getWidth() - padding) / coluns;
		float node_height = (parent.getHeight() - padding) / lines;

		return Math.min(node_width, node_height);
	}

	private LinearLayout getLineLayout(int orientation) {
		LinearLayout line = new LinearLayout(getContext());
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		line.setOrientation(orientation);
		return line;
	}

	/**
	 * Hidden until start or restore makes it visible; the SoundPool plays up to 3 streams at once
	 * on the music stream.
	 */
	private void init() {
		setVisibility(View.GONE);
		setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_board));
		root = getLineLayout(LinearLayout.VERTICAL);
		addView(root);
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		sound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		this.width = width;
		this.height = height;
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	@Override
	public void exploded() {
		// Clearing runing first stops updated() from checking for a win after the loss. The lose
		// dialog opens before the clock stops and the grid is revealed.
		runing = false;
		lose = true;
		streamId = sound.play(explosionSoundId, 1, 1, 0, 0, 1);
		vibrator.vibrate(600);
		onGameEnd.lose();
		stopTime();
		revealAll();
	}

	private void stopTime() {
		stopTimestamp = System.currentTimeMillis();
		if (onStatus != null) onStatus.stop(stopTimestamp);
	}

	private void revealAll() {
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				fields[i][j].reveal();
			}
		}
	}

	@Override
	public void updated() {
		if (runing) verifyWin();
	}

	@Override
	public void cliked() {
		sound.play(clickedSoundId, 1, 1, 0, 0, 1);
	}

	@Override
	public void marked() {
		vibrator.vibrate(50);
		countFlags();
	}

	private void countFlags() {
		// Counting runs on a new thread, and its result comes back through the main-looper handler
		// in FlagsCountUpdater.
		if (onStatus != null) new Thread(new FlagsCounter()).start();
	}

	private void verifyWin() {
		if (win()) {
			runing = false;
			win = true;
			stopTime();
			// Reports the elapsed milliseconds, stop minus start.
			onGameEnd.win(stopTimestamp - startTimestamp);
			streamId = sound.play(winSoundId, 1, 1, 0, 0, 1);
			revealAll();
		}
	}

	/**
	 * Returns false at the first field that is still pending and not mined; otherwise the game is
	 * won.
	 */
	private boolean win() {
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < coluns; j++) {
				Field field = fields[i][j];
				if (field.isPendind() && !field.isMined()) {
					return false;
				}
			}
		}
		return true;
	}

	class FlagsCounter implements Runnable {
		// The grid of the game being counted; a reset or dispose on the main thread replaces it
		// and nulls its cells while this thread still reads them.
		private final Field[][] counted = fields;
		int count = 0;
		@Override
		public void run() {
			for (int i = 0; i < counted.length; i++) {
				for (int j = 0; j < counted[i].length; j++) {
					Field field = counted[i][j];
					if (field != null && field.isMarked()) count++;
				}
			}
			// Posts back to the main looper, so onStatus and its view are updated on the UI
			// thread.
			handler.post(new FlagsCountUpdater());
		}
		
		class FlagsCountUpdater implements Runnable {
			@Override
			public void run() {
				// The result can be negative when more fields are marked than there are mines. A count
				// of a grid that is no longer the board's is dropped.
				if (fields == counted) onStatus.updateFlagsCount(mines - count);
			}
		}
	}
}
