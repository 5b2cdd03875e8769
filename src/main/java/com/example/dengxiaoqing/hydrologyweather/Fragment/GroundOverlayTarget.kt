/*
 * Receives a bitmap loaded by Glide and places it on the fragment's Baidu map as a
 * semi-transparent ground overlay. It replaces the overlay added before it and stores the options
 * on SiteFragment, where SwitchStateHandler reuses them.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

import android.graphics.Bitmap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.GroundOverlayOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.ixtanix.bixin.interfaces.UiUtils

/**
 * 处理预警覆盖层加载逻辑
 * 将预警图片作为地面覆盖层添加到地图上
 */
class GroundOverlayTarget(private val fragment: SiteFragment) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
        val descriptor = BitmapDescriptorFactory.fromBitmap(resource)
        // The corners are fixed, so every image is stretched over the same box, from
        // 39.599405,116.527376 to 40.037899,116.959858.
        val northeast = LatLng(40.037899, 116.959858)
        val southwest = LatLng(39.599405, 116.527376)
        val bounds = LatLngBounds.Builder().include(southwest).include(northeast).build()

        // 组合成覆盖物选项
        fragment.overlayOptions = GroundOverlayOptions()
            .positionFromBounds(bounds)
            .image(descriptor)
            .transparency(0.8f)

        // 移除之前的覆盖层
        fragment.rainOverlay?.remove()
        // 添加新的覆盖层
        fragment.rainOverlay = (fragment.baiduMap?.addOverlay(fragment.overlayOptions))
        // The loading indicator is dismissed once the new overlay has been added.
        UiUtils.dismissLoading()
    }
}
