// Stand-in for the Baidu map SDK's Marker: an icon at a point, bottom centre on the point.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final MarkerOptions options;

    Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    RectF bounds(BaiduMap map) {
        PointF p = map.toScreen(options.position);
        Bitmap icon = options.icon == null ? null : options.icon.getBitmap();
        float w = icon == null ? 24 : icon.getWidth(), h = icon == null ? 24 : icon.getHeight();
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    /**
     * This stub paints the icon itself, or a red circle when there is none, whereas the real SDK
     * renders markers in its native map engine.
     */
    @Override
    void draw(Canvas canvas, BaiduMap map) {
        RectF r = bounds(map);
        Bitmap icon = options.icon == null ? null : options.icon.getBitmap();
        if (icon != null) {
            canvas.drawBitmap(icon, null, r, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
        }
    }
}
