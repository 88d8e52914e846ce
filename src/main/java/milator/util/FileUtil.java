package milator.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * File utilities
 *
 */
public class FileUtil {
    /** The following flag controls whether chart layer underneath the on sreen chart is available or not
     */
	public static final boolean ALLOW_UNDERLYING_CHART_LAYER = false;
	
	/** 
	 * The following flag is used to enable the new sharing experience.
	 */
	public static boolean NEW_SHARING_ENABLED = true;
	
	public static boolean ALLOW_PROMPT_EXPORT = true;
    
    public static boolean LEGACY_DATA_COPY_ENABLED = true;
    
    public static boolean ALLOW_DEBUG_OPTIONS = false;
    
    public static boolean AWS_FARM_TEST = false;
    
    public static final boolean SUPPORT_TOKEN_BASED_URLS = true;
    
	/**
	 * File utilities shouldn't be instantiated.
	 */
	private FileUtil() {
	
	}
	
	/**
     * Returns whether the file exists
	 * @param path to be checked
	 * @return {true} if exists
	 */
	public static boolean exists(String path)
	{
		try 
		{
            File file = new File(path);
            return file.exists();
		} catch(Exception ex) 
		{
			return false;
		}
	}

	/**
     * Returns whether the directory exists.
	 * @param path to be checked
	 * @return {true} if exists
	 */
	public static boolean directoryExists(String path)
	{
		try 
		{
            File file = new File(path);
            return file.exists() && file.isDirectory();
		} catch(Exception ex) 
		{
			return false;
		}
	}
	
	static public FileOutputStream createFile(String path, String filename,
			String ext) throws FileNotFoundException, SecurityException, IOException {
		if (!path.endsWith("/")) {
			path += "/"; 
		}
		path = path + filename + ext;
		
		File file = new File(path);
		FileOutputStream os = new FileOutputStream(file);
		os.getChannel().truncate(0);
		
		return os;
	}

	public static FileOutputStream createFile(String filePath)
	throws FileNotFoundException, SecurityException, IOException {
		File file = new File(filePath);
		FileOutputStream os = new FileOutputStream(file);
		os.getChannel().truncate(0);
		return os;
	}

	
	public static boolean createDir(String path) {
		
		if (!path.endsWith("/")) {
			path += "/";
		}
		
		File file = new File(path);
		try {
			if (!file.exists() || !file.isDirectory()) {
				return file.mkdir();
			} else {
				return true;
			}
		} catch (Exception ex) {
			ex.toString();
			Log.e("FileUtil.createDir", ex.toString());
			return false;
		} finally {
		}
	}
	
	/**
	 * Remove directories/files from provided file path
	 * 
	 * @param path File or directory path
	 * @throws IOException
	 */
	static public void deleteFolder(String path) throws IOException {
		try {
			File file = new File(path);
	
			if (file.exists()) {
				if (file.isDirectory()) {
					if (!path.endsWith("/")) {
						path += "/";
					}
					String[] files = file.list();
					for (String name : files) {
						deleteFolder(path + name);
					}
					file.delete();
				} else {
					file.delete();
				}
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
		}
	}

	/**
	 * Deletes a file at a path.
	 * @param path The file to delete
	 * @throws IOException
	 */
	public static void deleteIOneFile(String path) throws IOException {

		try {
			File file = new File(path);

			if (file.exists()) {
				file.delete();
			}	
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
		}
	}
	
	/**
	 * Converts the given path into a filen name that is safe to use on the file system
	 * @param path A path to convert
	 * @return The same string with non alphanumeric characters replaced with '_'
	 */
	static public String makeFilesystemSafe(String path) {
		char[] original = path.toCharArray();
		for (int i = 0; i < original.length; i++) {
			if ((original[i] >= 'a' && original[i] <= 'z') ||
				(original[i] >= 'A' && original[i] <= 'Z') ||
				(original[i] >= '0' && original[i] <= '9')) {
				continue;
			}
			
			original[i] = '_';
		}
		
		return new String(original);
	}
	
	/**
	 * Renames a file to a new path name
	 * @param fromPath File to rename
	 * @param toPath Destination path/name
	 * @return Whether the rename succeeded
	 */
	static public boolean rename(String fromPath, String toPath)
	{
		try
		{
			File frompath = new File(fromPath);
			File topath = new File(toPath);
			boolean res = frompath.renameTo(topath);
			return res;
		}
		catch(Exception ex)
		{
			return false;
		}
		finally {
		}
	}
	
	/**
	 * Writes a string to a file.
	 * 
	 * @param fileName File name
	 * @param content String content is UTF-8 encoded
	 */
	public static void writeStringToFile(String fileName, String content)
		throws IOException {
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(fileName);
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.getChannel().truncate(0);
			byte[] contentBytes = content.getBytes("UTF-8");
			fileOutputStream.write(contentBytes, 0, contentBytes.length);
		} catch(Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioe) {//do nothing
				}
			}
		}
	}
	
    /**
     * Creates a directory.
     * @param fullPath path.
     * @return if successful.
     */
    public static boolean createDirectory(String fullPath) {
        return createDir(fullPath);
    }
    	
	/**
	 * Reads a string from a file using the default charset.
	 * @param fileName
	 * @return
	 */
	static public String readStringFromFile(String fileName) {
		InputStream fileInputStream = null;
		try {
            File file = new File(fileName);

			if (!file.exists()) {
				return null;
			}
			
			fileInputStream = new FileInputStream(file);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] values = new byte[256];
			int readInBytes;
			while(true) {
				readInBytes = fileInputStream.read(values);
				if (-1 == readInBytes)
					break;
				buffer.write(values, 0, readInBytes);
			}
			
			return buffer.toString();
			
		} catch(Exception ex) {
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ioe) { /* ignore */}
			}
		}
	}
    
    /**
     * Writes a byte array to a file.
     * 
     * @param fileName File name
     */
    public static void writeBytesToFile(String fileName, byte[] contentBytes)
    	throws IOException {
    	FileOutputStream fileOutputStream = null;
    	
        try 
        {
			File file = new File(fileName);
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.getChannel().truncate(0);
            fileOutputStream.write(contentBytes, 0, contentBytes.length);
        } catch(Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioe) {}
			}
		}
    }
	
	/**
	 * Reads a byte array from a file.
	 * @param fileName
	 * @return
	 */
	static public byte[] readBytesFromFile(String fileName) {
		InputStream fileInputStream = null;
		try {
            File file = new File(fileName);
			
			if (!file.exists()) {
				return null;
			}
			
			fileInputStream = new FileInputStream(file);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] values = new byte[256];
			int readInBytes;
			while(true) {
				readInBytes = fileInputStream.read(values);
				if (-1 == readInBytes)
					break;
				stream.write(values, 0, readInBytes);
			}
			
			return stream.toByteArray();
			
		} catch(Exception ex) {
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ioe) { /* ignore */}
			}
		}
	}
	
    /////////////////////////////////////
    // Cat files
    /////////////////////////////////////
	
    /**
     * Appends content of one file onto output stream
     * @param os output stream
     * @param fileName file name to be written onto @param os
     * @throws IOException
     */
	private static void appendFile(OutputStream os, String fileName) throws IOException {
		InputStream is = null;
		try {
            File file = new File(fileName);
			if (!file.exists()) {
				throw new IOException("Source file to append does not exist. " + fileName);
			}
			
			is = new FileInputStream(file);
			byte[] values = new byte[256];
			int readInBytes;
			while (true) {
				readInBytes = is.read(values);
				if (-1 == readInBytes)
					break;
				os.write(values, 0, readInBytes);
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) { /* ignore */
				}
			}
		}	
	}
	
	public static void CatFiles(String targetFileName, Vector fileList) throws IOException {
		FileOutputStream fo = null;
		try {
            File file = new File(targetFileName);
			fo = new FileOutputStream(file);
			fo.getChannel().truncate(0);
			for (Enumeration e = fileList.elements(); e.hasMoreElements();) {
				appendFile(fo, ((String)e.nextElement()));
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException ioe) { /* ignore */
				}
			}
		}
	}
    
    /**
     * Copy one file onto another. Overwrite if needed.
     * @param srcAbsFileName absolute path of source file.
     * @param destAbsFileName absolute destination.
     * @throws IOException 
     */
    public static void CopyFile(String srcAbsFileName, String destAbsFileName) throws IOException {
    	FileInputStream is = null;
    	FileOutputStream os = null;
    	try {
            if (!new File(srcAbsFileName).exists()) {
				throw new IOException("Source file does not exist.");
			}
            File file = new File(destAbsFileName);
            boolean exists = file.exists();
			
            // Open the target file, overwrite it if it exists.
			os = new FileOutputStream(file);
			if (exists) {
				os.getChannel().truncate(0);
			}
			
			// Open the source
            file = new File(srcAbsFileName);
			if (!file.exists()) {
				throw new IOException("Source file does not exist.");
			}
			is = new FileInputStream(file);
			byte[] values = new byte[256];
			int readInBytes;
			while (true) {
				readInBytes = is.read(values);
				if (-1 == readInBytes)
					break;
				os.write(values, 0, readInBytes);
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) { /* ignore */
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) { /* ignore */
				}
			}
		}	
    }
    
    public static void writeStringToOutputStream(String str,
    		OutputStream os)
		throws IOException {
    	try {
      byte[] contentBytes = str.getBytes("UTF-8");
      os.write(contentBytes);    		
    	} catch(Exception ex) {
			throw new IOException(ex.toString());
		} finally {
		}
      
    }
    
    /**
	 * Creates a directory using path and *all* the subdirectories from the
	 * dirs array.
	 * 
	 * @param path
	 *            A path to append all the subdirectories to. e.g.:
	 *            /CommonFiles/Milator/
	 * @param dirs
	 *            The array of directories to append to the path. e.g.:
	 *            "US NOAA 2008_05_11", "Mississippi_River_Steamers_2007", "01BeaufortKY.KAP"
	 * @return Whether all directories were created
	 */
	public static boolean createDirsRecursively(String path, String[] dirs) {
		String curPath = path;
		
		if (!curPath.endsWith("/"))
			curPath += "/";
		
		for (int i = 0, nr = dirs.length; i < nr; ++i) {
			curPath += dirs[i];
			
			if (!curPath.endsWith("/"))
				curPath += "/";
			
			if (!FileUtil.createDir(curPath)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Gets the last part of the path. If path ends with "/", then the one before that one is 
	 * treated as the last. Strips the '/' from the result string.
	 * @param fileInfo The full path
	 * @return
	 */
	static public String getFileNameFromUrl(String fileInfo) {
    	if (fileInfo.endsWith("/")) {
    		fileInfo = fileInfo.substring(0, fileInfo.lastIndexOf('/'));
    	}
		int lastSlash = fileInfo.lastIndexOf('/');
		if (lastSlash == -1)
			throw new IllegalArgumentException("fileinfo must have a slash");
		
		return fileInfo.substring(lastSlash+1);
	}
	
	/**
	 * Remove content of a specific folder; the folder itself is kept.
	 * 
	 * @param path File or directory path
	 * @throws IOException
	 */
	public static void deleteFolderContents(String path) throws IOException {
        File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			if (!path.endsWith("/")) {
				path += "/";
			}
			String[] files = file.list();
			for (String name : files) {
				deleteFolder(path + name);
			}
		}
	}
	
	/**
	 * Return the file size for the specified file.
	 * @param path
	 * @return the length of the file in bytes, as reported by {@link File#length()}.
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		return file.length();
	}
	
	/**
	 * Extraxts the extension from the passed name.
	 * @param name The full name of a file or folder
	 * @return Name of the extension, including the '.'
	 */
	public static String getExtensionFromName(String name) {

		try {
			int lastDot = name.lastIndexOf(".");
			if (lastDot != -1) {
				return name.substring(lastDot);
			}
		} catch (Exception e) {
		}
		
		return null;
	}

	public static String readStringFromAsset(Context context, String assetName) {
		AssetManager assetManager = context.getAssets();
		InputStream is = null;
		try {
			is = assetManager.open(assetName);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] values = new byte[256];
			int readInBytes;
			while(true) {
				readInBytes = is.read(values);
				if (-1 == readInBytes)
					break;
				buffer.write(values, 0, readInBytes);
			}
			
			return buffer.toString();
		} catch (IOException ioe) {
			//internal error
			return null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch(IOException ioe) { /* ignore */ }
		}
	}
	
	// Returns the folder path of the renamed directory.
	private static String moveToTemporaryDirectory(String path) throws IOException {
		try {
			String oldPath = path;
			if (oldPath.endsWith("/")) {
				oldPath = oldPath.substring(0, oldPath.length() - 1);
			}
			path = oldPath + ".tmp" + System.currentTimeMillis();
			File oldFolder = new File(oldPath); 
			File newFolder = new File(path);
			if (oldFolder.renameTo(newFolder) == false) {
				throw new IOException("Error moveToTemporaryDirectory");
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}
		
		return path;
	}
	
	// Renames the existing folders to temporary names, then deletes them.
	public static void deleteFoldersAfterRename(Vector folderPaths) throws IOException {
		Vector lateRemovePaths = new Vector();
	    for (Enumeration e = folderPaths.elements(); e.hasMoreElements();) {
			String folderPath = (String)e.nextElement();
			if (exists(folderPath)) {
				lateRemovePaths.addElement(moveToTemporaryDirectory(folderPath));
			}
		}
		
		for (Enumeration e = lateRemovePaths.elements(); e.hasMoreElements();) {
			deleteFolder((String)e.nextElement());
		}
	}
	
	/**
	   * Copies the last-modified time of src onto dest.
	   * @param src the file whose modified time is read
	   * @param dest the file whose modified time is set
	   * @return whether the modified time was set
	   */
	private static boolean copyModifiedTime(File src, File dest) {
		try {
			return dest.setLastModified(src.lastModified());
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	   * This method copies a file from src to dest, overwriting dest if it exists.
	   * @param src the source file that will be copied.
	   * @param dest the destination file to which the src file will be copied      
	   * @param preserveModifiedTime whether dest gets the modified time of src
	   * @throws IOException if the copy fails.
	   */
	private static void CopyFile(File src, File dest, boolean preserveModifiedTime) throws IOException {
	    FileInputStream is = null;
	    FileOutputStream os = null;
	    try {
			if (!src.exists()) {
				throw new IOException("Source file does not exist.");
			}
            boolean exists = dest.exists();
			
          // Open the target file, overwrite it if it exists.
			os = new FileOutputStream(dest);
			if (exists) {
				os.getChannel().truncate(0);
			}
			
			// Open the source
			if (!src.exists()) {
				throw new IOException("Source file does not exist.");
			}
			is = new FileInputStream(src);
			byte[] values = new byte[256];
			int readInBytes;
			while (true) {
				readInBytes = is.read(values);
				if (-1 == readInBytes)
					break;
				os.write(values, 0, readInBytes);
			}
			if (preserveModifiedTime) {
				copyModifiedTime(src, dest);
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) { /* ignore */
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) { /* ignore */
				}
			}
		}	
	}
	
	/**
	   * This method copies a file from src to dest, overwriting dest if it exists,
	   * and keeps the modified time of src.
	   * @param src the source file that will be copied.
	   * @param dest the destination file to which the src file will be copied      
	   * @throws IOException if the copy fails.
	   */
	public static void CopyFile(File src, File dest) throws IOException {
	    CopyFile(src, dest, true /* preserveModifiedTime */);
	}
	
	/**
	   * This method copies a file or directory from src to dest.
	   * If src is a directory, the entire contents of that directory, including contents of
	   * all subdirectories, will be copied into dest. If the dest directory doesn't exist a 
	   * new directory will be created.
       * @param src the source file or directory that will be copied
       * @param dest the destination file or directory to which the src files will be copied      
       * @param preserveModifiedTime whether copies get the modified time of their source
       * @throws IOException if a file copy fails.
	   */
	private static void CopyFolder(File src, File dest, boolean preserveModifiedTime) throws IOException {
	    if (src.isDirectory()) {
	        //if the destLocation does not exist, create it
	        if (!dest.exists()) {
	            dest.mkdirs();
	        }

	        String list[] = src.list();
	        //iterate over all files and sub directories on the current src directory
	        for (String childName : list) {
	            //copy the src file/dir over to the dest location
	            File srcChild = new File(src,childName);
	            File destChild = new File(dest,childName);
	            CopyFolder(srcChild, destChild, preserveModifiedTime);
	        }
	        if (preserveModifiedTime) {
	        	copyModifiedTime(src, dest);
	        }
	    } else { //if not a dir, do the file copy
	        CopyFile(src,dest, preserveModifiedTime);
	    }
	}
	
	/**
	   * This method copies a file or directory from src to dest, keeping modified times.
	   * If src is a directory, the entire contents of that directory, including contents of
	   * all subdirectories, will be copied into dest. If the dest directory doesn't exist a 
	   * new directory will be created.
       * @param src the source file or directory that will be copied
       * @param dest the destination file or directory to which the src files will be copied      
       * @throws IOException if a file copy fails.
	   */
	public static void CopyFolder(File src, File dest) throws IOException {
		CopyFolder(src, dest, true /* preserveModifiedTime */);
	}
}
