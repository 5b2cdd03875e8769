// Stand-in for the Baidu map SDK's Overlay: something drawn on the map until it is removed.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    BaiduMap map;
    int zIndex;

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        if (map != null) map.refresh();
    }

    public int getZIndex() {
        return zIndex;
    }

    public void remove() {
        if (map != null) map.removeOverlay(this);
        map = null;
    }

    abstract void draw(Canvas canvas, BaiduMap map);
}
