/*
 * Wraps a hunt layer element so the tree view can choose a row layout and row text from the
 * element's type: region, user layer or actual layer. A user layer holding more than one actual
 * layer gets the expandable multi layout and shows its own name, while one holding a single actual
 * layer is drawn like an actual layer and shows that layer's name. Unknown types are logged and
 * yield -1 as layout id or an empty string as text.
 */
package milator.huntlayers;

import android.util.Log;

import java.util.Vector;

import milator.view.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

// LayoutItemType wrapper around a HuntLayerElement.
class TreeLayoutItem implements LayoutItemType
{
    HuntLayerElement _elem;

    public TreeLayoutItem(HuntLayerElement elem)
    {
        _elem = elem;
    }

    public int getLayoutId() {

        // Example: a user layer with 3 actual layers gives user_layer_multi; with 1 or 0 it gives
        // actual_layer_layout.
        int type = _elem.getType();
        if(type == HuntLayerElement.HuntRegionElement)
        {
            return R.layout.region_row;
        }
        else if(type == HuntLayerElement.UserLayerElement)
        {
            UserLayer ulayer = (UserLayer) _elem;
            Vector alayers = ulayer.getActualLayersV();
            int sz = alayers.size();
            if(sz > 1)
                return R.layout.user_layer_multi;
            else
                return R.layout.actual_layer_layout;
        }
        else if(type == HuntLayerElement.ActualLayerElement)
        {
            return R.layout.actual_layer_layout;
        }
        else
        {
            Log.d("mbgl", "IllegalStateException:Unknown HuntLayerElement:" + type);
            // -1 is returned after logging rather than throwing, despite the log text.
            return -1;
        }
    }

    String getRowText()
    {
        int type = _elem.getType();
        if(type == HuntLayerElement.HuntRegionElement)
        {
            HuntRegion hregion = (HuntRegion) _elem;
            return hregion.getName();
        }
        else if(type == HuntLayerElement.UserLayerElement)
        {
            UserLayer ulayer = (UserLayer) _elem;
            Vector alayers = ulayer.getActualLayersV();
            int sz = alayers.size();
            if(sz > 1)
            {
                return ulayer.getName(); // User layer is shown as a expandable header for actual layers.
            }
            else if(sz == 1)
            {
                // We never insert this.
                Log.d("mbgl", "IllegalStateException:We never inser UserLayer with only one element.");
                // Falls back to the single actual layer's name so the row still has text.
                ActualLayer alayer = (ActualLayer) alayers.elementAt(0);
                return alayer.getName();
            }
            else
            {
                // A user layer with no actual layers is logged and shown with empty text.
                Log.d("mbgl", "IllegalStateException:UserLayer with not actual row.");
                return "";
            }
        }
        else if(type == HuntLayerElement.ActualLayerElement)
        {
            ActualLayer alayer = (ActualLayer) _elem;
            return alayer.getName();
        }
        else
        {
            Log.d("mbgl", "IllegalStateException:Unknown HuntLayerElement in getText():" + type);
            return "";
        }
    }

    /**
     * Returns null for regions and for every user layer, even one holding a single actual layer,
     * so callers must check for null.
     */
    ActualLayer getAsActualLayer()
    {
        if(_elem.getType() == HuntLayerElement.ActualLayerElement)
        {
            return (ActualLayer) _elem;
        }
        return null;
    }
}
