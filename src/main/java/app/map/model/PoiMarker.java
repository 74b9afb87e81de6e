package app.map.model;

import com.google.android.gms.maps.model.k;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * Pairs a map marker with its Poi; visibility is fixed at construction because there is no setter.
 */
public class PoiMarker {
  private k marker;
  private Poi poi;
  private boolean visible;

  /**
   * Starts hidden.
   */
  public PoiMarker(k marker, Poi poi) {
    this.marker = marker;
    this.poi = poi;
    visible = false;
  }

  public PoiMarker(k marker, Poi poi, boolean visible) {
    this.marker = marker;
    this.poi = poi;
    this.visible = visible;
  }

  public k getMarker() {
    return this.marker;
  }

  public Poi getPoi() {
    return this.poi;
  }

  public boolean isVisible() {
    return this.visible;
  }
}
