/*
 * Holds two nested lists of doubles, tongzhou2 and fuzhongxin, each a list of inner number lists,
 * read through getters only.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class CityBorderModel {

    private List<List<Double>> tongzhou2;
    private List<List<Double>> fuzhongxin;

    public List<List<Double>> getTongzhou2() {
        return tongzhou2;
    }

    public List<List<Double>> getFuzhongxin() {
        return fuzhongxin;
    }
}
