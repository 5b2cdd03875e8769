// Stand-in for the Baidu map SDK's GroundOverlayOptions: an image stretched over bounds.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLngBounds;

public final class GroundOverlayOptions extends OverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;
    float transparency = 1f;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new GroundOverlay(this);
    }

    static final class GroundOverlay extends Overlay {
        private final GroundOverlayOptions options;

        GroundOverlay(GroundOverlayOptions options) {
            this.options = options;
        }

        /**
         * This stub stretches the image onto the canvas itself, between the screen points of the
         * bounds' corners, whereas the real SDK draws overlays in its native map engine.
         */
        @Override
        void draw(Canvas canvas, BaiduMap map) {
            if (options.bounds == null || options.image == null || options.image.getBitmap() == null) return;
            PointF ne = map.toScreen(options.bounds.northeast);
            PointF sw = map.toScreen(options.bounds.southwest);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha((int) (255 * options.transparency));
            canvas.drawBitmap(options.image.getBitmap(), null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
        }
    }
}
