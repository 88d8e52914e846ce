package milator.mbglintf;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.view.ActivityWithBuiltInDialogs;

class AboutScreenHelper
{

    private static final String COPYRIGHT_SIGN = "\u00A9";

	
    /**
     * The activity has two roles: it supplies the package manager for the version lookup and it
     * hosts the dialog.
     */
    private ActivityWithBuiltInDialogs _activity;
	
    AboutScreenHelper(ActivityWithBuiltInDialogs activity) { _activity = activity;}
    
    /**
     * Looks up this package's versionName. Any exception during the lookup leaves the empty
     * string, so the title then reads "Name (v)".
     */
    private String getVersionName()
    {
    	String versionName = "";
    	try
    	{
    		versionName = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(),0).versionName;
    	}
    	catch (Exception ex) {} // ignore
    	
    	return versionName;
    }
    
    private String getAppName()
    {
      return AppType.getAppName();
    }

    /**
     * Shows the about box by filling the activity's web-view dialog with title, HTML tips and
     * footer, then showing it by its id.
     */
    void aboutAction() 
    {      
    	String aboutTitle = getAboutTitle();
    	
    	String tip = "<table><tr><td><b>Help/Tips</a></td></tr>"
    		+ "<tr<td><ul>"
    		+ " <li>Start by adding your favorite charts via <b>'Add Maps+'</b></li><br>"
            + "<li>For demo videos/help/FAQs visit <a href=\"http://www.samplemaps.example\">Sample Maps (samplemaps dot example) </a></li><br>"
    		+ "<li>Open the chart and press <b>menu button</b> to access all features</li> <br>"
            + "<li>For support email us at <b>support AT samplemaps dot example</b>.</a></li><br>"
            + " <li>Select <b>'Help/About Us'</b> to view this message any time.</li><br>"
    		+ " </ul></td></tr></table>";
    	            
    	_activity.prepareWebViewDialog(aboutTitle, tip,
    			getCopyRightMessage(), null);
    			
    	// web view dialog
    	_activity.showDialog(ActivityWithBuiltInDialogs.WEBVIEW_DIALOG);
    			
    }

    /**
     * For app name "Maps" and version "2.1", this returns "Maps (v2.1)".
     */
    private String getAboutTitle()
    {
    	StringBuffer buffPlus = new StringBuffer();
    	
    	
    	String versionName = getVersionName();
    	String appName = getAppName();
    	RestUrls restUrls = RestUrls.getInstance();
    	buffPlus.append(appName + " (v" + versionName + ")");
    	
    	return buffPlus.toString();
    }
    
    private String getCopyRightMessage()
    {
      return "Copyright " + COPYRIGHT_SIGN 
        + " 2009 Sample Maps Inc. All Rights Reserved. This product has been derived in "
        + "part from material from 3rd Parties. For detailed copyright notices and "
        + "acknowledgements of 3rd parties, please visit http://www.samplemaps.example/main/tos";
    }
    
    /**
     * Builds one plain-text line from the app name, the version, and the support email and website
     * taken from RestUrls.
     */
    private String getAboutMessage()
    {    	
       
    	StringBuffer buffPlus = new StringBuffer();
    	
    	String versionName = getVersionName();
    	String appName = getAppName();
    	RestUrls restUrls = RestUrls.getInstance();
    	buffPlus.append(appName + " Version " + versionName + ":");
    	buffPlus.append("For technical support, please email " 
    			+ restUrls.getSupportEmail()
    			+ " or visit "
    			+ restUrls.getWebsite()
    			+ ".");
    	
    	return buffPlus.toString();
    }
}
