/*
 * Hosts one minesweeper board and the dialogs around it. onCreate binds the layout's board and
 * hooks up two listeners: a status listener that drives the flag counter and the clock, and a
 * game-end listener that opens the win or lose dialog. The start, win and lose dialogs each offer
 * three sizes, and each button dismisses its dialog and calls board.reset with fixed lines,
 * columns and mines. The board is held in a static field, so a recreated activity can copy the
 * previous game into its new board instead of showing the start dialog. The clock is a Runnable
 * that reposts itself each second on the main looper until the game stops.
 */
package neu.campo.minado;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

	private ViewGroup root;
	/**
	 * Cleared by configBoard when a game is restored, so onCreate skips the start dialog.
	 */
	private boolean showStart = true;
	/**
	 * Static so it outlives the activity; configBoard reads the old instance before replacing it
	 * with the one from the new layout.
	 */
	private static MineBoard board;
	private StatusListener statusListener;
	/**
	 * Tick period of the clock in milliseconds.
	 */
	private int MILLIS_IN_SECUND = 1000;

	//   onCreate

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		root = findViewById(R.id.root);
		configBoard();
		// StatusListener's field initialisers read views through root, so it has to be created
		// after root is found above.
		board.setOnStatus(statusListener = new StatusListener());
		board.setOnGameEnd(new GameEndListener());
		if (showStart) showStartDialog();
		configButtons();
		configZoom();
    }

	@Override
	protected void onDestroy() {
		// The clock reposts itself on the main looper; a new instance starts its own clock when it
		// restores the board.
		statusListener.timerCalc.handler.removeCallbacks(statusListener.timerCalc);
		super.onDestroy();
	}

	private void configZoom() {
	}

	/**
	 * Binds the board from the layout and, if the previous board had a grid, copies that game into
	 * it. The copy is posted to the board view, not run inline, so it runs once the board is
	 * attached and laid out (its cells are sized from the parent's size), after onCreate has
	 * attached both listeners and the restored timer and flag count reach them.
	 */
	private void configBoard() {
		// Read before reassignment: this is the board of the previous activity instance, or null
		// on first launch.
		MineBoard backup = board;
		board = findViewById(R.id.board);
		// A board that never started a game has nothing to restore.
		if (backup != null && backup.isValid()) {
			board.post(new RestoreBoardRunnable(backup));
			showStart = false;
		}
	}

	private class RestoreBoardRunnable implements Runnable {
		private final MineBoard backup;
		RestoreBoardRunnable(MineBoard target) {
			this.backup = target;
		}
		@Override
		public void run() {
			// Copies the grid, game flags and timestamps into the new board, which then disposes
			// the old one.
			board.restore(backup);
		}
	}

	private void configButtons() {
		Button btn_reset = findViewById(R.id.reset_btn);
		btn_reset.setOnClickListener(new ResetClickListener());
	}

	private class ResetClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			showStartDialog();
		}
	}

	/**
	 * Shortens the formatted time by dropping leading all-zero fields. If the text starts with
	 * "00", the first field and its colon go; if the next two characters are also "00", the second
	 * field goes too. For example "00:05:07" becomes "05:07" and "00:00:42" becomes "42", while a
	 * non-zero first field keeps the full text.
	 */
	private String formateTimestamp(long mSec) {
		String stringTime = new NeoTimeFormat("hh:MM:ss").format(mSec);
		if (stringTime.charAt(0) == '0' && stringTime.charAt(1) == '0' ) {
			if (stringTime.charAt(3) == '0' && stringTime.charAt(4) == '0' ) {
				stringTime = stringTime.substring(6);
			} else stringTime = stringTime.substring(3);
		}
		return stringTime;
	}

	// Dialogs

	private void showAboutDialog() {
		Builder builder = new Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.view_about_dialog, root, false);
		builder.setView(dialogView);
		builder.show();
	}

	private class AboutClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			showAboutDialog();
		}
	}

	/**
	 * Shown at first launch and by the reset button. The buttons are looked up after show() so
	 * that each listener can hold the returned dialog and dismiss it.
	 */
	private void showStartDialog() {
		Button easy_btn, medium_btn, hard_btn;
		TextView about_btn;

		Builder builder = new Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.view_start_dialog, root, false);
		builder.setView(dialogView);

		AlertDialog alert = builder.show();

		easy_btn = dialogView.findViewById(R.id.easy_btn);
		medium_btn = dialogView.findViewById(R.id.medium_btn);
		hard_btn = dialogView.findViewById(R.id.hard_btn);
		about_btn = dialogView.findViewById(R.id.about_btn);

		easy_btn.setOnClickListener(new StartEasyListener(alert));
		medium_btn.setOnClickListener(new StartMediumListener(alert));
		hard_btn.setOnClickListener(new StartHardListener(alert));
		about_btn.setOnClickListener(new AboutClickListener());
	}

	private class StartEasyListener implements OnClickListener {
		private final AlertDialog alert;
		StartEasyListener(AlertDialog _alert) {
			this.alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			// Easy: 9 lines, 9 columns, 10 mines.
			board.reset(9, 9, 10);
		}
	}

	private class StartMediumListener implements OnClickListener {
		private final AlertDialog alert;
		StartMediumListener(AlertDialog _alert) {
			this.alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			// 16 by 16 with 30 mines here; the medium buttons of the win and lose dialogs use 40.
			board.reset(16, 16, 30);
		}
	}

	private class StartHardListener implements OnClickListener {
		private final AlertDialog alert;
		StartHardListener(AlertDialog _alert) {
			this.alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			// reset takes lines first, so this is 30 lines by 16 columns with 50 mines, while the
			// win and lose dialogs use 28 by 16 with 60.
			board.reset(30, 16, 50);
		}
	}

	private class HardRestartListener implements OnClickListener {
		private final AlertDialog alert;
		HardRestartListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(28, 16, 60);
		}
	}

	/**
	 * Opened by GameEndListener.lose; built the same way as the start dialog but without the about
	 * link.
	 */
	private void showLoseDialog() {
		Button easy_btn, medium_btn, hard_btn;

		Builder builder = new Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.view_lose_dialog, root, false);
		builder.setView(dialogView);

		AlertDialog alert = builder.show();

		easy_btn = dialogView.findViewById(R.id.easy_btn);
		medium_btn = dialogView.findViewById(R.id.medium_btn);
		hard_btn = dialogView.findViewById(R.id.hard_btn);

		easy_btn.setOnClickListener(new LoseEasyListener(alert));
		medium_btn.setOnClickListener(new LoseMediumListener(alert));
		hard_btn.setOnClickListener(new LoseHardListener(alert));
	}

	private class LoseEasyListener implements OnClickListener {
		private final AlertDialog alert;
		LoseEasyListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(9, 9, 10);
		}
	}

	private class LoseMediumListener implements OnClickListener {
		private final AlertDialog alert;
		LoseMediumListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(16, 16, 40);
		}
	}

	private class LoseHardListener implements OnClickListener {
		private final AlertDialog alert;
		LoseHardListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			// Hard here is 28 lines by 16 columns with 60 mines.
			board.reset(28, 16, 60);
		}
	}

private void showWinDialog(long mSec) {
		Button easy_btn, medium_btn, hard_btn;
		TextView timer_game;

		Builder builder = new Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.view_win_dialog, root, false);
		builder.setView(dialogView);

		AlertDialog alert = builder.show();

		easy_btn = dialogView.findViewById(R.id.easy_btn);
		medium_btn = dialogView.findViewById(R.id.medium_btn);
		hard_btn = dialogView.findViewById(R.id.hard_btn);
		timer_game = dialogView.findViewById(R.id.timer_game);
		// The label shows the shortened time from formateTimestamp. The content description
		// carries the full formatted text, so a screen reader hears every field.
		String timeString = formateTimestamp(mSec);
		timer_game.setText(this.getString(R.string.time) + ": " + timeString);
		String description = this.getString(R.string.time) + " " + new NeoTimeFormat("hh:MM:ss").format(mSec);
		timer_game.setContentDescription(description);

		easy_btn.setOnClickListener(new WinEasyListener(alert));
		medium_btn.setOnClickListener(new WinMediumListener(alert));
		hard_btn.setOnClickListener(new WinHardListener(alert));
	}

	private class WinEasyListener implements OnClickListener {
		private final AlertDialog alert;
		WinEasyListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(9, 9, 10);
		}
	}

	private class WinMediumListener implements OnClickListener {
		private final AlertDialog alert;
		WinMediumListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(16, 16, 40);
		}
	}

	private class WinHardListener implements OnClickListener {
		private final AlertDialog alert;
		WinHardListener(AlertDialog _alert) {
			alert = _alert;
		}
		@Override
		public void onClick(View view) {
			alert.dismiss();
			board.reset(28, 16, 60);
		}
	}

	// Implementations
	private class GameEndListener implements OnGameEnd {
		private TextView timer_field;
		private Handler handler;
		private long startTimestamp;
		private boolean isRunning;

		@Override
		public void win(long mSec) {
			// mSec is the board's stop timestamp minus its start timestamp, in milliseconds.
			showWinDialog(mSec);
		}
		@Override
		public void lose() {
			showLoseDialog();
		}

		class ElapsedTimeTicker implements Runnable {
			@Override
			public void run() {
				if (isRunning) {
                    long elapsedTime = System.currentTimeMillis() - startTimestamp;
                    timer_field.setText(String.valueOf(elapsedTime / MILLIS_IN_SECUND));
                    handler.postDelayed(this, MILLIS_IN_SECUND);
                }
            }
		}
	}

	/**
	 * Receives board status and forwards timing to TimeCalc. The status covers the flags still
	 * available and the start, stop or resume of the clock.
	 */
	class StatusListener implements OnStatus{		
		private final TextView flagsCount = root.findViewById(R.id.flags_count);
		private TextView timeCount = root.findViewById(R.id.time_count);
		
		private TimeCalc timerCalc = new TimeCalc();

		@Override
		public void onResume(long startTimestamp, Long stopTimestamp) {
			timerCalc.onResume(startTimestamp, stopTimestamp);
		}
		
		@Override
		public void updateFlagsCount(int count) {
			String flags_available = String.valueOf(count);
			// Pads one-character counts to two characters: 7 shows as "07", while 10 and a
			// negative count such as "-3" are left as they are.
			if (flags_available.length() == 1) flags_available = "0" + flags_available;
			flagsCount.setText(flags_available);
			String flags_contentDescription = count + " minas";
			flagsCount.setContentDescription(flags_contentDescription);
		}

		@Override
		public void start(long startTimestamp) {
			timerCalc.start(startTimestamp);
		}

		@Override
		public void stop(long stopTimestamp) {
			timerCalc.stop(stopTimestamp);
		}
		
		/**
		 * Clock that renders elapsed time into timeCount. isRunning gates rescheduling, so
		 * clearing it ends the loop at the next tick.
		 */
		private class TimeCalc implements Runnable {
					
			/**
			 * Uses the main looper so showTime touches views on the UI thread; onDestroy removes
			 * pending posts from this handler.
			 */
			private final Handler handler = new Handler(Looper.getMainLooper());
			
			private boolean isRunning;
			/**
			 * Null while the game runs; once set, showTime shows the fixed span instead of the
			 * live one.
			 */
			private Long stopTimestamp;
			private long startTimestamp;

			public void onResume(Long startTimestamp, Long stopTimestamp) {
				this.startTimestamp = startTimestamp;
				this.stopTimestamp = stopTimestamp;
				// A finished game shows its frozen time once. A running game resumes ticking from
				// its original start, so time spent during recreation is counted.
				if (stopTimestamp != null && startTimestamp != null) showTime();
				else if (startTimestamp != null) start(startTimestamp);
			}

			@Override
			public void run() {
				if (isRunning) {
					showTime();
					// Reschedules only while running; showTime clears isRunning when a stop
					// timestamp exists, which ends the loop.
					handler.postDelayed(this, MILLIS_IN_SECUND);
				}
			}

			private void showTime() {
				long mSec;
				if (stopTimestamp == null) {
					mSec = System.currentTimeMillis() - startTimestamp;
				} else {
					// For example, start 10000 and stop 75000 give 65000 ms.
					mSec = stopTimestamp - startTimestamp;
					isRunning = false;
				}
				timeCount.setText(formateTimestamp(mSec));
				timeCount.setContentDescription(new NeoTimeFormat("hh:MM:ss").format(mSec));
			}
			public void start(long  startTimestamp) {
				this.stopTimestamp = null;
				this.startTimestamp = startTimestamp;
				isRunning = true;
				// Posts rather than drawing directly, so the first tick runs through the handler
				// and then keeps reposting itself.
				handler.post(this);
			}
			public void stop(long stopTimestamp) {
				this.stopTimestamp = stopTimestamp;
				isRunning = false;
				// Draws the final time at once, because the next tick sees isRunning false and
				// draws nothing.
				showTime();
			}
		}

		
	}

}
