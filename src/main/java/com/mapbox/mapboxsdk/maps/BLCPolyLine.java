/*
 * Holds a set of polylines with optional per-segment labels and mirrors them on a Mapbox map as
 * one GeoJSON source, one line layer and, once labels exist, one symbol layer. Either
 * addLineSegment overload appends to parallel geometry and label lists. updateRenderingBucket
 * turns those lists into a feature collection and creates or refreshes the source and layers. The
 * style setters store their values and push them to the existing line layer, and the same values
 * are applied when that layer is first created. Adding, rendering and style updates are skipped
 * while the owning manager reports a paused style reset; removal and visibility calls are not.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.disableIntlVertChar;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolPlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textPitchAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

////////////////////////////////////////////////////////////////
class BLCPolyLine
{
    private MapView _mapView;
    int _id;
    private OverlayManager _owningManager;
    /**
     * _alllinesV and _linelabelsV are parallel: the label at index i belongs to line i, with an
     * empty string meaning no label. updateRenderingBucket relies on this alignment.
     */
    private ArrayList<ArrayList<Position>> _alllinesV;
    private Vector _linelabelsV;
    /**
     * The source and layer IDs are random UUIDs made on first render and cleared by removeFromMap;
     * null means that object is not on the map yet.
     */
    private String _sourceID;
    private String _layerID;
    private String _lineSymbolLayerName;
    float _lineWidth;
    int _color;  // includes alpha.
    float _opacity;

    ////////////////////////////////////////////////////////////////
    // Constructor
    BLCPolyLine (MapView mapView, int id, OverlayManager owningManager)
    {
        _mapView = mapView;
        _id = id;
        _owningManager = owningManager;
        _alllinesV = new ArrayList<ArrayList<Position>>();
        _linelabelsV = new Vector();
        _sourceID = null;
        _layerID = null;
        _lineSymbolLayerName = null;
        // Defaults are width 8, opaque black (alpha byte 0xFF) and full opacity, used until the
        // setters change them.
        _lineWidth = 8.0f;
        _color = 0xFF000000;
        _opacity = 1.0f;
    }

    ////////////////////////////////////////////////////////////////
    int getID()
    {
        return _id;
    }

    ////////////////////////////////////////////////////////////////
    void addLineSegment (float polyPts[], float polyPtsY[], int nPolyPts, boolean bUpdRendBkt, Vector linelabels)
    {
        // Fewer than two points adds nothing, though a requested render still runs.
        if (nPolyPts >= 2)
        {
            double prevPtX, prevPtY, ptX, ptY;

            // Labels are used only when there is exactly one per segment. For example, 4 points
            // with 3 labels give three two-point lines, each with its label. 4 points with any
            // other label count give one 4-point line with an empty label.
            boolean bMultiSegmentLabelSpecifiedByLabel = linelabels != null && linelabels.size() == (nPolyPts - 1);

            if (!bMultiSegmentLabelSpecifiedByLabel)
            {
                ArrayList<Position>  coordinatesList;
                coordinatesList = new ArrayList<Position>();
                _alllinesV.add(coordinatesList);
                _linelabelsV.add("");
                for (int i = 0; i < nPolyPts; ++i)
                {
                    ptX = polyPts[i];
                    ptY = polyPtsY[i];
                    coordinatesList.add(Position.fromCoordinates(ptX, ptY));
                }
            }
            else
            {
                prevPtX = polyPts[0];
                prevPtY = polyPtsY[0];

                for (int i = 1; i < nPolyPts; ++i)
                {
                    ArrayList<Position>  coordinatesList;
                    ptX = polyPts[i];
                    ptY = polyPtsY[i];
                    coordinatesList = new ArrayList<Position>();
                    coordinatesList.add(Position.fromCoordinates(prevPtX, prevPtY));
                    coordinatesList.add(Position.fromCoordinates(ptX, ptY));
                    _alllinesV.add(coordinatesList);
                    // Label i-1 belongs to the segment ending at point i. A null label is stored
                    // as empty so updateRenderingBucket can call equals on it.
                    String seggLbl = (String)linelabels.elementAt(i-1);
                    if (seggLbl == null)
                    {
                        seggLbl = "";
                    }
                    _linelabelsV.add(seggLbl);
                    prevPtX = ptX;
                    prevPtY = ptY;
                }
            }
        }

        // Passing false defers the map update, so several additions can be followed by a single
        // updateRenderingBucket call.
        if (bUpdRendBkt)
        {
            updateRenderingBucket();
        }
    }

    ////////////////////////////////////////////////////////////////
    void addLineSegment (float polyPtsPt[], int nFloats, boolean bUpdRendBkt, Vector linelabels)
    {
        // Points are interleaved x,y, so nFloats counts floats, not points; e.g. 8 floats give 4
        // points, 3 segments.
        if (nFloats >= 4) // Minimum of two points, each being a pair of x,y values
        {
            int nPoints = nFloats / 2;

            double prevPtX, prevPtY, ptX, ptY;

            ArrayList<Position> coordinatesList = null;

            // Same rule as the other overload: labels apply only when their count is nPoints-1,
            // e.g. 8 floats, 4 points, 3 labels.
            boolean bMultiSegmentLabelSpecifiedByLabel = linelabels != null && linelabels.size() == (nPoints - 1);

            if (!bMultiSegmentLabelSpecifiedByLabel)
            {
                // One single polyline using this entire point set.
                //
                for (int i = 0; i < nFloats; i += 2)
                {
                    ptX = polyPtsPt[i];
                    ptY = polyPtsPt[i + 1];
                    // The list is created on the first point, so the list and its empty label are
                    // appended together.
                    if (coordinatesList == null)
                    {
                        coordinatesList = new ArrayList<Position>();
                        _alllinesV.add(coordinatesList);
                        _linelabelsV.add("");
                    }

                    coordinatesList.add(Position.fromCoordinates(ptX, ptY));
                }
            }
            else
            {
                // A separate line segment for each point set.
                //
                prevPtX = polyPtsPt[0];
                prevPtY = polyPtsPt[1];

                // labelIdx runs one behind the point: the segment ending at floats i and i+1 uses
                // label (i-2)/2, e.g. i=4 uses label 1.
                int labelIdx = 0;

                for (int i = 2; i < nFloats; i += 2, ++labelIdx)
                {
                    coordinatesList = new ArrayList<Position>();
                    ptX = polyPtsPt[i];
                    ptY = polyPtsPt[i + 1];
                    coordinatesList.add(Position.fromCoordinates(prevPtX, prevPtY));
                    coordinatesList.add(Position.fromCoordinates(ptX, ptY));
                    _alllinesV.add(coordinatesList);
                    String seggLbl = (String)linelabels.elementAt(labelIdx);
                    if (seggLbl == null)
                    {
                        seggLbl = "";
                     }
                    _linelabelsV.add(seggLbl);
                    prevPtX = ptX;
                    prevPtY = ptY;
                 }
            }
        }

        if (bUpdRendBkt)
        {
            updateRenderingBucket();
        }
    }

    ////////////////////////////////////////////////////////////////
    void clear (boolean bUpdRendBkt)
    {
        // Both parallel lists are emptied together. With a render, the source gets an empty
        // collection, but the layers and IDs are kept.
        _alllinesV.clear();
        _linelabelsV.clear();

        if (bUpdRendBkt)
        {
            updateRenderingBucket();
        }
    }

    ////////////////////////////////////////////////////////////////
    void updateRenderingBucket ()
    {
        // While the owning manager reports a paused style reset, nothing is sent to the map; the
        // stored lines stay in memory for a later call.
        if (_owningManager.getPausedForStyleReset())
        {
            return;
        }

        // Make up the list of GEOJSON objects to pass to the data source.
        //
        List<Feature> GeojsonObjectList = new ArrayList<Feature>();

        Iterator<ArrayList<Position>> gcBasicGeojsonIter = _alllinesV.iterator();

        boolean bContainsLabelledSegments = false;

        // labelIdx advances for every stored segment, including skipped empty ones, so it stays
        // aligned with _linelabelsV.
        int labelIdx = 0;

        while (gcBasicGeojsonIter.hasNext())
        {
            ArrayList<Position> aSegment = gcBasicGeojsonIter.next();

            if (aSegment.size() != 0)  // Empty segments are skipped; they are not valid line geometries.
            {
                Feature singleGeoJsonFeature;
                singleGeoJsonFeature = Feature.fromGeometry(LineString.fromCoordinates(aSegment));
                String linelbl = (String)_linelabelsV.elementAt(labelIdx);
                if (!linelbl.equals(""))
                {
                    // The label goes into property "t", which the symbol layer reads through
                    // textField "{t}".
                    singleGeoJsonFeature.addStringProperty("t", linelbl);
                    bContainsLabelledSegments = true;
                }
                GeojsonObjectList.add(singleGeoJsonFeature);
            }

            ++labelIdx;
        }

        if (!GeojsonObjectList.isEmpty())
        {
            // Complete the FeatureCollection GEOJSON feature collection object.
            //
            FeatureCollection thisLineStringGeoJson;
            thisLineStringGeoJson = FeatureCollection.fromFeatures(GeojsonObjectList);

            // Send to the data source.
            //
            MapboxMap mapboxMap = _mapView.getMapboxMap();

            if (_sourceID == null)
            {
                // The source ID is made once and reused, so later renders find the same source.
                _sourceID = UUID.randomUUID().toString();
            }

            GeoJsonSource thisLineStringGeoJsonSource = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);

            // A missing source means first use or a style without it: source, line layer and, only
            // if the current data has labels, the symbol layer are all created here. Later calls
            // replace the data, adding the symbol layer once labels first appear.
            if (thisLineStringGeoJsonSource == null)
            {
                mapboxMap.addSource(new GeoJsonSource(_sourceID, thisLineStringGeoJson));

                // Make up layer name, for whom we can always re-access.
                //
                _layerID = UUID.randomUUID().toString();

                // Create local object and disposition properties.
                //
                LineLayer thisLineStringLineLayer;
                thisLineStringLineLayer = new LineLayer(_layerID, _sourceID);

                // SET THE LINE PROPERTIES SPECIFIED ON THIS OBJECT.
                //
                applyLineProperties (thisLineStringLineLayer);

                mapboxMap.addLayer(thisLineStringLineLayer);
            }
            else
            {
                // For an existing source only the data is replaced; the layers keep their
                // properties.
                thisLineStringGeoJsonSource.setGeoJson(thisLineStringGeoJson);
            }

            // Checking the map as well as the stored name re-creates the label layer when the map
            // no longer has it under that name.
            if (bContainsLabelledSegments && (_lineSymbolLayerName == null || mapboxMap.getLayerAs(_lineSymbolLayerName) == null))
            {
                // Created when labels are present and the label layer is missing.
                _lineSymbolLayerName = UUID.randomUUID().toString();;
                SymbolLayer lineSymbolLayer = new SymbolLayer(_lineSymbolLayerName, _sourceID);
                // Labels follow the line geometry in white with a 1-unit black halo at size 12,
                // and stay aligned to the viewport.
                lineSymbolLayer.setProperties(
                    symbolPlacement("line"),
                    textField("{t}"),
                    disableIntlVertChar(true),
                    textHaloColor(0xFF000000),
                    textHaloWidth(1.0f),
                    textColor(0xFFFFFFFF),
                    textFont(new String[]{"osb"}),
                    textPitchAlignment("viewport"),
                    textSize(12f));

                mapboxMap.addLayer(lineSymbolLayer);
            }
        }
        else if (_sourceID != null)
        {
            // With no features left, an existing source gets an empty collection so the old lines
            // disappear, while the layers stay for reuse. If no source was ever made, nothing
            // happens.
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            GeoJsonSource thisLineStringGeoJsonSource = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);

            if (thisLineStringGeoJsonSource != null)
            {
                thisLineStringGeoJsonSource.setGeoJson(FeatureCollection.fromFeatures(GeojsonObjectList));
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    void applyLineProperties (LineLayer thisLineStringLineLayer)
    {

        // Used both when the line layer is created and when a setter changes a value, so the layer
        // matches the stored fields.
        thisLineStringLineLayer.setProperties(
            lineWidth     (  _lineWidth),
            lineJoin      (   "round"),
            lineColor     (    _color),
            lineOpacity   (  _opacity));
    }

    ////////////////////////////////////////////////////////////////
    // Update line properties for this instance..
    //
    void updateLineProperties ()
    {
        if (_owningManager.getPausedForStyleReset())
        {
            return;
        }

        // Re access layer by name;
        //
        if (_layerID != null)
        {
            LineLayer thisLineStringLineLayer;
            // If the layer does not exist yet, updateRenderingBucket applies the stored values
            // when it creates the layer.
            thisLineStringLineLayer = (LineLayer) _mapView.getMapboxMap().getLayerAs(_layerID);

            if (thisLineStringLineLayer != null)
            {

                // SET THE LINE PROPERTIES SPECIFIED ON THIS OBJECT.
                //
                applyLineProperties (thisLineStringLineLayer);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    void removeFromMap ()
    {
        if (_sourceID != null)
        {
            MapboxMap mapboxMap = _mapView.getMapboxMap();

            // Layers are removed before the source they draw from. All IDs are then cleared so the
            // next render creates fresh ones.
            if (_lineSymbolLayerName != null)
            {
                mapboxMap.removeLayer(_lineSymbolLayerName);
            }

            if (_layerID != null)
            {
                mapboxMap.removeLayer(_layerID);
            }

            mapboxMap.removeSource(_sourceID);

            _lineSymbolLayerName = null;
            _layerID = null;
            _sourceID = null;
        }
    }

    ////////////////////////////////////////////////////////////////
    void setVisibility (boolean bVisible)
    {
        // Visibility is set on the line layer and, if present, the label layer. It is not stored,
        // so layers created later do not receive it.
        if (_layerID != null)
        {
            LineLayer thisLineStringLineLayer;
            thisLineStringLineLayer = (LineLayer) _mapView.getMapboxMap().getLayerAs(_layerID);

            if (thisLineStringLineLayer != null)
            {

                // SET THE LINE PROPERTIES SPECIFIED ON THIS OBJECT.
                //
                thisLineStringLineLayer.setProperties(
                    visibility( bVisible ? "visible" : "none")
                );
            }
        }

        if (_lineSymbolLayerName != null)
        {
            SymbolLayer lineSymbolLayer;
            lineSymbolLayer = (SymbolLayer) _mapView.getMapboxMap().getLayerAs(_lineSymbolLayerName);

            if (lineSymbolLayer != null)
            {
                lineSymbolLayer.setProperties(
                    visibility( bVisible ? "visible" : "none")
                );
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    boolean getVisibility ()
    {
        // Only the line layer is checked; with no layer on the map the result is false.
        if (_layerID != null)
        {
            LineLayer thisLineStringLineLayer;
            thisLineStringLineLayer = (LineLayer) _mapView.getMapboxMap().getLayerAs(_layerID);

            if (thisLineStringLineLayer != null)
            {
                return thisLineStringLineLayer.getVisibility().getValue().equals("visible");
            }

        }
        return false;
    }

    ////////////////////////////////////////////////////////////////
    void setLineColor (int color)
    {
        // The value is kept even when no layer exists or a style reset is paused. It is applied
        // when the layer is next created or updated.
        _color = color;
        updateLineProperties();
    }

    ////////////////////////////////////////////////////////////////
    void setLineWidth (float lineWidth)
    {
        _lineWidth = lineWidth;
        updateLineProperties();
    }

    ////////////////////////////////////////////////////////////////
    void setLineOpacity (float opacity)
    {
        _opacity = opacity;
        updateLineProperties();
    }

}
////////////////////////////////////////////////////////////////
