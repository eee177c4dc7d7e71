/*
 * A BottomSheetBehavior with one switch, locked, that its touch and nested-scroll callbacks check
 * before passing the call to the parent class. While locked, intercept, touch, start-scroll and
 * pre-fling answer false, and pre-scroll and stop-scroll do nothing, so the sheet can be neither
 * dragged nor flung. While unlocked, each call goes straight to BottomSheetBehavior.
 */
package com.pelrerix.misc

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A BottomSheetBehavior that, once locked, ignores touches and nested scrolls, so the sheet stays
 * where it is. Named in a layout with app:layout_behavior.
 */
class LockableBottomSheetBehaviourNew<V : View> : BottomSheetBehavior<V> {

    /**
     * Starts false, so the sheet acts as a plain BottomSheetBehavior until setLocked(true) is
     * called.
     */
    private var locked = false

    constructor() : super()

    /**
     * CoordinatorLayout builds a behavior named in app:layout_behavior through this (Context,
     * AttributeSet) constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setLocked(locked: Boolean) {
        // Read on each later event, so locking during a drag stops the rest of the drag from
        // reaching the parent class.
        this.locked = locked
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        if (locked) false else super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        if (locked) false else super.onTouchEvent(parent, child, event)

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean =
        if (locked) false else super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
                                   consumed: IntArray, type: Int) {
        // Leaving consumed untouched while locked leaves the whole scroll distance to the
        // scrolling child.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type)
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: V, target: View,
                                  velocityX: Float, velocityY: Float): Boolean =
        if (locked) false else super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
}
