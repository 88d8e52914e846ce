/*
 * Builds URLs and form-encoded query strings. buildUrl chooses http or https from the
 * TrackStorePreferences setting, appends the host, an optional port and a path, then adds the
 * query produced by getUrlEncodedPostData. That query comes from a Vector of Pair entries whose
 * first and second fields are Strings, and both parts are UTF-8 encoded through URLEncoder.
 * isValidEmailAddress is a light syntactic check on the part after the '@'.
 */
package milator.util;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStorePreferences;

public class UrlUtil {

	private static String getEncodedValue(String inputStr) {
		String encodedStr = inputStr;
	    
	    try {
	    	// URLEncoder turns spaces into '+'; if encoding throws, the input is returned
	    	// unencoded.
	    	encodedStr = URLEncoder.encode (inputStr, "UTF-8"); //$NON-NLS-1$
	    } catch (Exception e) {
	    }

	    return encodedStr;
	}	

	public static String getUrlEncodedPostData(Vector getParams) {
        StringBuffer parmStringBuffer = new StringBuffer();
        boolean firstEntryDone = false;
		
		Enumeration en = getParams.elements();
		while (en.hasMoreElements()) {
			// Every element must be a Pair holding Strings or the casts throw; a null value is
			// sent as an empty value, such as "name=".
			Pair p = (Pair)en.nextElement();
			String curName = (String) p.first;
			String curval = (String) p.second;
			if (curval == null) {
				curval = "";
			}
			// The separator goes before every entry except the first: [(a,"1"), (b,"x y")] gives
			// "a=1&b=x+y".
			if (firstEntryDone) {
		    	parmStringBuffer.append("&"); //$NON-NLS-1$					
			}
			
		    parmStringBuffer.append(getEncodedValue(curName));
		    parmStringBuffer.append("=");//$NON-NLS-1$
		    parmStringBuffer.append(getEncodedValue(curval));			    
		    firstEntryDone = true;
		}
		return parmStringBuffer.toString();
	}
    
    public static String buildUrl(String host, int port, String path, Vector parms) 
    {
        StringBuffer result = new StringBuffer();

        if (TrackStorePreferences.getInstance().getUseHttpUrls()) {
            result.append("http://"); //$NON-NLS-1$
        } else {
            result.append("https://"); //$NON-NLS-1$
        }
        result.append(host);
        // A port of zero or below is left out, so the scheme's default port applies.
        if (port > 0) {
        	result.append(":");//$NON-NLS-1$
        	result.append(port);
        }
        
        // A null path becomes "/"; a non-null path is appended as given, so it needs its own
        // leading slash.
        result.append((path==null) ? "/" : path);
        if (parms != null) {
        	if (parms.size() > 0) {
        		result.append("?");//$NON-NLS-1$
        	}
            result.append(UrlUtil.getUrlEncodedPostData(parms));
        }
        return result.toString();
        
    }
    
    public static boolean isValidEmailAddress(String address) {
    	// A null address throws here. A missing '@' or one at position 0 returns false, and only
    	// the first '@' splits the local part from the domain.
    	int indexAtTheRate = address.indexOf("@");
    	
    	if (indexAtTheRate <= 0) {
    		return false;
    	}
    	
    	try {
    		address = address.substring(indexAtTheRate+1, address.length());
    	}
    	catch (Exception e) {
    		
    	}
    	
		if (address.indexOf("..") >=0) {
			return false;
		}

    	int lastDotIndex = address.lastIndexOf('.');
    	if (lastDotIndex == -1) {
    		// no dot in the domain part
    		return false;
    	}
    	
    	return true;
    }

}
