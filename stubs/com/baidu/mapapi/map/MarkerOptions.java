// Stand-in for the Baidu map SDK's MarkerOptions: position, icon, title and animation of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType { grow }

    LatLng position;
    BitmapDescriptor icon;
    String title;
    boolean draggable;
    MarkerAnimateType animateType;
    int period = 20;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /**
     * The type and period are only stored: this stub never animates, while the SDK plays the grow
     * animation when adding the marker.
     */
    public MarkerOptions animateType(MarkerAnimateType animateType) {
        this.animateType = animateType;
        return this;
    }

    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Marker(this);
    }
}
