// Stand-in for the map renderer (Mapbox GL fork): builds the layer properties the code sets; values are kept, not drawn.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyFactory {

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<String>("visibility", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<Float>("line-width", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<String>("line-join", value);
    }

    /**
     * The int color is kept as is; the Mapbox SDK's int overload first turns it into an rgba(...)
     * string and gives a PropertyValue<String>.
     */
    public static PropertyValue<Integer> lineColor(int value) {
        return new PropertyValue<Integer>("line-color", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<Float>("line-opacity", value);
    }

    public static PropertyValue<String> symbolPlacement(String value) {
        return new PropertyValue<String>("symbol-placement", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<String>("text-field", value);
    }

    public static PropertyValue<String[]> textFont(String[] value) {
        return new PropertyValue<String[]>("text-font", value);
    }

    /**
     * As with lineColor, the int is kept rather than turned into the SDK's rgba string.
     */
    public static PropertyValue<Integer> textHaloColor(int value) {
        return new PropertyValue<Integer>("text-halo-color", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<Float>("text-halo-width", value);
    }

    /**
     * Kept as an int here too, unlike the SDK's rgba string.
     */
    public static PropertyValue<Integer> textColor(int value) {
        return new PropertyValue<Integer>("text-color", value);
    }

    public static PropertyValue<String> textPitchAlignment(String value) {
        return new PropertyValue<String>("text-pitch-alignment", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<Float>("text-size", value);
    }

    public static PropertyValue<Float[]> textOffset(Float[] value) {
        return new PropertyValue<Float[]>("text-offset", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<Boolean>("text-allow-overlap", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<Boolean>("text-ignore-placement", value);
    }

    public static PropertyValue<Boolean> textOptional(Boolean value) {
        return new PropertyValue<Boolean>("text-optional", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<String>("icon-image", value);
    }

    public static PropertyValue<Float> iconPadding(Float value) {
        return new PropertyValue<Float>("icon-padding", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<Boolean>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<Boolean>("icon-ignore-placement", value);
    }

    public static PropertyValue<Boolean> iconOptional(Boolean value) {
        return new PropertyValue<Boolean>("icon-optional", value);
    }

    public static PropertyValue<String> iconRotationAlignment(String value) {
        return new PropertyValue<String>("icon-rotation-alignment", value);
    }

    public static PropertyValue<String> iconAngle(String value) {
        return new PropertyValue<String>("icon-angle", value);
    }

    public static PropertyValue<String> iconOffsetXPerc(String value) {
        return new PropertyValue<String>("icon-offset-x-perc", value);
    }

    public static PropertyValue<String> iconOffsetYPerc(String value) {
        return new PropertyValue<String>("icon-offset-y-perc", value);
    }

    public static PropertyValue<Boolean> disableIntlVertChar(Boolean value) {
        return new PropertyValue<Boolean>("disable-intl-vert-char", value);
    }
}
