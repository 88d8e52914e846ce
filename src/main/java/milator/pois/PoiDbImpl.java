/*
 * Reads and writes collections of points of interest stored as gzip-compressed text files, which
 * can also be XOR-decrypted before they are decompressed. The default file lives in the map
 * database's base directory. Loading a missing default file gives an empty collection.
 * appendPoiFiles loads the destination file (or starts empty), adds every POI from each source
 * file, and writes the merged result back over the destination. Per-quad files are always read as
 * encrypted. The cache hooks store nothing and return nothing, so every load reads the file again,
 * and exceptions that are not IOException are rewrapped as IOException.
 */
package milator.pois;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;

public class PoiDbImpl extends PoiDb {
 
	/**
	 * The current and legacy default locations both use this file name, so they differ only in
	 * directory.
	 */
	private static final String DEFAULT_POI_FILE = "default.poi.gz";
    /**
     * Compared by reference in isCachedPoiCollection and unloadPoiCollection.
     */
    private PoiCollection _cachedPoiCollection;
    private String _cachedPoiFileUrl;

    
    public PoiDbImpl() {
        _cachedPoiCollection = null;
        _cachedPoiFileUrl = null;
    }

    //Get file url for default Pois file.
    public String getDefaultPoiFileUrl() {
    	//Pois are located in map database.
    	String mapDbUrl = MapDb.getInstance().getBaseDirUrl();

        // Example: a base of "/maps" becomes "/maps/default.poi.gz"; a base already ending in "/"
        // gets no second slash.
        if(!mapDbUrl.endsWith("/")) //We need a slash.
        	mapDbUrl += "/";
    	
    	String fileUrl = mapDbUrl + DEFAULT_POI_FILE;
    	return fileUrl;
    }
    
    //Get file url for default Pois file in the legacy location.
    public String getLegacyDefaultPoiFileUrl() {
    	//Pois are located in map database.
    	String mapDbUrl = MapDb.getInstance().getLegacyBaseDirUrl();

        if(!mapDbUrl.endsWith("/")) //We need a slash.
        	mapDbUrl += "/";

        String fileUrl = mapDbUrl + DEFAULT_POI_FILE;
    	return fileUrl;
    }

    
    //Save default Poi type collection
    //Full name of file is specified by getDefaultPoiFileUrl
    public void saveDefaultPois(PoiCollection pois) throws IOException {
        // A null collection is ignored, so no file is created or overwritten.
        if(pois != null) {
        	String fileUrl = getDefaultPoiFileUrl();
        	savePoisToFile(pois, fileUrl);
        }
    }
    
    //Load default Poi type collection
    //Full name of file is specified by getDefaultPoiFileUrl
    public PoiCollection loadDefaultPois() throws IOException {
    	try {
    		String fileUrl = getDefaultPoiFileUrl();
    		// A missing default file is not an error, so the first run starts from an empty
    		// collection.
    		if(!FileUtil.exists(fileUrl))
    			return PoiDb.createPoiCollection();
    		
    		return loadPoisFromFile(fileUrl, false); //Not encrypted.
       	}
    	catch(Exception ex) {    		
    		// Any failure, including an IOException from loadPoisFromFile, is rewrapped, and its
    		// message becomes the original exception's toString.
    		throw new IOException(ex.toString());
    	}
    }

    /**
     * Source URLs are read in vector order, unencrypted, and must be Strings; a non-String element
     * fails the cast and is reported as IOException. All sources are loaded before anything is
     * written, so a failing source leaves the destination file untouched.
     */
    public void appendPoiFiles(String fileUrl,
    	                       Vector sourceFileUrls) throws IOException {
    	try {
    		PoiCollection destPois;
    		if(!FileUtil.exists(fileUrl)){
    			destPois = PoiDb.createPoiCollection();
    		}
    		else {
    			destPois = loadPoisFromFile(fileUrl, false); //Default is not encrypted.
    		}

    		int numFiles = sourceFileUrls.size();
    		int k = 0;
    		while(k < numFiles) {
    			String sourceFileUrl = (String)sourceFileUrls.elementAt(k++);
    			    			
    			PoiCollection sourcePois = loadPoisFromFile(sourceFileUrl, false); //Not encrypted.
   		    			
    			int size = sourcePois.getSize();
    			int i = 0;
    			while(i < size) {
    				Poi poi = sourcePois.elementAt(i);
    				destPois.addPoi(poi);
    				++i;
    			}
    		}

    		// The destination is overwritten only after every source has been merged in memory.
    		savePoisToFile(destPois, fileUrl);
    	}    		
    	catch(IOException ex) {
    		// IOException passes through unchanged to keep its own message; only other exceptions
    		// are wrapped below.
    		throw ex;
    	}
    	catch(Exception ex) {    		
    		throw new IOException(ex.toString());
    	}
    }

    
    
    public void appendToDefaultPois(Vector sourceFileUrls) throws IOException {
    	appendPoiFiles(getDefaultPoiFileUrl(), sourceFileUrls);
     }

    //Load Poi collection from file, with possible cache usage.
    public PoiCollection loadPoisFromFile(String fileUrl, boolean encrypted) throws IOException {
    	// returnCached returns null, so the file is read on every call and each call returns a new
    	// collection.
    	PoiCollection pois = returnCached(fileUrl); //Cached?
    	if(pois != null) { //Cache hit.
    		System.out.println("POI cache hit.");
    		return pois;
    	}

    	System.out.println("POI cache miss.");

    	InputStream is = null;
    	InputStream gzis = null;
    	InputStream dis = null;

    	try {
    		File file = new File(fileUrl);
    		is = new FileInputStream(file);

    		// An encrypted file is first decrypted whole into memory and then gunzipped from that
    		// buffer; a plain file is gunzipped straight from disk, so decryption must come before
    		// decompression.
    		if(encrypted) {
    			// The buffer size passed on is the file length plus 100; for example, a 5,000-byte
    			// file gives 5,100.
    			long fileSize = file.length();
    			//Can support files upto 100 bytes less than 2gig
    			byte[] decryptedbytes =
    				EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, 
    										  is, (int)(fileSize +100));

    			dis = new ByteArrayInputStream(decryptedbytes);

    			gzis = new GZIPInputStream(dis);
    		}
    		else { //Not encrypted
    			gzis = new GZIPInputStream(is);
    		}
 			     
    	    // Uses the platform default charset, the same one the PrintStream in savePoisToFile
    	    // writes with, so text round-trips on one platform.
    	    InputStreamReader inputStreamReader = new InputStreamReader(gzis);
    	    LineNumberReader reader = new LineNumberReader(inputStreamReader);

    	    pois = PoiDb.createPoiCollection();

    		pois.unserializeFromText(reader);

    		updateCache(pois, fileUrl); //Update cache.
    	}
    	catch(Exception ex) {
    		// The URL and the cause's message are joined with no separator.
    		throw new IOException("Failed to load Poi File : " + 
    								fileUrl + ex.getMessage());
    	}
    	finally {
    		// Each close has its own try, so a failed close, or a stream still null because
    		// opening stopped early, does not skip the others.
    		try { gzis.close(); }catch(Exception ex){}
    		try { is.close(); }catch(Exception ex){}
    		try { dis.close(); }catch(Exception ex){}
    	}

    	return pois;
   }

    /**
     * Overwrites the file. The gzip trailer is written only when the stream is closed; without
     * that close, the file could not be read back.
     */
    public void savePoisToFile(PoiCollection pois, String fileUrl) throws IOException {
    	PrintStream ps = null;
    	try {
        	File file = new File(fileUrl);
        	OutputStream os = new FileOutputStream(file);
        	OutputStream gzos = new GZIPOutputStream(os);
        	ps = new PrintStream(gzos);

        	pois.serializeAsText(ps);
        	ps.close();
        	// PrintStream swallows write errors, so checkError is the only signal that writing
        	// failed; it is checked after close so that the trailer write counts too.
        	if(ps.checkError())
        		throw new IOException("Failed to write Poi File : " + fileUrl);
    	}
    	catch(Exception ex) {
    		// The IOException thrown just above is also wrapped here, so its message reaches the
    		// caller through toString.
    		throw new IOException(ex.toString());
    	}
    	finally {
    		// After a successful save this repeats flush and close on a closed stream, which has
    		// no effect; on the error path it is what closes the file.
    		if(ps != null) {
    			try {
    				ps.flush();
    				ps.close();
    			}
    			catch(Exception ex) {}
    		}		
    	}
    }


    
    /**
     * Compares identity, not equals.
     */
    public boolean isCachedPoiCollection(PoiCollection pois) {
    	return (_cachedPoiCollection == pois);
    }

    /**
     * Empties the given collection in place with removeAll, so every holder of that same reference
     * sees it empty; null is accepted.
     */
    public void unloadPoiCollection(PoiCollection pois) {    	
    	//Cached? Remove from cache.  Object can then be used for GC.
    	if(_cachedPoiCollection == pois) 
    		updateCache(null, null);
    	
    	if(pois != null)
    		pois.removeAll();
    }
    
    //Caching is disabled; nothing is stored.
    private void updateCache(PoiCollection pois, String fileUrl) {
    }
    
    
    //Caching is disabled; always a miss.
    private PoiCollection returnCached(String fileUrl) {
    	return null;
    } 
    

    /**
     * Writes the waypoint form to the given path, gzip-compressed; closing in finally writes the
     * gzip trailer.
     */
    private void saveAsWayPointGpx(PoiCollection pois, String fileUrl) 
    throws IOException {
    	DataOutputStream ps = null;
    	try {
        	OutputStream os = new FileOutputStream(fileUrl);
        	OutputStream gzos = new GZIPOutputStream(os);
        	ps = new DataOutputStream(gzos);

        	pois.serializeAsWayPoint(ps, null, null);
    	}
    	catch(Exception ex) {
    		throw new IOException(ex.toString());
    	}
    	finally {
    		if(ps != null) {
    			try {
    				ps.flush();
    				ps.close();
    			}
    			catch(Exception ex) {}
    		}		
    	}
    }
    
    /**
     * Sorts the caller's collection in place before writing, and the target path comes from the
     * track store preferences.
     */
    public void saveAsWayPointGpx(PoiCollection pois) throws IOException {
    	if(pois == null)
    		return;

		pois.sort(); //Get it in correct order.
    	
    	String fileUrl = 
    		TrackStorePreferences.getInstance().getWayPointExportFileUrl();
    	
    	saveAsWayPointGpx(pois, fileUrl);
    }

    
    //Works only with text versions
    public void loadPoisFromFileToCollection(String fileUrl, 
    										 boolean encrypted,
    										 PoiCollection pois) throws IOException {
    	// Uses the same decrypt-and-gunzip chain as loadPoisFromFile, but parses into the
    	// collection the caller passes in and skips the cache hooks.
    	InputStream is = null;
    	InputStream gzis = null;
    	InputStream dis = null;

    	try {
    		File file = new File(fileUrl);
    		is = new FileInputStream(file);

    		if(encrypted) {
    			long fileSize = file.length();
    			//Can support files upto 100 bytes less than 2gig
    			byte[] decryptedbytes =
    				EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, 
    										  is, (int)(fileSize +100));

    			dis = new ByteArrayInputStream(decryptedbytes);

    			gzis = new GZIPInputStream(dis);
    		}
    		else { //Not encrypted
    			gzis = new GZIPInputStream(is);
    		}
 			     
    	    InputStreamReader inputStreamReader = new InputStreamReader(gzis);
    	    LineNumberReader reader = new LineNumberReader(inputStreamReader);

    		pois.unserializeFromText(reader);
    	}
    	catch(Exception ex) {
    		throw new IOException("Failed to load Poi File : " + 
    								fileUrl + ex.getMessage());
    	}
    	finally {
    		try { gzis.close(); }catch(Exception ex){}
    		try { is.close(); }catch(Exception ex){}
    		try { dis.close(); }catch(Exception ex){}
    	}
    }
    
    //Load Pois for quad
    public PoiCollection loadPoisForQuad(String quadTileKey) throws IOException {
    	try {
            // A null path and a missing file both return null rather than an empty collection, so
            // callers must check for null.
            String fileUrl = MapDb.getInstance().getPoiFileUrl(quadTileKey);
            boolean result = fileUrl != null;
            if(result)
            	result = FileUtil.exists(fileUrl);
            
            if(!result)
            	return null;

            return loadPoisFromFile(fileUrl, true);
    	}
    	catch(IOException ex) {
    		throw ex;
    	}
    	catch(Exception ex) {    		
    		throw new IOException(ex.toString());
    	}
    }
}
