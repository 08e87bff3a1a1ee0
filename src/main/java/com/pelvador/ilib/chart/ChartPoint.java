/*
 * Plain holder for one chart sample: owner, chart type and an x/y pair.
 */
package com.pelvador.ilib.chart;

public class ChartPoint 
{
    long targetUser;
    public long chartType;
    public long xValue;
    public long yValue;

    public ChartPoint()
    {
    }

    /**
     * Owner and type stay zero here; replaceSeries binds its own arguments for those columns.
     */
    public ChartPoint(long x, long y)
    {
        this.xValue = x;
        this.yValue = y;
    }
}
