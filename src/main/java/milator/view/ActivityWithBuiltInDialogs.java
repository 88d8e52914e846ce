/*
 * Abstract base activity that hosts a fixed set of reusable managed dialogs keyed by integer ids,
 * and also sets up the action bar, installs a process-wide crash logger and forwards rating
 * events. Each dialog follows a get, prepare, show pattern. A lazy getter builds the AlertDialog
 * once and caches it in a field, a prepare method refills its title, text, button labels and
 * listeners, and the caller then calls showDialog(id), which reaches onCreateDialog and returns
 * that same cached instance. removeManagedDialog clears the cached field and the framework's
 * record together, and onPause and onSaveInstanceState drop all of them, so the next prepare
 * builds fresh dialogs. Subclasses must implement actionBarButtonClick and may override
 * customizeActionBar and getPromptForRating.
 */
package milator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.lang.reflect.Field;

import milator.appirater.Appirater;
import milator.mbglintf.MapExpiredHelper;
import milator.mbglintf.ViewUtil;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.util.Cancellable;

/**
 * Dialog Builder
 */
public abstract class ActivityWithBuiltInDialogs extends AppCompatActivity {
    /**
     * Ids run consecutively from 0 to 12; NEXT_DIALOG_ID is 13, one past the last id handled by
     * onCreateDialog and removeManagedDialog.
     */
    public static final int CANCEL_DIALOG = 0;
    public static final int INFO_DIALOG = CANCEL_DIALOG + 1;
    public static final int ASK_DIALOG = CANCEL_DIALOG + 2;
    public static final int NON_CANCELLABLE_DIALOG = CANCEL_DIALOG + 3;
    public static final int TEXT_INPUT_DIALOG = CANCEL_DIALOG + 4;
    public static final int PICK_CHOICES_DIALOG = CANCEL_DIALOG + 5;
    public static final int POI_INFO_DIALOG = CANCEL_DIALOG + 6;
    public static final int ACTIONS_LIST_DIALOG = CANCEL_DIALOG + 7;
    public static final int THREE_BUTTON_DIALOG = CANCEL_DIALOG + 8;
    public static final int FILE_DIALOG = CANCEL_DIALOG + 9;
    public static final int WEBVIEW_DIALOG = CANCEL_DIALOG + 10;
    public static final int CUSTOM_VIEW_DIALOG_1 = CANCEL_DIALOG + 11;
    public static final int CUSTOM_VIEW_DIALOG_2 = CANCEL_DIALOG + 12;
    public static final int NEXT_DIALOG_ID = CANCEL_DIALOG + 13;
    private static final int REALLY_LARGE_ID = 9999;
    /**
     * Menu item id given to the Home item that addHomeButtonToMenu adds.
     */
    protected static final int APP_HOME_BUTTON_ID = 9999;
    static final String APP_HOME_BUTTON_STR = "Home";
    /**
     * The index order matches the WAY_POINT_*_MODE constants below: 0 is current location, 1 is
     * under the cursor, 2 is entered coordinates.
     */
    public static String[] WAY_POINT_CHOICES = { "Use current location", "Under Cursor/Cross Hairs", "Enter coordinates" };
    public static final int WAY_POINT_GPS_MODE = 0;
    public static final int WAY_POINT_MANUAL_MODE = 1;
    public static final int WAY_POINT_ENTRY_MODE = 2;
    /**
     * Passed to getExpiryMessage and showLicenseExpiredDialog to choose the message text and the
     * dialog title.
     */
    public static final short SOFTWARE_EXPIRED = 0;
    public static final short MAP_EXPIRED = 1;
    /**
     * Created in onCreate only when getPromptForRating returns true; while it is null, the rating
     * helpers at the end do nothing or return false.
     */
    private Appirater _apiRater=null;
    private AlertDialog _infoDialog = null;
    /**
     * Shared listener that dismisses INFO_DIALOG; it is used when the info dialog is built and
     * whenever prepareCustomInfoDialog gets a null listener.
     */
    private DefaultCallBack _defaultCallBack = new DefaultCallBack();
    private CancellableProgressDialog _cancellableProgressDialog = null;
    private AlertDialog _askDialog = null;
    /**
     * The default Yes/No listener removes the ask dialog rather than only dismissing it, so the
     * next getAskDialog builds a new one; any exception from the removal is swallowed.
     */
    private DialogInterface.OnClickListener _defaultAskCallBack = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface arg0, int arg1) {
	    try {
		removeManagedDialog(ASK_DIALOG);
	    } catch (Exception e) {
	    }
	}
    };
    ProgressDialog _nonCancellableProgressDialog = null;
    private AlertDialog _textInputDialog = null;
    /**
     * Root of the inflated key_input_screen layout; prepareCustomTextInputDialog finds its
     * EditText and three buttons here, so getTextInputDialog must run first.
     */
    private View _textInputView = null;
    /**
     * Called with the trimmed text of the input field when a button is clicked; the dialog is not
     * dismissed for it, so the listener must close it if needed.
     */
    public interface TextInputListener {
	public void onTextEntered(String text);
    }
    /**
     * Called with ListView.getCheckedItemPosition at click time, which is -1 when no row is
     * checked; the dialog stays open.
     */
    public interface ChoiceSelectedListener {
        public void onSelected(int which);
    }
    DialogInterface.OnClickListener _defaultPickOptionCallback = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            try {
                dismissDialog(ActivityWithBuiltInDialogs.PICK_CHOICES_DIALOG);
            } catch (Exception e) {
            }
        }
    };
    private AlertDialog _pickOptionDialog = null;
    private View _pickOptionView = null;
    /**
     * Compared by reference in prepareChoicesDialog.
     */
    private String[] lastChoices = null;
    private AlertDialog _poiInfoDialog = null;
    private View _poiInfoView = null;
    /**
     * Set only in getPoiInfoDialog; it builds the entry view, fills it, and in manual mode parses
     * the typed coordinates.
     */
    private PoiInfoEntryViewBuilder _poiInfoViewBuilder = null;
    
    public interface PoiInfoDialogOkListener {
	public void leftButtonClicked (float lat, float lon, float elev, String name);
    }
    /**
     * Coordinates that the auto-filled save button reads at click time. The float overload of
     * preparePoiInfoDialog stores the given values and the String overload resets them to NaN, so
     * they always reflect the most recent prepare call.
     */
    private float _latitude = Float.NaN;
    private float _longitude = Float.NaN;
    private float _altitude = Float.NaN;
    private AlertDialog _actionsListDialog = null;
    private ListView _actionsListView = null;
    /**
     * Identity of the last actions array; the adapter and item listener are replaced only when a
     * different array is passed.
     */
    private String[] _lastActions = null;
    private AlertDialog _threeButtonDialog = null;
    private DialogInterface.OnClickListener _defaultThreeButtonCallback = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialogInterface, int which) {
	    try {
		dismissDialog(ActivityWithBuiltInDialogs.THREE_BUTTON_DIALOG);
	    } catch (Exception e) {
	    }
	}
    };
    /**
     * Used as the positive "update" button of the license dialog; it dismisses first, then hands
     * this activity to MapExpiredHelper to start the purchase path.
     */
    DialogInterface.OnClickListener _okClicked = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	    try {
		dismissDialog(THREE_BUTTON_DIALOG);
	    } catch (Exception e) {
	    }
	    MapExpiredHelper.launchActivityOrBrowserForPurchase(ActivityWithBuiltInDialogs.this); 
	}
    };
    
    /**
     * Neutral "details" button of the license dialog; it opens the renew URL with an ACTION_VIEW
     * intent after dismissing.
     */
    DialogInterface.OnClickListener _detailsClicked = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
		    try {
		    	dismissDialog(THREE_BUTTON_DIALOG);
		    } catch (Exception e) {
		    }
			String renewUrl = RestUrls.getInstance().getRenewUrl();
			
			Intent openNewActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(renewUrl));
			startActivity(openNewActivityIntent);		    
		}
	    };

   private AlertDialog _fileDialog = null;
   /**
    * Kept beside the dialog so that later prepareFileDialog calls reinit the same view instead of
    * attaching another; removeManagedDialog clears both together.
    */
   FileDialogBuilder _fileDialogBuilder = null;
   private DialogInterface.OnClickListener _dismissFileDialog = new DialogInterface.OnClickListener () {
       @Override
    public void onClick(DialogInterface arg0, int arg1) {
	try {
	    dismissDialog(ActivityWithBuiltInDialogs.FILE_DIALOG);
	} catch (Exception e) {
	}
    } 
   };
    private AlertDialog  _webViewDialog = null;
    private View _containerWebView = null;
    /**
     * Last HTML handed to prepareWebViewDialog.
     */
    private String _sourceHtml = null;
    private AlertDialog _customViewDialog_1 = null;
    /**
     * The custom view dialogs have no lazy builder; they stay null until
     * prepareDialogWithCustomView creates them.
     */
    private AlertDialog _customViewDialog_2 = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
	super.onCreate(savedInstanceState);
	// If DeviceContext setup fails, the error is shown in INFO_DIALOG, but creation carries on
	// regardless.
	if (!DeviceContext.prepareDeviceContext(this)) {
		prepareInfoDialog("Device Context Error", "An error occured preparing DeviceContext. The app will not work correctly.", null);
		showDialog(INFO_DIALOG);
	}
	if (getPromptForRating()) {
	    _apiRater = new Appirater(this);
	}
	// Defaults are applied first so the subclass hook can override them.
	prepareDefaultActionBar();
	customizeActionBar();
    // Replaces the process-wide default handler each time an activity of this class is created. It
    // logs the throwable and then passes it on to the handler that was installed before it.
    Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
    // Comparing with this class's own handler stops a second onCreate from recording it as its own
    // predecessor, which would make uncaughtException call itself without end.
    if (current != _uncaughtExceptionHandler)
        _previousUncaughtExceptionHandler = current;
    Thread.setDefaultUncaughtExceptionHandler(_uncaughtExceptionHandler);
    }
    
    /**
     * The theme must supply an action bar, because the result of getSupportActionBar is used
     * directly here.
     */
    private void prepareDefaultActionBar() {
	ActionBar actionBar = getSupportActionBar();
	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
	// Force the overflow menu even on devices with a hardware menu key
	try {
	    ViewConfiguration config = ViewConfiguration.get(this);
	    // Reflection clears the private static flag so the framework treats the device as having
	    // no hardware menu key; any failure, such as the field being absent, leaves the behaviour
	    // unchanged.
	    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	    if(menuKeyField != null) {
	        menuKeyField.setAccessible(true);
	        menuKeyField.setBoolean(config, false);
	    }
	} catch (Exception ex) {
	    // Ignore
	}	
	return;
    }
    
    /**
     * Default back handling for subclasses: finish this activity and report the event as handled.
     */
    protected boolean defaultBackButtonAction() {
        finish();
        return true;
    }
    /**
     * Adds the Home item with id APP_HOME_BUTTON_ID; it shows in the action bar when there is room
     * and goes to the overflow menu otherwise.
     */
    protected static void addHomeButtonToMenu(Menu menu) {
	MenuItem homeItem = menu.add(Menu.NONE, APP_HOME_BUTTON_ID, Menu.NONE, APP_HOME_BUTTON_STR);
	homeItem.setIcon(R.drawable.homebutton);
	MenuItemCompat.setShowAsAction(homeItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if HelloActivity is already in the task, the activities
     * above it are finished and it comes to the front instead of a new copy being stacked. Returns
     * false when startActivity throws.
     */
    protected static boolean goToHomeScreen(Activity activity) {
	try {
	    Intent intent = new Intent (activity, milator.mbglintf.HelloActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    activity.startActivity(intent);
	    return true;
	}
	catch (Exception e) {
	    return false;
	}
    }
    /**
     * Routes titles to the support action bar when one exists, and to the plain window title
     * otherwise.
     */
    @Override
    public void setTitle(CharSequence title) {
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null)
	    actionBar.setTitle(title);
        else
            super.setTitle(title);
    }
    

    /**
     * keep this open to allow for others to use it
     */
    protected void customizeActionBar() {
	return;
    }
    /**
     * Subclasses return true when they handle the action bar click.
     */
    protected abstract boolean actionBarButtonClick();	// return true if menu is handled.
    
    /**
     * Subclasses return true to have onCreate create the rating helper.
     */
    protected boolean getPromptForRating() {
	return false;
    }
   
    /**
     * Static, so all instances share one record of the handler that was installed before the first
     * install.
     */
    private static Thread.UncaughtExceptionHandler _previousUncaughtExceptionHandler = null;
    private static Thread.UncaughtExceptionHandler _uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// After logging, the throwable is passed to the earlier handler so its behaviour still
		// runs; with none recorded, only the log is written.
		Log.e("Fatal Ski: ", ex.toString(), ex);
		Log.e("Fatal Ski: ", Log.getStackTraceString(ex),ex);
		if (_previousUncaughtExceptionHandler != null)
		    _previousUncaughtExceptionHandler.uncaughtException(thread, ex);
	}};

    /**
     * Built once and cached; the "Cancel" negative button is a placeholder that
     * prepareCustomInfoDialog relabels and rewires.
     */
    protected AlertDialog getInfoDialog() {
	if (_infoDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    ActivityWithBuiltInDialogs.this);
	    builder.setCancelable(true);
	    builder.setNegativeButton("Cancel", _defaultCallBack);
	    _infoDialog = builder.create();
	    return _infoDialog;
	}
	return _infoDialog;
    }

    /**
     * The OK button lives in the negative slot, so the dialog has a single button; a null listener
     * falls back to _defaultCallBack, which only dismisses. Call before showDialog(INFO_DIALOG).
     */
    public void prepareCustomInfoDialog(String title, String infoText,
	    OnClickListener listener, String okButton) {
	AlertDialog infoDialog = getInfoDialog();
	infoDialog.setTitle(title);
	infoDialog.setMessage(infoText);
	if (listener != null)
	    infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, okButton,
		    listener);
	else
	    infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, okButton,
		    _defaultCallBack);
	// setButton on a dialog already built changes the listener only, not the shown label
	if (infoDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
	    infoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(okButton);
    }
    /**
     * Same as prepareCustomInfoDialog, with the label taken from the R.string.ok resource.
     */
    public void prepareInfoDialog(String title, String infoText,
	    OnClickListener listener) {
	prepareCustomInfoDialog(title, infoText, listener, ViewUtil.getString(this, R.string.ok));
    }
    /**
     * Returns the cached dialog if present. Otherwise it builds an indeterminate spinner that back
     * cannot cancel, so its Cancel button is the only way out.
     */
    public CancellableProgressDialog getCancellableProgressDialog() {
	if (_cancellableProgressDialog != null) {
	    return _cancellableProgressDialog;
	}

	_cancellableProgressDialog = new CancellableProgressDialog(this);
	OnClickListener cancelListener = new OnClickListener() {
	    public void onClick(DialogInterface arg0, int arg1) {
		// The Cancellable is read at click time, so a later prepareCancellableDialog changes the
		// target without a rebuild; a null Cancellable means Cancel only dismisses.
		Cancellable cancellable = _cancellableProgressDialog.getCancellable();
		if (cancellable != null) {
		    cancellable.cancel();
		}
		try {
		    dismissDialog(CANCEL_DIALOG);
		} catch (Exception e) {
		}
	    }
	};
	_cancellableProgressDialog
		.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);

	_cancellableProgressDialog.setIndeterminate(true);
	_cancellableProgressDialog
		.setCancelable(false);
	return _cancellableProgressDialog;
    }

    /**
     * Call before showDialog(CANCEL_DIALOG); it sets the texts and the Cancellable that the Cancel
     * button will cancel.
     */
    public void prepareCancellableDialog(String title, String message,
	    Cancellable cancellable) {
	CancellableProgressDialog dialog = getCancellableProgressDialog();
	dialog.setTitle(title);
	dialog.setMessage(message);
	dialog.setCancellable(cancellable);
    }

    /**
     * The framework calls this once per id until that id is removed, and each case returns the
     * cached instance, so a prepare call before showDialog fills the very dialog that is shown.
     * Ids not listed get null, as do the custom view ids when nothing was prepared for them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	switch (id) {
	case CANCEL_DIALOG:
	    return getCancellableProgressDialog();
	case INFO_DIALOG:
	    return getInfoDialog();
	case ASK_DIALOG:
	    return getAskDialog();
	case NON_CANCELLABLE_DIALOG:
	    return getNonCancellableProgressDialog();
	case TEXT_INPUT_DIALOG:
	    return getTextInputDialog();
	case PICK_CHOICES_DIALOG:
	    return getPickChoicesDialog();
	case POI_INFO_DIALOG:
	    return getPoiInfoDialog();
	case ACTIONS_LIST_DIALOG:
	    return getActionsListDialog();
	case THREE_BUTTON_DIALOG:
	    return getThreeButtonDialog();
	case FILE_DIALOG:
	    return getFileDialog();
	case WEBVIEW_DIALOG:
	    return getWebViewDialog();
        case CUSTOM_VIEW_DIALOG_1:
            return getCustomViewDialog(CUSTOM_VIEW_DIALOG_1);
        case CUSTOM_VIEW_DIALOG_2:
            return getCustomViewDialog(CUSTOM_VIEW_DIALOG_2);
	default:
	    break;
	}
	return null;
    }

    /**
     * Nulls the cached field, plus any view or builder tied to that dialog, and then calls
     * removeDialog, so the field and the framework record are cleared together and the next
     * prepare and show builds a fresh dialog.
     */
    public void removeManagedDialog(int managedDialog) {

	switch (managedDialog) {
	case CANCEL_DIALOG:
	    _cancellableProgressDialog = null;
	    break;
	case INFO_DIALOG:
	    _infoDialog = null;
	    break;
	case ASK_DIALOG:
	    _askDialog = null;
	    break;
	case NON_CANCELLABLE_DIALOG:
	    _nonCancellableProgressDialog = null;
	    break;
	case TEXT_INPUT_DIALOG:
	    _textInputDialog = null;
	    break;
	case PICK_CHOICES_DIALOG:
	    _pickOptionDialog = null;
	    break;
	case POI_INFO_DIALOG:
	    _poiInfoDialog = null;
	    break;
	case ACTIONS_LIST_DIALOG:
	    _actionsListDialog = null;
	    _actionsListView = null;
	    _lastActions = null;
	    break;
	case THREE_BUTTON_DIALOG:
	    _threeButtonDialog = null;
	    break;
	case FILE_DIALOG:
	    _fileDialogBuilder = null;
	    _fileDialog = null;
	    break;
	case WEBVIEW_DIALOG:
	    _webViewDialog = null;
	    break;
	case CUSTOM_VIEW_DIALOG_1:
	    _customViewDialog_1 = null;
	    break;
	case CUSTOM_VIEW_DIALOG_2:
	    _customViewDialog_2 = null;
	    break;
	default:
	    break;
	}
	super.removeDialog(managedDialog);
    }

    /**
     * Each removal has its own try block, so a failure for one id does not stop the others from
     * being removed.
     */
    public void removeAllManagedDialogs() {
	try
	{
	    removeManagedDialog(INFO_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(CANCEL_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(ASK_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(NON_CANCELLABLE_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(TEXT_INPUT_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(PICK_CHOICES_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(POI_INFO_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(ACTIONS_LIST_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(THREE_BUTTON_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(FILE_DIALOG);
	}
	catch(Exception e)
	{
	}
	try
	{
	    removeManagedDialog(WEBVIEW_DIALOG);
	}
	catch(Exception e)
	{
	}
    try
    {
        removeManagedDialog(CUSTOM_VIEW_DIALOG_1);
    }
    catch(Exception e)
    {
    }
    try
    {
        removeManagedDialog(CUSTOM_VIEW_DIALOG_2);
    }
    catch(Exception e)
    {
    }
    }

    /**
     * Cancelable Yes/No dialog; both placeholder buttons start with _defaultAskCallBack until
     * prepareCustomAskDialog replaces them.
     */
    private AlertDialog getAskDialog() {
	if (_askDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    ActivityWithBuiltInDialogs.this);
	    builder.setCancelable(true);
	    builder.setPositiveButton("Yes", _defaultAskCallBack);
	    builder.setNegativeButton("No", _defaultAskCallBack);
	    _askDialog = builder.create();
	    return _askDialog;
	}
	return _askDialog;
    }

    /**
     * A null listener falls back to _defaultAskCallBack, which removes the ask dialog rather than
     * only dismissing it.
     */
    public void prepareCustomAskDialog(String title, String infoText,
	    String yesButton, String noButton,
	    OnClickListener yesListener, OnClickListener noListener) {
	AlertDialog askDialog = getAskDialog();
	askDialog.setTitle(title);
	askDialog.setMessage(infoText);
	if (noListener != null)
	    askDialog.setButton(DialogInterface.BUTTON_NEGATIVE, noButton,
		    noListener);
	else
	    askDialog.setButton(DialogInterface.BUTTON_NEGATIVE, noButton,
		    _defaultAskCallBack);
	if (yesListener != null)
	    askDialog.setButton(DialogInterface.BUTTON_POSITIVE, yesButton,
		    yesListener);
	else
	    askDialog.setButton(DialogInterface.BUTTON_POSITIVE, yesButton,
		    _defaultAskCallBack);
	// setButton on a dialog already built changes the listeners only, not the shown labels
	if (askDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
	    askDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(noButton);
	if (askDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
	    askDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(yesButton);
    }

    /**
     * Fixed "Yes" and "No" labels.
     */
    public void prepareAskDialog(String title, String infoText,
	    OnClickListener yesListener, OnClickListener noListener) {
	prepareCustomAskDialog(title, infoText, "Yes", "No", yesListener, noListener);
    }

    /**
     * No buttons and not cancelable, so only code can close it, through dismissDialog or
     * removeManagedDialog.
     */
    ProgressDialog getNonCancellableProgressDialog() {
	if (_nonCancellableProgressDialog != null) {
	    return _nonCancellableProgressDialog;
	}

	_nonCancellableProgressDialog = new ProgressDialog(this);

	    _nonCancellableProgressDialog.setIndeterminate(true);
	_nonCancellableProgressDialog
		.setCancelable(false);
	return _nonCancellableProgressDialog;
    }

    public void prepareNonCancellableProgressDialog(String title, String message) {
	ProgressDialog dialog = getNonCancellableProgressDialog();
	dialog.setTitle(title);
	dialog.setMessage(message);
    }

    /**
     * Not cancelable; closing depends on the button listeners that prepareCustomTextInputDialog
     * installs.
     */
    private AlertDialog getTextInputDialog() {
	if (_textInputDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Placeholder title and message; prepareCustomTextInputDialog overwrites both before the
	    // dialog is shown.
	    builder.setTitle("blah");
	    builder.setMessage("foo");
	    builder.setCancelable(false);

	    LayoutInflater inflator = getLayoutInflater();
	    _textInputView = inflator.inflate(R.layout.key_input_screen, null);
	    builder.setView(_textInputView);
	    _textInputDialog = builder.create();
	    return _textInputDialog;
	}
	return _textInputDialog;
    }

    /**
     * Buttons 1 and 2 are always shown, and button 3 only when numButtons is greater than 2, so
     * with 2 its label and callback have no visible effect. Each callback gets the trimmed input,
     * for example "  Lift 3 " arrives as "Lift 3", and a null callback makes its button only
     * dismiss.
     */
    public void prepareCustomTextInputDialog(int numButtons, 
					     String button1String, String button2String, String button3String, 
	    String title, String message, String defaultString,
	    TextInputListener okCallBack, TextInputListener cancelCallBack,
	    TextInputListener thirdButtonCallBack) {
	AlertDialog dialog = getTextInputDialog();
	dialog.setTitle(title);
	dialog.setMessage(message);
	final EditText input = (EditText) _textInputView.findViewById(R.id.inputKey);
	Button button1 = (Button) _textInputView.findViewById(R.id.button1);
	button1.setText(button1String);
	Button button2 = (Button) _textInputView.findViewById(R.id.button2);
	button2.setText(button2String);
	Button button3 = (Button) _textInputView.findViewById(R.id.button3);
	if (numButtons > 2) {
	    if (button3.getVisibility() != View.VISIBLE)
	    {
		button3.setVisibility(View.VISIBLE);
	    }
	    button3.setText(button3String);
	}
	else if (button3.getVisibility() != View.GONE)
	{
	    button3.setVisibility(View.GONE);
	    
	    
	}
	// A null default leaves whatever text the cached view still holds from its last use, until the
	// dialog is removed.
	if (defaultString != null)
	    input.setText(defaultString);

	if (okCallBack != null)
	    button1.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    String text = input.getText().toString().trim();
		    okCallBack.onTextEntered(text);
		}
	    });
	else
	    button1.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    try {
			dismissDialog(TEXT_INPUT_DIALOG);
		    } catch (Exception e) {
		    }
		}
	    });
	if (cancelCallBack != null)
	    button2.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    String text = input.getText().toString().trim();
		    cancelCallBack.onTextEntered(text);
		}
	    });
	else
	    button2.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    try {
			dismissDialog(TEXT_INPUT_DIALOG);
		    } catch (Exception e) {
		    }
		}
	    });
	if (thirdButtonCallBack != null)
	    button3.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    String text = input.getText().toString().trim();
		    thirdButtonCallBack.onTextEntered(text);
		}
	    });
	else
	    button3.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    try {
			dismissDialog(TEXT_INPUT_DIALOG);
		    } catch (Exception e) {
		    }
		}
	    });
    }
    /**
     * Shows two buttons, OK and Cancel; the delete label is passed but its button stays hidden
     * because numButtons is 2.
     */
    public void prepareTextInputDialog(String title, String message,
	    String defaultString, TextInputListener okCallBack,
	    TextInputListener cancelCallBack) {
	prepareCustomTextInputDialog(2, ViewUtil.getString(this, R.string.ok), ViewUtil.getString(this, R.string.cancel), 
		ViewUtil.getString(this, R.string.delete), title, message,
		defaultString, okCallBack, cancelCallBack, null);

    }

    /**
     * Not cancelable; the OK and Cancel listeners set by prepareChoicesDialog decide when it
     * closes.
     */
    private AlertDialog getPickChoicesDialog() {
        if (_pickOptionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("blah");
            builder.setCancelable(false);

            LayoutInflater inflator = getLayoutInflater();
            _pickOptionView = inflator.inflate(R.layout.pick_choices, null);
            builder.setView(_pickOptionView);
            _pickOptionDialog = builder.create();
            return _pickOptionDialog;
        }
        return _pickOptionDialog;
    }
    /**
     * Fills the single-choice list with choices. A previousSelectionIndex of -1 leaves no row
     * checked, and, for example, 2 pre-checks the third choice.
     */
    public void prepareChoicesDialog(final String[] choices, String title,
	    final ChoiceSelectedListener okCallBack,
	    final ChoiceSelectedListener cancelCallBack,
	    int previousSelectionIndex) {
        AlertDialog dialog = getPickChoicesDialog();
        dialog.setTitle(title);
        Button okButton = (Button) _pickOptionView.findViewById(R.id.button1);
        Button cancelButton = (Button) _pickOptionView.findViewById(R.id.button2);
        final ListView listView = (ListView) _pickOptionView.findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setItemsCanFocus(false);
        // Compared by reference: a new ArrayAdapter replaces the list contents, and the pre-check
        // is applied only when this branch runs.
        if (choices != lastChoices) {
            ArrayAdapter<String> itemAdapter = new ArrayAdapter<String> (this, 
            	    android.R.layout.simple_list_item_single_choice, choices);
        listView.setAdapter(itemAdapter);
        if (previousSelectionIndex != -1 ) {
            listView.setItemChecked(previousSelectionIndex, true);
        }
        }
        if (okCallBack != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The checked position is read when the button is clicked, so it reflects what
                    // the user last tapped.
                    int selectedItem = listView.getCheckedItemPosition();
                    okCallBack.onSelected(selectedItem);
                }
            });
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismissDialog(PICK_CHOICES_DIALOG);
                    } catch (Exception e) {
                    }
                }
            });
        }
        if (cancelCallBack != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int selectedItem = listView.getCheckedItemPosition();
                    cancelCallBack.onSelected(selectedItem);
                }
            });
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismissDialog(PICK_CHOICES_DIALOG);
                    } catch (Exception e) {
                    }
                }
            });
        }
        
    }

    /**
     * The entry view is built once with the dialog; prepare methods call this first so that
     * _poiInfoViewBuilder and _poiInfoView exist.
     */
    AlertDialog getPoiInfoDialog() {
	if (_poiInfoDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Poi Info");
	    builder.setCancelable(false);

	    _poiInfoViewBuilder = new PoiInfoEntryViewBuilder(this);
	    _poiInfoView = _poiInfoViewBuilder.getView();
	    builder.setView(_poiInfoView);
	    _poiInfoDialog = builder.create();
	    return _poiInfoDialog;
	}
	return _poiInfoDialog;
    }
    /**
     * This overload always uses auto-filled mode. Save passes the stored coordinates and the
     * untrimmed name to okCallBack without dismissing; Cancel always dismisses.
     */
    public void preparePoiInfoDialog(
	    String input_helpMessage, String input_initPoiName,
	    float input_latitude, float input_longitude, float input_elevation,
	    String okButtonString,  String cancelButtonString,
	    final PoiInfoDialogOkListener okCallBack) {
	_latitude = input_latitude;
	_longitude = input_longitude;
	_altitude = input_elevation;
	// Called only for its side effect of creating the cached view and builder.
	getPoiInfoDialog();
	EditText nameField;
	Button saveButton, cancelButton;
	_poiInfoViewBuilder.setUpAutoFilledMode (input_helpMessage, input_initPoiName, input_latitude, input_longitude, input_elevation);
	nameField = (EditText) _poiInfoView.findViewById(R.id.name);
	saveButton = (Button) _poiInfoView.findViewById(R.id.save);
	saveButton.setText(okButtonString);
	cancelButton = (Button) _poiInfoView.findViewById(R.id.cancel);
	cancelButton.setText(cancelButtonString);
	cancelButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		try {
		    dismissDialog(POI_INFO_DIALOG);
		} catch (Exception e) {
		}
	    }
	});
	if (okCallBack != null) {
	    final EditText input = nameField;
	    saveButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    String text = input.getText().toString();
		    okCallBack.leftButtonClicked (ActivityWithBuiltInDialogs.this._latitude,  
			    ActivityWithBuiltInDialogs.this._longitude,
			    ActivityWithBuiltInDialogs.this._altitude, text);
		}
	    });
	} else {
	    saveButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    try {
			dismissDialog(POI_INFO_DIALOG);
		    } catch (Exception e) {
		    }
		}
	    });
	}
    }
    /**
     * With autoFillMode the builder shows the given strings and the save listener passes the
     * stored fields, which this overload has just set to NaN. Without it the user types the
     * coordinates, and they are parsed when Save is clicked.
     */
    public void preparePoiInfoDialog(
            String input_helpMessage, String input_initPoiName,
            String input_latitude, String input_longitude, String input_elevation,
            String okButtonString,  String cancelButtonString,
            final PoiInfoDialogOkListener okCallBack, boolean autoFillMode) {
        _latitude = Float.NaN;
        _longitude = Float.NaN;
        _altitude = Float.NaN;
        getPoiInfoDialog();
        EditText nameField;
        Button saveButton, cancelButton;
        if (autoFillMode)
        	_poiInfoViewBuilder.setUpAutoFilledMode (input_helpMessage, input_initPoiName, input_latitude, input_longitude, input_elevation);
        else
        	_poiInfoViewBuilder.setUpManualEnteredMode(input_helpMessage);
        nameField = (EditText) _poiInfoView.findViewById(R.id.name);
        saveButton = (Button) _poiInfoView.findViewById(R.id.save);
        saveButton.setText(okButtonString);
        cancelButton = (Button) _poiInfoView.findViewById(R.id.cancel);
        cancelButton.setText(cancelButtonString);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	try {
        	    dismissDialog(POI_INFO_DIALOG);
        	} catch (Exception e) {
        	}
            }
        });
        if (okCallBack != null) {
            final EditText input = nameField;
            if (autoFillMode) {
            saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    String text = input.getText().toString();
        	    okCallBack.leftButtonClicked (ActivityWithBuiltInDialogs.this._latitude,  
        		    ActivityWithBuiltInDialogs.this._longitude,
        		    ActivityWithBuiltInDialogs.this._altitude, text);
        	}
            });
            } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    // the dialog stays up while the entered coordinates are invalid
        	    if ( _poiInfoViewBuilder.readInputLatLong() ) {
        		String text = input.getText().toString();
        		float inLat = _poiInfoViewBuilder.getLatitude();
        		float inLon = _poiInfoViewBuilder.getLongitude();
        		// Elevation is NaN in manual mode because only latitude and longitude are read
        		// from the input.
        		okCallBack.leftButtonClicked (inLat,  
        			inLon, Float.NaN, text);
        	    }
        	}
            });  
            }
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    try {
        		dismissDialog(POI_INFO_DIALOG);
        	    } catch (Exception e) {
        	    }
        	}
            });
        }
    }

    /**
     * A plain ListView is created in code for the list; the dialog is cancelable, so back closes
     * it.
     */
    private AlertDialog getActionsListDialog() {
	if (_actionsListDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("");
	    builder.setCancelable(true);
	    _actionsListView = new ListView(this);
	    builder.setView(_actionsListView);
	    _actionsListDialog = builder.create();
	    return _actionsListDialog;
	}
	return _actionsListDialog;
    }
    /**
     * The listener gets the usual AdapterView arguments, including the clicked position; it must
     * dismiss the dialog itself.
     */
    public void prepareActionsListDialog(final String[] actions, final String title, 
	    final AdapterView.OnItemClickListener listener) {
	AlertDialog dialog = getActionsListDialog();
	dialog.setTitle(title);

	// Passing the same array again keeps the existing adapter and item listener, including the
	// listener from the earlier call.
	if (actions != _lastActions) {
	    _lastActions = actions;
	    ArrayAdapter<String> itemAdapter = new ArrayAdapter<String> (this, 
		    android.R.layout.simple_list_item_1, actions);
	    _actionsListView.setAdapter(itemAdapter);
	    _actionsListView.setOnItemClickListener(listener);
	}
    }

    /**
     * Not cancelable; each of the three buttons starts with the default listener, which only
     * dismisses.
     */
    private AlertDialog getThreeButtonDialog() {
	if (_threeButtonDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    ActivityWithBuiltInDialogs.this);
	    builder.setCancelable(false);
	    builder.setPositiveButton("Yes", _defaultThreeButtonCallback);
	    builder.setNegativeButton("No", _defaultThreeButtonCallback);
	    builder.setNeutralButton("Cancel", _defaultThreeButtonCallback);
	    _threeButtonDialog = builder.create();
	    return _threeButtonDialog;
	}
	return _threeButtonDialog;
    }

    /**
     * Positive, negative and neutral buttons get the yes, no and cancel labels; any null listener
     * falls back to _defaultThreeButtonCallback, which only dismisses.
     */
    void prepareThreeButtonDialog(String title, String infoText, 
	    String yesButton, String noButton, String cancelButton,
	    OnClickListener yesListener, OnClickListener noListener, OnClickListener cancelListener) {
	final AlertDialog threeButtonDialog = getThreeButtonDialog();
	threeButtonDialog.setTitle(title);
	threeButtonDialog.setMessage(infoText);
	if (noListener != null)
	    threeButtonDialog.setButton(DialogInterface.BUTTON_NEGATIVE, noButton,
		    noListener);
	else
	    threeButtonDialog.setButton(DialogInterface.BUTTON_NEGATIVE, noButton,
		    _defaultThreeButtonCallback);
	if (yesListener != null)
	    threeButtonDialog.setButton(DialogInterface.BUTTON_POSITIVE, yesButton,
		    yesListener);
	else
	    threeButtonDialog.setButton(DialogInterface.BUTTON_POSITIVE, yesButton,
		    _defaultThreeButtonCallback);
	if (cancelListener != null)
	    threeButtonDialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelButton,
		    cancelListener);
	else
	    threeButtonDialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelButton,
		    _defaultThreeButtonCallback);
    }
    /**
     * The rating helper is told first; then every managed dialog is removed, so a dialog open at
     * pause time is closed and must be prepared again after resume.
     */
    @Override
    protected void onPause() {
    if (_apiRater != null) {
        _apiRater.OnActivityPause();
    }
	removeAllManagedDialogs();
	super.onPause();
    }

    /**
     * Removing the dialogs before super.onSaveInstanceState leaves no managed dialogs for the
     * framework to save and recreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    if (_apiRater != null) {
        _apiRater.OnActivityPause();
    }
	removeAllManagedDialogs();
	super.onSaveInstanceState(outState);
    }
    /**
     * Any expiryType other than SOFTWARE_EXPIRED or MAP_EXPIRED yields the empty string.
     */
    public static String getExpiryMessage(short expiryType) {
	if (expiryType == SOFTWARE_EXPIRED) {
	    return "Your season pass has expired.  We have to disable certain features to meet our licensing obligations. " +
		   "For details/renewal, please click Details or visit " +
		    RestUrls.getInstance().getRenewUrl();
	}
	if (expiryType == MAP_EXPIRED) {
	    return "Your chart has expired. If you have purchased map/chart upgrade, simply re-download the chart. " +
		   "We have to disable certain features to meet our licensing obligations. " +
		    "For details/renewal, please click Details or visit " +
		    RestUrls.getInstance().getRenewUrl();
	}
	return "";
    }
    /**
     * The title is chosen only for MAP_EXPIRED; every other value gets "License Expired". The
     * positive "update" button runs _okClicked, the negative "cancel" button falls back to plain
     * dismiss, and the neutral "details" button runs _detailsClicked.
     */
    public void showLicenseExpiredDialog (final short expiryType) {
	final String title = expiryType == MAP_EXPIRED ? "Old / Expired Chart" : "License Expired";	
	final String details = getExpiryMessage(expiryType);
	AppType.getInAppBillingNeeded();
	prepareThreeButtonDialog(title, 
		details,
		ViewUtil.getString(this, R.string.update),
		ViewUtil.getString(this, R.string.cancel),
		ViewUtil.getString(this, R.string.details),
		_okClicked, null, _detailsClicked);
	showDialog (THREE_BUTTON_DIALOG);	
    }
    /**
     * The neutral Cancel button is added after create; the file list view is attached later by
     * prepareFileDialog.
     */
    private AlertDialog getFileDialog() {
	if (_fileDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    ActivityWithBuiltInDialogs.this);
	    builder.setTitle("Select File");
	    builder.setCancelable(true);
	    _fileDialog = builder.create();
	    _fileDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel",
		    _dismissFileDialog);
	    return _fileDialog;
	}
	return _fileDialog;
    }
    /**
     * The first call after a removal builds a FileDialogBuilder and attaches its view, and later
     * calls reinit that same builder with the new file and listener.
     */
    void prepareFileDialog(File file, FileDialogBuilder.FileSelectedListener listener) {
	AlertDialog dialog = getFileDialog();
	if (_fileDialogBuilder == null) {
	    _fileDialogBuilder = new FileDialogBuilder(this, file, listener);
	    dialog.setView(_fileDialogBuilder.getView());
	} else {
	    _fileDialogBuilder.reinit(file, listener);
	}
    }
    /**
     * Cancelable, so back also closes it; the title placeholder is overwritten by
     * prepareWebViewDialog.
     */
    private AlertDialog getWebViewDialog() {
	if (_webViewDialog == null) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("blah");
	    builder.setCancelable(true);

	    LayoutInflater inflator = getLayoutInflater();
	    _containerWebView = inflator.inflate(R.layout.about_info, null);
	    builder.setView(_containerWebView);
	    _webViewDialog = builder.create();
	    return _webViewDialog;
	}
	return _webViewDialog;
    }
    /**
     * Call before showDialog(WEBVIEW_DIALOG). The HTML is loaded through loadDataWithBaseURL as text/html.
     * The OK button forwards to okCallBack, which must dismiss; without a callback the button only
     * dismisses.
     */
    public void prepareWebViewDialog(String title, String html, String textString, 
	    final View.OnClickListener okCallBack) {
	AlertDialog dialog = getWebViewDialog();
	dialog.setTitle(title);

	// The OK button, the WebView and the text line all come from the inflated about_info layout.
	Button button = (Button) _containerWebView.findViewById(R.id.okButton);
	WebView webView = (WebView) _containerWebView.findViewById(R.id.about_info_text);
	_sourceHtml = html;
	webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	if (okCallBack != null)
	    button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    okCallBack.onClick(v);
		}
	    });
	else
	    button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    try {
			dismissDialog(WEBVIEW_DIALOG);
		    } catch (Exception e) {
		    }
		}
	    });
	// A plain text line shown beside the HTML content.
	TextView tv = (TextView) _containerWebView.findViewById(R.id.textline);
	tv.setText(textString);
    }
    /**
     * Returns null when getPromptForRating returned false at creation.
     */
    public Appirater getAppirater() {
        return _apiRater;
    } 
    @Override
    protected void onResume() {
        super.onResume();
    }
    public boolean significantEventForRating(int significantEvent) {
        return significantEventForRating(significantEvent, true);
    }
    /**
     * Forwards the event to the rating helper and returns its result, or false when there is no
     * helper.
     */
    public boolean significantEventForRating(int significantEvent, boolean showPopup) {
        if (_apiRater != null) {
            return _apiRater.userDidSignificantEvent(showPopup, significantEvent);
        } else return false;
    }
    public void userClickedOnPermanentRatemeButton() {
        if (_apiRater != null) {
            _apiRater.userClickedOnPermanentRatemeButton();
        }
    }
    public boolean makePermanentRatingButtonVisible() {
        if (_apiRater != null) {
            return _apiRater.makePermanentRatingButtonVisible();
        }
        return false;
        
    }
    /**
     * Returns only what prepareDialogWithCustomView stored; with nothing prepared, onCreateDialog
     * hands null to the framework for these ids.
     */
    private AlertDialog getCustomViewDialog(int which) {
	if (which == CUSTOM_VIEW_DIALOG_1) {
		return _customViewDialog_1;
	} else if (which == CUSTOM_VIEW_DIALOG_2) {
		return _customViewDialog_2;
	} else
		return null; // wrong id

    }
    /**
     * Builds a new dialog on every call, with no caching. Cancelling or dismissing it calls
     * removeManagedDialog, which nulls the field, so each showing needs a new prepare first. Any
     * cvdIndex other than the two custom ids builds nothing and stores nothing.
     */
    private void prepareDialogWithCustomView (String title, View customView, boolean cancelable, int cvdIndex) {
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
            builder.setTitle(title);
            builder.setCancelable(cancelable);
            builder.setView(customView);
            if (cvdIndex == CUSTOM_VIEW_DIALOG_1) {
        	_customViewDialog_1 = builder.create();
                AlertDialog _dialog = _customViewDialog_1;
                if (_dialog != null) {
                    _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface paramDialogInterface) {
                            ActivityWithBuiltInDialogs.this.removeManagedDialog(CUSTOM_VIEW_DIALOG_1);
                        }
                    });
                    _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface paramDialogInterface) {
                            ActivityWithBuiltInDialogs.this.removeManagedDialog(CUSTOM_VIEW_DIALOG_1);
                        }
                    });
                }
            } else if (cvdIndex == CUSTOM_VIEW_DIALOG_2) {
                _customViewDialog_2 = builder.create();
                AlertDialog _dialog = _customViewDialog_2;
                if (_dialog != null) {
                    _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface paramDialogInterface) {
                            ActivityWithBuiltInDialogs.this.removeManagedDialog(CUSTOM_VIEW_DIALOG_2);
                        }
                    });
                    _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface paramDialogInterface) {
                            ActivityWithBuiltInDialogs.this.removeManagedDialog(CUSTOM_VIEW_DIALOG_2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Always cancelable; call before showDialog(CUSTOM_VIEW_DIALOG_1).
     */
    public void prepareDialogWithCustomView_1 (String title, View customView) {
        prepareDialogWithCustomView(title, customView, true, CUSTOM_VIEW_DIALOG_1);
    }
    /**
     * Always cancelable; call before showDialog(CUSTOM_VIEW_DIALOG_2).
     */
    public void prepareDialogWithCustomView_2 (String title, View customView) {
        prepareDialogWithCustomView(title, customView, true, CUSTOM_VIEW_DIALOG_2);
    } 
    /**
     * An inner, non-static class, so it can reach this activity's dismissDialog; any exception
     * from the dismiss is swallowed.
     */
    public class DefaultCallBack implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface arg0, int arg1) {
	    try {
		dismissDialog(INFO_DIALOG);
	    } catch (Exception e) {
	    }
	}
    }
}
