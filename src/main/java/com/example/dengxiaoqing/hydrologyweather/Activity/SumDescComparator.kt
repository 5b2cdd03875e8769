/*
 * Orders siteRainModel items by sumYl converted to Float, largest first. For example, comparing
 * 2.0 with 5.0 returns 1, so 5.0 comes first. Any comparison involving NaN returns -1.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel

import java.util.Comparator

class SumDescComparator : Comparator<siteRainModel>
{
    override fun compare(model1: siteRainModel, model2: siteRainModel): Int {
        if (model1.sumYl.toFloat() < model2.sumYl.toFloat())
            return 1
        else if( (model1.sumYl.toFloat() == model2.sumYl.toFloat()))
            return 0
        else
            return -1
    }
}
