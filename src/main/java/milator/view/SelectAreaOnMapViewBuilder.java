package milator.view;

/**
 * Area selection over the base map (nothing sets it up in this build).
 */
public class SelectAreaOnMapViewBuilder {
}
