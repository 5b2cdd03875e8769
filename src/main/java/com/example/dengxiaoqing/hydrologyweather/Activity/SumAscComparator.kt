/*
 * Orders siteRainModel items by sumYl converted to Float, smallest first, and returns 0 for equal
 * values. Any comparison involving NaN fails both tests and returns -1.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel

import java.util.Comparator

class SumAscComparator : Comparator<siteRainModel>
{
    override fun compare(model1: siteRainModel, model2: siteRainModel): Int {
        if (model1.sumYl.toFloat() > model2.sumYl.toFloat())
            return 1
        else if( (model1.sumYl.toFloat() == model2.sumYl.toFloat()))
            return 0
        else
            return -1
    }
}
