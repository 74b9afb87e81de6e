/*
 * Wraps the bitmap drawn for a map floor and exposes it through a read-only getter.
 */
package app.map.model;

import android.graphics.Bitmap;

import es.zaltaren.sdk.model.cartography.Floor;

public class FloorImage {
  private Bitmap bitmap;

  public FloorImage(Floor floor, Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
