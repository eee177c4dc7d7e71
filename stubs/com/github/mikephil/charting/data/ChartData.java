// Plain stand-in for com.github.mikephil.charting.data.ChartData of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here
// serves. Chart views keep their data, axes and settings so they can be read; nothing is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The data sets of a chart with the least and greatest x and y over them (y per axis side). */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;
    protected float mLeftAxisMax = -Float.MAX_VALUE;
    protected float mLeftAxisMin = Float.MAX_VALUE;
    protected float mRightAxisMax = -Float.MAX_VALUE;
    protected float mRightAxisMin = Float.MAX_VALUE;
    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    public ChartData(List<T> sets) {
        mDataSets = sets;
        notifyDataChanged();
    }

    /** Recomputes the minima and maxima after the data sets changed. */
    public void notifyDataChanged() {
        calcMinMax();
    }

    protected void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        mLeftAxisMax = -Float.MAX_VALUE;
        mLeftAxisMin = Float.MAX_VALUE;
        mRightAxisMax = -Float.MAX_VALUE;
        mRightAxisMin = Float.MAX_VALUE;
        for (T set : mDataSets) {
            mYMax = Math.max(mYMax, set.getYMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mXMin = Math.min(mXMin, set.getXMin());
            if (set.getAxisDependency() == AxisDependency.LEFT) {
                mLeftAxisMax = Math.max(mLeftAxisMax, set.getYMax());
                mLeftAxisMin = Math.min(mLeftAxisMin, set.getYMin());
            } else {
                mRightAxisMax = Math.max(mRightAxisMax, set.getYMax());
                mRightAxisMin = Math.min(mRightAxisMin, set.getYMin());
            }
        }
    }

    /** Least y of the sets on that side; the other side's when that side has no set. */
    public float getYMin(AxisDependency axis) {
        if (axis == AxisDependency.LEFT) {
            return mLeftAxisMin == Float.MAX_VALUE ? mRightAxisMin : mLeftAxisMin;
        }
        return mRightAxisMin == Float.MAX_VALUE ? mLeftAxisMin : mRightAxisMin;
    }

    /** Greatest y of the sets on that side; the other side's when that side has no set. */
    public float getYMax(AxisDependency axis) {
        if (axis == AxisDependency.LEFT) {
            return mLeftAxisMax == -Float.MAX_VALUE ? mRightAxisMax : mLeftAxisMax;
        }
        return mRightAxisMax == -Float.MAX_VALUE ? mLeftAxisMax : mRightAxisMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(T d) {
        mDataSets.add(d);
        notifyDataChanged();
    }

    /** Gives every data set this value formatter. */
    public void setValueFormatter(ValueFormatter f) {
        if (f == null) {
            return;
        }
        for (T set : mDataSets) {
            set.setValueFormatter(f);
        }
    }
}
