/*
 * Makes a held button click repeatedly. A press fires one click at once and posts _repeat 400 ms
 * later. Each run reposts itself every 100 ms and then clicks, until an up or cancel removes the
 * pending Runnable and clears _downView. Every post goes to the main looper, the thread that
 * delivers touch events.
 */
package milator.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Auto-repeat for a held button: one click on press, then repeated clicks until the finger is
 * lifted or the touch is cancelled.
 */
public class RepeatListener implements View.OnTouchListener {
	private static final int INITIAL_INTERVAL = 400;
	private static final int NORMAL_INTERVAL = 100;

	private final View.OnClickListener _clickListener;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private View _downView = null;

	private final Runnable _repeat = new Runnable() {
		public void run() {
			// If a run still happens after release, the null view ends the chain there.
			if (_downView == null)
				return;
			// Reposting before the click keeps the 100 ms period counted from the start of this
			// run.
			_handler.postDelayed(this, NORMAL_INTERVAL);
			_clickListener.onClick(_downView);
		}
	};

	public RepeatListener(View.OnClickListener clickListener) {
		_clickListener = clickListener;
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Drops any chain left from an earlier press, so two chains never run at once.
			_handler.removeCallbacks(_repeat);
			_downView = view;
			view.setPressed(true);
			_handler.postDelayed(_repeat, INITIAL_INTERVAL);
			_clickListener.onClick(view);
			// Consuming the down is what makes the view receive the later up or cancel. Other
			// actions, such as move, return false.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_handler.removeCallbacks(_repeat);
			if (_downView != null)
				_downView.setPressed(false);
			_downView = null;
			return true;
		}
		return false;
	}
}
