// Stand-in for the Baidu map SDK's BaiduMap: keeps overlays, map type, status and info window, draws them on its MapView.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = 1;
    private MapStatus status = new MapStatus.Builder().build();
    InfoWindow infoWindow;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        refresh();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        refresh();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        refresh();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        view.addView(window.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow.view);
        infoWindow = null;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        view.requestLayout();
        refresh();
    }

    public MapStatus getMapStatus() {
        // Here the bounds are worked out from a 256-pixel tile scale and the view size, with 256
        // pixels assumed for an unmeasured view, rather than coming from the SDK's map engine.
        double lngSpan = degreesPerPixel() * width(), latSpan = degreesPerPixel() * Math.cos(Math.toRadians(status.target.latitude)) * height();
        LatLng ne = new LatLng(status.target.latitude + latSpan / 2, status.target.longitude + lngSpan / 2);
        LatLng sw = new LatLng(status.target.latitude - latSpan / 2, status.target.longitude - lngSpan / 2);
        return new MapStatus(status.target, status.zoom, new LatLngBounds(ne, sw));
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    void refresh() {
        view.invalidate();
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : 256;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : 256;
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, status.zoom));
    }

    PointF toScreen(LatLng point) {
        LatLngBounds b = getMapStatus().bound;
        float x = (float) ((point.longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * width());
        float y = (float) ((b.northeast.latitude - point.latitude) / (b.northeast.latitude - b.southwest.latitude) * height());
        return new PointF(x, y);
    }

    private LatLng fromScreen(float x, float y) {
        LatLngBounds b = getMapStatus().bound;
        return new LatLng(b.northeast.latitude - y / height() * (b.northeast.latitude - b.southwest.latitude),
                b.southwest.longitude + x / width() * (b.northeast.longitude - b.southwest.longitude));
    }

    private List<Overlay> byZIndex() {
        List<Overlay> sorted = new ArrayList<>(overlays);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.zIndex, b.zIndex));
        return sorted;
    }

    void draw(Canvas canvas) {
        // Only a flat colour chosen by map type is painted under the overlays; no map tiles, roads
        // or labels are drawn, unlike in the real BaiduMap.
        canvas.drawColor(mapType == 2 ? Color.rgb(0x3a, 0x55, 0x3f) : mapType == 3 ? Color.rgb(0xee, 0xee, 0xee) : Color.rgb(0xf3, 0xef, 0xe4));
        for (Overlay overlay : byZIndex()) overlay.draw(canvas, this);
    }

    void onTap(float x, float y) {
        Marker nearest = null;
        double best = Double.MAX_VALUE;
        for (Overlay overlay : byZIndex()) {
            if (!(overlay instanceof Marker)) continue;
            RectF r = ((Marker) overlay).bounds(this);
            double d = Math.hypot(r.centerX() - x, r.centerY() - y);
            if (r.contains(x, y) && d <= best) {
                nearest = (Marker) overlay;
                best = d;
            }
        }
        if (nearest != null) {
            if (markerClickListener != null) markerClickListener.onMarkerClick(nearest);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }
}
