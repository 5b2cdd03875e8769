// Stand-in for the Baidu map SDK's UiSettings: keeps the gesture switches it is given.
package com.baidu.mapapi.map;

public class UiSettings {
    boolean overlookingGestures = true;
    boolean rotateGestures = true;
    boolean enlargeCenterWithDoubleClick;

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setEnlargeCenterWithDoubleClickEnable(boolean enabled) {
        enlargeCenterWithDoubleClick = enabled;
    }
}
