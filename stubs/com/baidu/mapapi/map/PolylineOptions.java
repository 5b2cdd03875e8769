// Stand-in for the Baidu map SDK's PolylineOptions: a coloured line through points.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    int width = 5;
    int color = 0xff000000;
    List<LatLng> points = new ArrayList<>();

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * This stub accepts any list, while the SDK's version throws IllegalArgumentException for a
     * null list or fewer than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Polyline(this);
    }

    static final class Polyline extends Overlay {
        private final PolylineOptions options;

        Polyline(PolylineOptions options) {
            this.options = options;
        }

        @Override
        void draw(Canvas canvas, BaiduMap map) {
            Path path = new Path();
            for (int i = 0; i < options.points.size(); i++) {
                PointF p = map.toScreen(options.points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(options.width);
            paint.setColor(options.color);
            canvas.drawPath(path, paint);
        }
    }
}
