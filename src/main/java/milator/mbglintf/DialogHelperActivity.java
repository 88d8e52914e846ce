/*
 * Base activity that lazily builds three reusable dialogs, caches them in fields and supplies them
 * to Android's managed-dialog mechanism through onCreateDialog. The three are an info alert, a
 * yes/no ask alert and an indeterminate progress dialog that the user cannot cancel. Callers first
 * call a prepare method, which sets the title, message and button listeners on the cached
 * instance, and then show that dialog by its id. removeManagedDialog clears both the cached field
 * and the framework's copy, so the next show builds a fresh instance. Subclasses can add their own
 * dialog ids starting at NEXT_DIALOG_ID.
 */
package milator.mbglintf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import milator.view.R;

public class DialogHelperActivity extends AppCompatActivity
{

  public static final int INFO_DIALOG = 1;

  public static final int ASK_DIALOG = 2;
  
  public static final int NON_CANCELLABLE_DIALOG = 3;
  
  /**
   * First id free for subclasses, since ids 1 to 3 are handled here.
   */
  public static final int NEXT_DIALOG_ID = 4;
  
  private AlertDialog _askDialog = null;
  
  /**
   * Fallback listener for both ask buttons. It dismisses ASK_DIALOG and swallows any exception,
   * for example when that dialog is not currently managed.
   */
  private DialogInterface.OnClickListener _defaultAskCallBack = new DialogInterface.OnClickListener()
  {

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      try
      {      
        dismissDialog(ASK_DIALOG);
      } catch (Exception ex)
      {
        // ignore dismiss errors
      }      
    }
    
  };
  
  private AlertDialog _infoDialog = null;
    
  private DefaultCallBack _defaultCallBack = new DefaultCallBack();
    
  ProgressDialog _nonCancellableProgressDialog = null;
    
  /**
   * The framework calls this the first time an id is shown and gets the cached instance back. Ids
   * not handled here return null.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch(id)
    {
      case INFO_DIALOG:
      {
        return getInfoDialog();
      } 
      case ASK_DIALOG:
      {
        return getAskDialog();
      } 
      case NON_CANCELLABLE_DIALOG:
      {
        return getNonCancellableProgressDialog();
      }
    }
    
    return null;
  }
  
  /**
   * The field is cleared before super.removeDialog. Without that, a later onCreateDialog would
   * hand back the old instance instead of building a new one.
   */
  public void removeManagedDialog(int id)
  {
    switch(id)
    {
      case INFO_DIALOG:
      {
        _infoDialog = null;
        break;
      } 
      case ASK_DIALOG:
      {
        _askDialog = null;
        break;
      } 
      case NON_CANCELLABLE_DIALOG:
      {
        _nonCancellableProgressDialog = null;
        break;
      }
    }
    
    super.removeDialog(id);
  }
  
  /**
   * Each removal has its own try block, so a failure on one id does not stop the others from being
   * removed.
   */
  public void removeAllManagedDialogs()
  {
    try
    {
      removeManagedDialog(INFO_DIALOG);
    } catch (Exception ex)
    {
      // ignore errors
    }    
    
    try
    {
      removeManagedDialog(ASK_DIALOG);
    } catch (Exception ex)
    {
      // ignore errors
    }    
    
    try
    {
      removeManagedDialog(NON_CANCELLABLE_DIALOG);
    } catch (Exception ex)
    {
      // ignore errors
    }    
  }
  
  /**
   * The Yes/No labels and default listener set here are only initial values.
   * prepareCustomAskDialog replaces both buttons on each call through setButton.
   */
  private AlertDialog getAskDialog()
  {
    if(_askDialog == null)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder (this);
      builder.setCancelable(true);
      
      builder.setPositiveButton("Yes", _defaultAskCallBack);
      builder.setNegativeButton("No", _defaultAskCallBack);
      _askDialog = builder.create();
    }
    
    return _askDialog;
  }
  
  /**
   * Changes the cached ask dialog whether or not it is showing, so call it before showing
   * ASK_DIALOG. A null callback falls back to the default listener, which only dismisses the
   * dialog.
   */
  public void prepareCustomAskDialog(String title, String msg, 
      String positiveText, String negativeText, 
      DialogInterface.OnClickListener okCallBack, 
      DialogInterface.OnClickListener noCallBack)
  {
    AlertDialog dialog = getAskDialog();
    
    dialog.setTitle(title);
    dialog.setMessage(msg);
    
    if (noCallBack != null)
    {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, noCallBack);
    } else
    {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, _defaultAskCallBack);
    }
    
    if(okCallBack != null)
    {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, okCallBack);
    }
    else
    {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, _defaultAskCallBack);
    }
  }
  
  /**
   * The dialog is not cancellable, so the back key does not close it. Its single negative-slot
   * button is the way out.
   */
  protected AlertDialog getInfoDialog()
  {
    if(_infoDialog == null)
    {      
      AlertDialog.Builder builder = new AlertDialog.Builder (this);
      builder.setCancelable(false);
      builder.setNegativeButton ("Cancel", _defaultCallBack);
      
      _infoDialog = builder.create();
    }
    
    return _infoDialog;
  }
  
  /**
   * The info dialog uses only the negative button slot, labelled with btnLabel. A null callback
   * means pressing it just dismisses INFO_DIALOG.
   */
  public void prepareCustomInfoDialog(String title, String msg, 
      DialogInterface.OnClickListener callBack, String btnLabel)
  {
      AlertDialog dialog = getInfoDialog();
      
      dialog.setTitle(title);
      dialog.setMessage(msg);
      
      if (callBack != null)
      {
          dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnLabel, callBack);
      } else
      {
          dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnLabel, _defaultCallBack);
      }
      
  }

  /**
   * Same as prepareCustomInfoDialog, with the button label taken from the R.string.ok resource.
   */
  public void prepareInfoDialog(String title, String msg, DialogInterface.OnClickListener callBack)
  {
       prepareCustomInfoDialog(title, msg, callBack, ViewUtil.getString(this, R.string.ok));	  	  	  
  }
    
  /**
   * Default info-dialog listener. It dismisses INFO_DIALOG and ignores any error from the dismiss.
   */
  public class DefaultCallBack implements DialogInterface.OnClickListener
  {

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      try
      {      
        dismissDialog(INFO_DIALOG);
      } catch (Exception ex)
      {
        // ignore dismiss errors
      }
    }   
    
  }
  
  /**
   * Indeterminate and not cancellable, so the user cannot close it. Code must dismiss or remove
   * NON_CANCELLABLE_DIALOG when the work ends.
   */
  ProgressDialog getNonCancellableProgressDialog()
  {
    if(_nonCancellableProgressDialog == null)
    {
      _nonCancellableProgressDialog = new ProgressDialog(this);
      _nonCancellableProgressDialog.setIndeterminate(true);
      _nonCancellableProgressDialog.setCancelable(false);
    }
    
    return _nonCancellableProgressDialog;    
  }
  
  public void prepareNonCancellableProgressDialog(String title, String msg)
  {
    ProgressDialog dlg = getNonCancellableProgressDialog();
    dlg.setTitle(title);
    dlg.setMessage(msg);
  }
}
