/*
 * Reads and writes a line-oriented key/value format: a comma-separated header line whose field
 * count sets how many lines make up one record, followed by records whose first line is the key
 * and second line the value. An instance parses a local file or an app asset, either directly
 * through execute or on another thread through run, and reports the collected Pairs with an error
 * flag and message to its listener unless cancel was called first. The static helpers write pairs
 * or bare keys in this format and parse files or in-memory strings. They return a Pair whose first
 * element is an error string, or null on success, and whose second element is the result Vector.
 */
package milator.rnccatalog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.StringUtil;

public class KeyValueFileParser implements Cancellable, Runnable
{
    /**
     * A filesystem path, or an asset name when _isassetfile is true.
     */
    private String _fileUrl;
    private boolean _err;
    private String _errMsg;
    /**
     * Volatile so that a cancel issued from another thread is seen by the checks in execute.
     */
    private volatile boolean _cancelled;
    private KeyValueFileParserListener _listener;
    /**
     * Gets one Pair(key, value) per complete record; it is created once in the constructor and
     * never cleared, so calling execute twice appends a second copy of the records.
     */
    private Vector _resultsV;
   
    private boolean _isassetfile = false;
    /**
     * Only used when _isassetfile is true; the two-argument constructor passes false and null, so
     * asset parsing needs the four-argument constructor with a Context.
     */
    private Context _callingContext = null;


    /**
     * Positions of the key and value lines within one record; lines at any later position are read
     * and discarded.
     */
    private static final short KEY_INDEX = 0;
    private static final short VALUE_INDEX = 1;
    
    public KeyValueFileParser(String url, 
                               KeyValueFileParserListener listener, 
                               boolean isassetfile, 
                               Context callingContext)
    {
        _fileUrl  = url;
        _err = false;
        _errMsg = "";
        _cancelled = false;
        _listener = listener;
        _resultsV = new Vector();
        _isassetfile = isassetfile;
        _callingContext = callingContext;
    }

    public KeyValueFileParser(String url, 
                               KeyValueFileParserListener listener)
    {
        this(url, listener, false, null);
    }

    // The header line's comma-separated column count gives the number of
    // lines per record; the first two lines of a record are key and value.
    // Errors are recorded in _err/_errMsg instead of being thrown.
    private void parseFile(String fileUrl) 
    {
        InputStream fis = null;
        
        try 
        {
            if (_isassetfile)
            {
                // Assets are opened through the Context's AssetManager, so fileUrl is then a name
                // relative to the assets folder, not a filesystem path.
                fis = _callingContext.getAssets().open(fileUrl);
            }
            else
            {
                File file = new File(fileUrl);
                fis = new FileInputStream(file);
            }
            InputStreamReader isr = new InputStreamReader(fis);
            LineNumberReader lnr = new LineNumberReader(isr);
            // The header's content is ignored apart from its field count, e.g. "key,value,desc"
            // gives ntokens 3, so each record spans three lines.
            String str = lnr.readLine();
            String[] tokens = StringUtil.split(str, ",");
            int ntokens = tokens.length;
            
            // Runs until a record cannot be completed; readLine returns null at end of input,
            // which sets err.
            while (true)
            {   
                String key = "";
                String value = "";
                
                boolean err = false;
                
                // Trace with header "key,value,desc" and lines a,1,x,b,2: the first pass reads a
                // and 1, skips x and stores (a,1); the second reads b and 2 but gets null for the
                // third line, so b is dropped and the result is just (a,1).
                for (int i=0;i<ntokens; i++)
                {
                    if (i == KEY_INDEX)
                    {
                        key = lnr.readLine();
                        if (key == null)
                        {
                            err = true;
                            break;
                        }
                        
                    }
                    else if (i == VALUE_INDEX)
                    {
                        value = lnr.readLine();
                         if (value == null)
                         {
                             err = true;
                             break;
                         }
                         
                    }
                    else 
                    {    
                        if (lnr.readLine() == null)
                        {
                            err = true;
                            break;
                        }
                    } 
                } 

                // A partially read record at the end of input is discarded, not stored.
                if (err)
                {
                    break;
                }
                else
                {
                    Pair pair = new Pair(key, value);
                    _resultsV.addElement(pair);
                }                               
            } 
        } 
        catch (java.io.EOFException eofE)
        {
        }
        catch (Exception ex)
        {
            // Messages are appended rather than replaced, and pairs read before the failure remain
            // in _resultsV and are still reported.
            _err = true;
            _errMsg += ex.toString();
        }
        finally
        {
            // Only the underlying stream is closed; that is enough to release the file or asset.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioE)
                {
                } 
            }
            
        }
    }
    
    @Override
    public void cancel()
    {
        _cancelled = true;
    }

    public boolean getCancelled()
    {
        return _cancelled;
    }

    /**
     * Runs the parse on the calling thread and then notifies the listener once; it does nothing
     * with the results if no listener was given.
     */
    public void execute()
    {
        try 
        {
            parseFile(_fileUrl);

            // Cancellation is only checked after parsing finishes; parseFile never reads
            // _cancelled, so cancel suppresses the callback but does not cut the parse short.
            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _listener.keyValueFileParsed(_resultsV,
                                                _err, _errMsg);
                }
            }
        }
        catch (Exception e)
        {
            // parseFile catches its own exceptions, so this branch is reached by other failures,
            // including one thrown from the listener's callback. The listener is then called again
            // with null results.
            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _err = true;
                    _errMsg += e.toString();
                    _listener.keyValueFileParsed(null, _err, _errMsg);
                }
            }
        }
    }
    
    @Override
    public void run()
    {
        // Lets the parser be handed to a Thread or executor so that execute runs off the caller's
        // thread.
        execute();
    }
    
    // Writes a "key,value" header followed by each pair's key and value
    // on separate lines.
    public static void writeKeyValuesToFile(String fileName, Vector keyValuesV) throws IOException
    {
        FileOutputStream outfos = null;
        PrintStream outps = null;
        
        try
        {
         // Any failure from here on, including a ClassCastException from a non-String key or
         // value, is rethrown below as an IOException carrying only the original exception's text.
         outfos = FileUtil.createFile(fileName);
         outps = new PrintStream(outfos);
         // A two-field header makes each record two lines, matching what the parsers expect for
         // key then value.
         outps.println("key,value");
         
         Enumeration e = keyValuesV.elements();
         while (e.hasMoreElements())
         {
            Pair pair = (Pair) e.nextElement();
            String key = (String) pair.first;
            String value = (String) pair.second;
            outps.println(key);
            outps.println(value);
         }
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
        finally
        {
            // Closing the PrintStream also closes outfos, so the second close has no further
            // effect; it covers the case where creating the PrintStream failed.
            if (outps != null)
            {
                try
                {
                 outps.close();
                }
                catch (Exception exx)
                {
                }   
            }
            if (outfos != null)
            {
                try
                {
                    outfos.close();
                }
                catch (Exception exx)
                {
                }
            }
        }
    }
    /**
     * Writes a one-field "key" header, so a parser reads each following line as a record whose key
     * is that line and whose value stays "".
     */
    public static void writeKeysToFile(String fileName, Vector keysV) throws IOException
    {
        FileOutputStream outfos = null;
        PrintStream outps = null;
        
        try
        {
         outfos = FileUtil.createFile(fileName);
         outps = new PrintStream(outfos);
         outps.println("key");
         
         Enumeration e = keysV.elements();
         while (e.hasMoreElements())
         {
            String key = ((String) e.nextElement());
            outps.println(key);
         }
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
        finally
        {
            if (outps != null)
            {
                try
                {
                 outps.close();
                }
                catch (Exception exx)
                {
                    
                }   
            }

            if (outfos != null)
            {
                try
                {
                    outfos.close();
                }
                catch (Exception exx)
                {
                    
                }  
            }
        }
    }
    /**
     * Re-reads a file in the record format but keeps only the keys, so files from writeKeysToFile
     * and writeKeyValuesToFile both work. The result is Pair(error message or null, Vector of key
     * Strings).
     */
    public static Pair parseKeysFromFile(String filename)
    {
        Vector resultsV = new Vector();
        InputStream fis = null;
        // The Vector is shared with retPair from the start, so keys gathered before an exception
        // are still returned alongside the error text.
        Pair retPair = new Pair(null, resultsV);
        try
        {
                    
         File file = new File(filename);
         fis = new FileInputStream(file);
         InputStreamReader isr = new InputStreamReader(fis);
         LineNumberReader lnr = new LineNumberReader(isr);
         String str = lnr.readLine();
         String[] tokens = StringUtil.split(str, ",");
         int ntokens = tokens.length;
         
         while (true)
         {   
             String key = "";
             String value = "";
             
             boolean err = false;
             
             for (int i=0;i<ntokens; i++)
             {
                 if (i == KEY_INDEX)
                 {
                     key = lnr.readLine();
                     if (key == null)
                     {
                         err = true;
                         break;
                     }
                     
                 }
                 else if (i == VALUE_INDEX)
                 {
                     value = lnr.readLine();
                      if (value == null)
                      {
                          err = true;
                          break;
                      }
                      
                 }
                 else 
                 {    
                     if (lnr.readLine() == null)
                     {
                         err = true;
                         break;
                     }
                 } 
             } // end for
             
             if (err)
             {
                 break;
             }
             else
             {
                 // The value line, if any, is read to keep the record alignment but is not kept.
                 resultsV.addElement(key);
             }                               
         } // end of while         
         
        
        }
        catch (java.io.EOFException eofE)
        {
        }
        catch (Exception e)
        {
            // Setting first marks failure; callers tell success from failure by first being null.
            retPair.first = e.toString();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioE)
                {
                } 
            }
        }
        return retPair;
    }
    /**
     * Parses text already in memory with the same record rules as parseFile, returning Pair(error
     * message or null, Vector of Pair(key, value)).
     */
    public static  Pair parseKeyValueString(String str)
    {

        Vector resultsV = new Vector();
        LineNumberReader lnr = null;
        Pair retPair = new Pair(null, resultsV);
        StringReader sr = null;
        try
        {           
         sr = new StringReader(str);
         lnr = new LineNumberReader(sr);
         String line = lnr.readLine();
         String[] tokens = StringUtil.split(line, ",");
         int ntokens = tokens.length;
         
         while (true)
         {   
             String key = "";
             String value = "";
             
             boolean err = false;
             
             for (int i=0;i<ntokens; i++)
             {
                 if (i == KEY_INDEX)
                 {
                     key = lnr.readLine();
                     if (key == null)
                     {
                         err = true;
                         break;
                     }
                 }
                 else if (i == VALUE_INDEX)
                 {
                     value = lnr.readLine();
                      if (value == null)
                      {
                          err = true;
                          break;
                      }
                      
                 }
                 else 
                 {    
                     if (lnr.readLine() == null)
                     {
                         err = true;
                         break;
                     }
                 }
               }
             if (err)
             {
                 break;
             }
             else
             {
                 // Each record becomes a new Pair; with a one-field header its value is "".
                 resultsV.addElement(new Pair(key, value));
             }                               
         } 
         
        
        }
        catch (java.io.EOFException eofE)
        {
        }
        catch (Exception e)
        {
            // As in parseKeysFromFile, records parsed before the exception stay in the returned
            // Vector.
            retPair.first = e.toString();
        }
        finally
        {
            // Closing a StringReader releases no system resource, but both are closed to match the
            // file-based parsers.
            if (lnr != null)
            {
                try
                {
                    lnr.close();
                }
                catch (Exception e)
                {
                }
            }
            if (sr != null)
            {
                try
                {
                    sr.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return retPair;        
    }
    
    /**
     * Reads the whole file into memory first, then delegates to parseKeyValueString, so large
     * files are held entirely as one String.
     */
    public static Pair parseKeyValueFile(String fileName)
    {
     
        String str = FileUtil.readStringFromFile(fileName);

        // A null read result is treated as failure; callers receive the error text and an empty
        // Vector instead of a null.
        if (str == null)
        {
            Vector resultsV = new Vector();
            return new Pair("An error occurred processing file:"+ 
                              fileName, resultsV);
        }

        return parseKeyValueString(str);
    }            
    
}
