/*
 * Builds the Prev/Next bar once in the constructor and lets the owner change the click listeners
 * and enable each button later. The platform listeners on the buttons forward to whatever the
 * listener fields hold at click time. Listeners may therefore be set before or after the bar is
 * shown, and a null listener makes a click do nothing.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A horizontal bar with Prev and Next buttons for stepping through a list (e.g. waypoints on the
 * map).
 */
public class BidirIterController {
	public interface OnClickListener {
		void OnClick(View v);
	}

	/** The bar's id: other views of the map layout are placed relative to it. */
	public static final int BIDIR_CONTROLS_ID = 0x00b1d1;

	private LinearLayout _bidirControls;
	private Button _prevButton;
	private Button _nextButton;
	private OnClickListener _prevListener = null;
	private OnClickListener _nextListener = null;

	public BidirIterController(Context context) {
		_bidirControls = new LinearLayout(context);
		_bidirControls.setOrientation(LinearLayout.HORIZONTAL);
		// This id must stay distinct from the other view ids in the same layout, or placement
		// relative to the bar will not resolve.
		_bidirControls.setId(BIDIR_CONTROLS_ID);

		_prevButton = new Button(context);
		_prevButton.setText("< Prev");
		_prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the field at click time, so a later setPrevIterClickListener call takes
				// effect without rebuilding the button.
				if (_prevListener != null)
					_prevListener.OnClick(v);
			}
		});
		_nextButton = new Button(context);
		_nextButton.setText("Next >");
		_nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_nextListener != null)
					_nextListener.OnClick(v);
			}
		});
		// Prev is added first, so it sits to the left of Next.
		_bidirControls.addView(_prevButton);
		_bidirControls.addView(_nextButton);
	}

	public LinearLayout getBidirControls() {
		return _bidirControls;
	}

	public void setVisibility(int visibility) {
		_bidirControls.setVisibility(visibility);
	}

	public void setNextIterClickListener(OnClickListener listener) {
		_nextListener = listener;
	}

	public void setPrevIterClickListener(OnClickListener listener) {
		_prevListener = listener;
	}

	public void setPrevIterEnabled(boolean enabled) {
		_prevButton.setEnabled(enabled);
	}

	public void setNextIterEnabled(boolean enabled) {
		_nextButton.setEnabled(enabled);
	}
}
