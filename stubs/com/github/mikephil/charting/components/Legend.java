// Stand-in for MPAndroidChart 3.1's Legend (only switched on or off by the app).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
