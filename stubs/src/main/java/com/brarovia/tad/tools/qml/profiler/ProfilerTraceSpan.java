/*
 * Stand-in for the profiler core's raw trace tree (host side, not in any registry). A span made
 * with a parent attaches itself to that parent's children.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;

import java.util.ArrayList;
import java.util.List;

public class ProfilerTraceSpan {

    private final DetailType detailType;
    private final ProfilerTraceSpan parent;
    private final List<ProfilerTraceSpan> children = new ArrayList<ProfilerTraceSpan>();
    private long startTimeNs;
    private long durationNs;
    private String detailData = ""; //$NON-NLS-1$
    private String locationData = ""; //$NON-NLS-1$
    private int locationLine;
    private long[] subtimesNs;

    public ProfilerTraceSpan(DetailType detailType) {
        this(detailType, null);
    }

    public ProfilerTraceSpan(DetailType detailType, ProfilerTraceSpan parent) {
        this.detailType = detailType;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public List<ProfilerTraceSpan> getChildren() {
        return children;
    }

    public ProfilerTraceSpan getParent() {
        return parent;
    }

    public DetailType getDetailType() {
        return detailType;
    }

    public long getStartTimeNs() {
        return startTimeNs;
    }

    public void setStartTimeNs(long startTimeNs) {
        this.startTimeNs = startTimeNs;
    }

    public long getDurationNs() {
        return durationNs;
    }

    public void setDurationNs(long durationNs) {
        this.durationNs = durationNs;
    }

    public String getDetailData() {
        return detailData;
    }

    public void setDetailData(String detailData) {
        this.detailData = detailData;
    }

    public String getLocationData() {
        return locationData;
    }

    public void setLocationData(String locationData) {
        this.locationData = locationData;
    }

    public int getLocationLine() {
        return locationLine;
    }

    public void setLocationLine(int locationLine) {
        this.locationLine = locationLine;
    }

    /**
     * Null when the range carried no subtimes.
     */
    public long[] getSubtimesNs() {
        return subtimesNs;
    }

    public void setSubtimesNs(JQUInt64[] subtimes) {
        subtimesNs = new long[subtimes.length];
        for (int i = 0; i < subtimes.length; i++) {
            subtimesNs[i] = subtimes[i].longValue();
        }
    }

    @Override
    public String toString() {
        return String.format("ProfilerTraceSpan[%s, start=%s, duration=%d, %s:%d, %s]", detailType, //$NON-NLS-1$
                Long.toUnsignedString(startTimeNs), durationNs, locationData, locationLine, detailData);
    }
}
