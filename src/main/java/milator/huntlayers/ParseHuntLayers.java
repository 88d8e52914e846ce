/*
 * Parses a line-based text export into a three-level tree in which regions hold user layers and
 * user layers hold actual layers. parseLineByLineStringToHuntLayers wraps the string in a
 * LineNumberReader, and unserializeFromText scans it for marker lines. Each marker hands the
 * reader to a section parser, which reads a count line and the fields it needs, then skips
 * whatever remains of that section. A new section attaches to the most recently parsed parent, so
 * markers must come in region, user layer, actual layer order. Tag sections are not kept in the
 * tree; they go to the UserLayerPreferences singleton under the last actual layer's id.
 */
package milator.huntlayers;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.util.Pair;

/**
 * Groups the text parser with the concrete model classes it builds;
 * parseLineByLineStringToHuntLayers is its public entry point.
 */
class ParseHuntLayers {

    /**
     * Keeps no state between calls; each method works only on the reader passed in and moves it
     * past the lines of one section.
     */
    static class ParseHuntLayersTextFile {
        /**
         * Section-opening markers; unserializeFromText compares whole lines against them and
         * ignores any other line found between sections.
         */
        private static final String STATE_START = "__#@$__start:state";
        private static final String USER_LAYER_START = "__#@$__start:user_layer";
        private static final String ACTUAL_LAYER_START = "__#@$__start:layer";
        private static final String LAYER_TAGS_START = "__#@$__start:ltags";
        /**
         * Only parseLayerTags consumes this closing marker; the other sections are sized by their
         * count line instead.
         */
        private static final String LAYER_TAGS_END = "__#@$__end:ltags";

        /**
         * The count line gives how many lines follow it; the first two are the region id and the
         * name, and the rest are skipped. For example, a count of 4 reads the id and name and
         * skips 2 lines, while a count below 2 skips nothing. A non-numeric count throws
         * NumberFormatException, which parseTextString turns into a null result.
         */
        HuntRegionImpl parseState(LineNumberReader bs) throws IOException {
            int numEntries = Integer.parseInt(bs.readLine());
            String regionid = bs.readLine();
            String name = bs.readLine();
            HuntRegionImpl state = new HuntRegionImpl(name, regionid);
            for (int i = 0; i < numEntries - 2; i++) {
                // Skip the remaining lines of this entry so reading stays in sync.
                bs.readLine();
            }

            return state;
        }

        /**
         * Uses the same layout as parseState, with name and description as the two fields; a count
         * of 3, for example, reads both and skips one line.
         */
        UserLayerImpl parseUserLayer(LineNumberReader bs) throws IOException {
            int numEntries = Integer.parseInt(bs.readLine());
            String name = bs.readLine();
            String layerDescription = bs.readLine();
            UserLayerImpl userLayer = new UserLayerImpl(name, layerDescription);

            for (int i = 0; i < numEntries - 2; i++) {
                // Skip the remaining lines of this entry so reading stays in sync.
                bs.readLine();
            }
            return userLayer;
        }

        /**
         * Reads five fixed fields (layer id, icon id, enabled flag, name, description), then
         * longitude, latitude and zoom only when the count leaves at least three more lines.
         */
        ActualLayerImpl parseActualLayer(LineNumberReader bs) throws IOException
        {
            int numEntries = Integer.parseInt(bs.readLine());
            String layerid = bs.readLine();
            String iconid = bs.readLine();
            // Only the exact text "1" means enabled; any other text gives false.
            boolean enabled = bs.readLine().equals("1");
            String name = bs.readLine();
            String actualLayerDescription = bs.readLine();
            // Counts the lines consumed after the count line so that the skip loop below reads
            // exactly the remainder.
            int initialLinesProcessed = 5;
            float longitude = 0;
            float latitude = 0;
            int zoom = -1;

            // Example: a count of 8 gives 8 - 5 = 3, so the position is read and nothing is
            // skipped. A count of 6 gives 1, so the position stays at 0, 0 with zoom -1 and one
            // line is skipped.
            if ((numEntries - initialLinesProcessed) >= 3)
            {
                initialLinesProcessed = 8;
                String longStr = bs.readLine();
                String latStr = bs.readLine();
                String zStr = bs.readLine();
                try
                {
                    longitude = Float.parseFloat(longStr);
                    latitude = Float.parseFloat(latStr);
                    zoom = Integer.parseInt(zStr);
                }
                catch (Exception e1)
                {
                    // A zoom of -1 marks an unusable position. A field parsed before the failing
                    // one keeps its value, so a good longitude followed by a bad latitude leaves
                    // the longitude set.
                    zoom = -1;
                }
            }

            ActualLayerImpl actualLayer = new ActualLayerImpl(layerid, name, actualLayerDescription, iconid, enabled,
                    longitude, latitude, zoom);

            for (int i = 0; i < numEntries - initialLinesProcessed; i++)
            {
                // Skip the remaining lines of this entry so reading stays in sync.
                bs.readLine();
            }
            return actualLayer;
        }

        /**
         * Ignores the count line and reads pairs two lines at a time (name, then value) until the
         * closing marker or the end of input. If input ends right after a name, that pair is
         * stored with a null value. The result is empty when the marker directly follows the
         * count.
         */
        Vector parseLayerTags(LineNumberReader bs) throws IOException
        {
            Vector tagsVector = null;
            try
            {
                // throw away the # of entries
                bs.readLine();
                tagsVector = new Vector();

                for (;;)
                {
                    String name = bs.readLine();
                    if (name == null || name.equals(LAYER_TAGS_END))
                        break;
                    
                    String value = bs.readLine();
                    tagsVector.addElement(new Pair(name, value));
                }
            }
            catch(EOFException eof)
            {
                // found end of file, so break out of while loop and return
                // value read so far
            }
            catch(IOException e)
            {
                throw e;
            }
            return tagsVector;
        }

        /**
         * Returns the collection built so far when input ends. A user layer marker before any
         * region, or an actual layer marker before any user layer, throws NullPointerException
         * because the parent is still null.
         */
        HuntRegionCollection unserializeFromText(LineNumberReader bs) throws
            IOException {
            HuntRegionImpl  state = null;
            UserLayerImpl   userLayer = null;
            ActualLayerImpl actualLayer = null;
            HuntRegionCollectionImpl statesCollection = new HuntRegionCollectionImpl();
            try {
                for (;;) {
                    String line = bs.readLine();
                    if (line == null) {
                        break;
                    }
                    // Each section is appended through the live vectors that the Impl classes
                    // return, so adding to them changes the tree directly.
                    if (line.equals(STATE_START)) {
                        state = parseState(bs);
                        statesCollection.getHuntRegionsV().addElement(state);
                    }
                    else if (line.equals(USER_LAYER_START)) {
                        userLayer = parseUserLayer(bs);
                        state.getUserLayersV().addElement(userLayer);
                    }
                    else if (line.equals(ACTUAL_LAYER_START)) {
                        actualLayer = parseActualLayer(bs);
                        userLayer.getActualLayersV().addElement(actualLayer);
                    }
                    else if (line.equals(LAYER_TAGS_START))
                    {
                        // Tags are written into the preferences singleton right away, so they stay
                        // stored even if a later section makes parsing fail. Tags that appear
                        // before any actual layer are read and dropped.
                        Vector tagsVector = parseLayerTags(bs);
                        if (tagsVector != null && actualLayer != null)
                        {
                            String actualLayerId = actualLayer.getLayerid();
                            if (actualLayerId != null)
                            {
                                UserLayerPreferences.getInstance().addTagsForObjectType(actualLayerId, tagsVector);
                            }
                        }
                        
                        // Now, parseLayerTags has read LAYER_TAGS_END
                        
                    }
                }
            }
            catch(EOFException eof)
            {
                // found end of file, so break out of while loop and return
                // value read so far
            }
            catch(IOException e)
            {
                throw e;
            }
            return statesCollection;
        }


        /**
         * Returns null for null input, or logs any exception thrown during parsing and returns
         * null; the finally block closes both readers.
         */
        HuntRegionCollection parseTextString(String str) {
            StringReader   sr = null;
            LineNumberReader       bs = null;
            if (str == null) return null;
            HuntRegionCollection huntLayersFromFile = null;
            try {
                sr = new StringReader(str);
                bs = new LineNumberReader(sr);

                huntLayersFromFile = unserializeFromText(bs);
            }
            catch (Exception e) {
                Log.d("e",
                        "Exception thrown in ParseHuntLayersTextFile::parseTextString:" +
                                e.toString());
                huntLayersFromFile = null;
            } finally {
                if (bs != null) {
                    try {
                        bs.close();
                    } catch (Exception e11) {
                        // Don't do anything
                    }
                }
                if (sr != null) {
                    try {
                        sr.close();
                    } catch (Exception e12) {
                        // Don't do anything
                    }
                }
            }
            return huntLayersFromFile;
        }
    }
    /**
     * Creates a new parser for each call.
     */
    public static HuntRegionCollection parseLineByLineStringToHuntLayers(String s) {
        ParseHuntLayersTextFile phute = new ParseHuntLayersTextFile();
        return phute.parseTextString(s);
    }

    /**
     * Holds its values unchanged except the enabled flag, which SelectLayersViewBuilder.buildTree
     * overwrites from the user preferences.
     */
    static class ActualLayerImpl implements ActualLayer {
        private String _layerid;
        private String _name;
        private String _actualLayerDescription;
        private String _iconid;
        private boolean _enabled;
        private float  _longitude;
        private float  _latitude;
        private int    _zoom;

        public ActualLayerImpl(String layerid, String name, String actualLayerDescription, String iconid,
                               boolean enabled, float longitude, float latitude, int zoom) {
            _layerid = layerid;
            _name = name;
            _actualLayerDescription = actualLayerDescription;
            _iconid = iconid;
            _enabled = enabled;
            _longitude = longitude;
            _latitude = latitude;
            _zoom = zoom;
        }

        @Override
        public String getLayerid() {
            return _layerid;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getActualLayerDescription() {
            return _actualLayerDescription;
        }

        @Override
        public String getIconid() {
            return _iconid;
        }

        @Override
        public float getLongitude() {
            return _longitude;
        }

        @Override
        public float getLatitude() {
            return _latitude;
        }

        @Override
        public int getZoom() {
            return _zoom;
        }

        @Override
        public boolean getEnabled() {
            return _enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        @Override
        public int getType() {
            return HuntLayerElement.ActualLayerElement;
        }
    }

    /**
     * getActualLayersV returns the internal vector itself; the parser adds children through it.
     */
    static class UserLayerImpl implements UserLayer {
        private String _name;
        private String _layerDescription;
        private Vector _actualLayersV;

        public UserLayerImpl(String name, String layerDescription) {
            _name = name;
            _layerDescription = layerDescription;
            _actualLayersV = new Vector();
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getLayerDescription() {
            return _layerDescription;
        }

        @Override
        public Vector getActualLayersV() {
            return _actualLayersV;
        }

        @Override
        public int getType() {
            return HuntLayerElement.UserLayerElement;
        }
    }

    /**
     * Like UserLayerImpl, exposes its child vector directly so the parser can append user layers
     * to it.
     */
    static class HuntRegionImpl implements HuntRegion {
        private String _name;
        private String _regionid;
        private Vector _userLayersV;

        public HuntRegionImpl(String name, String regionid) {
            _name = name;
            _regionid = regionid;
            _userLayersV = new Vector();
        }

        @Override
        public String  getName() {
            return _name;
        }

        @Override
        public String getRegionid() {
            return _regionid;
        }

        @Override
        public Vector getUserLayersV() {
            return _userLayersV;
        }

        @Override
        public int getType() {
            return HuntLayerElement.HuntRegionElement;
        }
    }

    /**
     * Starts empty; regions are added in input order through the vector that getHuntRegionsV
     * returns.
     */
    static class HuntRegionCollectionImpl implements HuntRegionCollection {
        private Vector _huntRegionsV;

        public HuntRegionCollectionImpl() {
            _huntRegionsV = new Vector();
        }

        @Override
        public Vector getHuntRegionsV() {
            return _huntRegionsV;
        }
    }
}
