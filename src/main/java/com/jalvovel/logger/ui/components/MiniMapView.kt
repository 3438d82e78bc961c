package com.jalvovel.logger.ui.components

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.osmdroid.views.MapView
import kotlin.math.hypot

/**
 * 미니맵 전용 MapView: 터치하는 동안 부모의 터치 가로채기를 막는다.
 * 멀티터치를 쓰지 않은 짧고 거의 움직이지 않은 탭에서만 [onTap]을 호출하여,
 * 멀티터치 제스처 뒤의 UP에서 지도 열기가 뜨지 않도록 한다.
 */
internal class MiniMapView(
    context: Context,
    private val onTap: () -> Unit
) : MapView(context) {
    /**
     * The slop is in pixels, scaled for screen density.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    /** 이 제스처에서 멀티터치를 한 번이라도 썼으면 true — UP 시 지도 열기 금지 */
    private var usedMulti = false

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                usedMulti = false
                downX = e.x
                downY = e.y
                downTime = e.eventTime
                // Claim the gesture from the start so a scrolling parent cannot take map drags.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> {
                // A second pointer anywhere in the gesture blocks the tap on UP.
                if (e.pointerCount >= 2) {
                    usedMulti = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    Log.d("MiniProjectMap", "multi pointers=${e.pointerCount} zoom=$zoomLevel")
                }
            }
            MotionEvent.ACTION_UP -> {
                val moved = hypot((e.x - downX).toDouble(), (e.y - downY).toDouble())
                Log.d("MiniProjectMap", "up multi=$usedMulti zoom=$zoomLevel")
                // A tap needs one pointer, under 2 × slop of movement and under 350 ms.
                val isTap = !usedMulti &&
                    moved < slop * 2 &&
                    (e.eventTime - downTime) < 350
                if (isTap) onTap()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture never fires onTap and hands interception back to the parent.
                usedMulti = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Every event still reaches MapView, so panning and zooming work even when onTap fires.
        return super.dispatchTouchEvent(e)
    }
}
