/* Stand-in for Google Play services maps (com.google.android.gms.maps.model), which no registry serves:
 * a marker image, either a drawable resource id or a Bitmap, as handed to BitmapDescriptorFactory. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	// 0 when the image is a bitmap
	final int resourceId;
	// null when the image is a resource
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
