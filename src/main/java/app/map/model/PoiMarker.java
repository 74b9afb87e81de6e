package app.map.model;

import com.google.android.gms.maps.model.MarkerOptions;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * Pairs the options of a map marker with its Poi, the marker's tag; being a label is fixed at
 * construction because there is no setter.
 */
public class PoiMarker {
  private MarkerOptions marker;
  private Poi poi;
  private boolean label;

  /**
   * Not a label.
   */
  public PoiMarker(MarkerOptions marker, Poi poi) {
    this.marker = marker;
    this.poi = poi;
    label = false;
  }

  public PoiMarker(MarkerOptions marker, Poi poi, boolean label) {
    this.marker = marker;
    this.poi = poi;
    this.label = label;
  }

  public MarkerOptions getMarkerOptions() {
    return this.marker;
  }

  public Poi getTag() {
    return this.poi;
  }

  public boolean isLabel() {
    return this.label;
  }
}
