/*
 * Holds a reply made of an int e and a list o of strings.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class TownModel {

    private int e;
    private List<String> o;

    public int getE() {
        return e;
    }

    public List<String> getO() {
        return o;
    }
}
