package milator.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Debug screen opened from the track list's "add tracks" action.
 */
public class TestActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("Test");
		setContentView(tv);
	}
}
