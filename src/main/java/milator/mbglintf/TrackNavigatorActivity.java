package milator.mbglintf;

import android.os.Bundle;

import milator.view.ActivityWithBuiltInDialogs;

/**
 * An activity whose content is a TrackListScreenNavigator: the activity's lifecycle, the Back key
 * and the action bar's Up button are passed on to it.
 */
public abstract class TrackNavigatorActivity extends ActivityWithBuiltInDialogs {

  public TrackListScreenNavigator _trackNavigator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _trackNavigator = new TrackListScreenNavigator(this);
    setContentView(_trackNavigator);
  }

  @Override
  protected void onResume() {
    super.onResume();
    _trackNavigator.OnActivityResume();
  }

  @Override
  protected void onPause() {
    _trackNavigator.cancelBackgroundThreads();
    super.onPause();
  }

  @Override
  protected void onStop() {
    _trackNavigator.OnActivityStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    _trackNavigator.OnActivityDestroy();
    super.onDestroy();
  }

  // Back leaves the current screen for the previous one; from the map it closes the app.
  @Override
  public void onBackPressed() {
    if (_trackNavigator.handleEscapeInMapView()) {
      return;
    }
    if (_trackNavigator.popCurrentView() == -1) {
      defaultBackButtonAction();
    }
  }

  public void gotoPreviousView() {
    _trackNavigator.popCurrentView();
  }

  @Override
  protected boolean actionBarButtonClick() {
    gotoPreviousView();
    return true;
  }

  // The rating prompt and the rate-me button need the Appirater.
  @Override
  protected boolean getPromptForRating() {
    return true;
  }
}
