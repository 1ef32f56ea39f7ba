/*
 * Models one timed occurrence of a profiler event: a nanosecond start and duration, a parent link
 * and a child list, which together form the span trees that ProfilerData walks. Type, text and
 * location are read through the shared ProfilerEvent, so all spans of one event report the same
 * type. ProfilerData sorts spans with START_TIME_COMPARATOR and filters them with
 * belongToTimeWindow.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The span (beginning and ending) of profiler event
 */
public final class ProfilerSpan {

    // start timestamp in nanoseconds
    private final long startTimestamp;

    // duration in nanoseconds
    private final long duration;

    // profiler event object for this span
    private final ProfilerEvent event;

    //detailed type of event
    private final JQDeclarativeTraceData.DetailType detailEventType;

    // subtimes in nanoseconds
    final private long[] subtimesNs;

    // parent span
    private final ProfilerSpan parent;

    // children spans
    private final List<ProfilerSpan> children;

    /**
     * The duration is in nanoseconds. The subtimes array is stored without a copy.
     */
    public ProfilerSpan(long startTimestamp, long duration, ProfilerEvent event, JQDeclarativeTraceData.DetailType detailEventType, ProfilerSpan parent, long[] subtimesNs) {
        // The parent is fixed here; adding this span to the parent's child list happens only
        // through addChild.
        this.startTimestamp = startTimestamp;
        this.duration = duration;
        this.event = event;
        this.parent = parent;
        this.detailEventType = detailEventType;
        this.subtimesNs = subtimesNs;
        this.children = new ArrayList<ProfilerSpan>();
    }

    public ProfilerSpan getParent() {
        return parent;
    }

    /**
     * Returns the live list, not a copy; children are appended through the package-private
     * addChild.
     */
    public List<ProfilerSpan> getChildren() {
        return children;
    }

    void addChild(ProfilerSpan child) {
        children.add(child);
    }

    // get span start time
    public long getStartTimestamp() {
        assert startTimestamp >= 0;
        return startTimestamp;
    }

    // get span duration
    public long getDuration() {
        assert duration >= 0;
        return duration;
    }

    // get end timestamp
    public long getStopTimestamp() {
        // End of the span as start plus duration: start 100 and duration 25 give 125.
        final long stop = startTimestamp + duration;
        assert stop >= 0;
        return stop;
    }

    public String getDetailedData() {
        return event.getDetailData();
    }

    public String getLocationData() {
        return event.getLocationData();
    }

    public int getLocationLine() {
        return event.getLocationLine();
    }

    /**
     * Taken from the event, so it is whatever setType last gave that event.
     */
    public ProfilerSpanType getType() {
        return event.getType();
    }

    public ProfilerEvent getEvent() {
        return event;
    }

    public JQDeclarativeTraceData.DetailType getDetailedEventType() {
        return detailEventType;
    }

    /**
     * Same object as getEvent.
     */
    public ProfilerEvent getSpanData() {
        return event;
    }

    /**
     * Returns the stored array itself, so any change to it is seen by every reader.
     */
    public long[] getSubtimes() {
        return subtimesNs;
    }

    /**
     * Closed-interval overlap test. Span [10, 20] against window [20, 30] is true because the ends
     * touch; against [21, 30] it is false.
     */
    public boolean belongToTimeWindow(long windowBegin, long windowEnd) {
        assert windowBegin >= 0;
        assert windowEnd >= 0;
        assert windowBegin <= windowEnd;

        final long spanStart = getStartTimestamp();
        final long spanStop = getStopTimestamp();
        return (spanStop >= windowBegin) && (spanStart <= windowEnd);
    }

    /**
     * Containment test: span [10, 20] fits window [10, 20] but not [11, 30].
     */
    public boolean belongFullyToTimeWindow(long windowBegin, long windowEnd) {
        assert windowBegin >= 0;
        assert windowEnd >= 0;
        assert windowBegin <= windowEnd;

        final long spanStart = getStartTimestamp();
        final long spanStop = getStopTimestamp();
        return (spanStart >= windowBegin) && (spanStop <= windowEnd);
    }

    // comparator that sorts ProfilerSpans by their start time in ascending manner
    public static final Comparator<ProfilerSpan> START_TIME_COMPARATOR = new Comparator<ProfilerSpan>() {
        // Ascending start time; equal starts compare as 0, as Long.compare would.
        @Override
        public int compare(ProfilerSpan o1, ProfilerSpan o2) {
            if (o1.getStartTimestamp() < o2.getStartTimestamp()) {
                return -1;
            } else if (o1.getStartTimestamp() == o2.getStartTimestamp()) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    // comparator that sorts ProfilerSpans by their durations in descending manner
    public static final Comparator<ProfilerSpan> DURATION_COMPARATOR = new Comparator<ProfilerSpan>() {
        // Reversed order so that the longest span comes first: (50, 20) gives -1.
        @Override
        public int compare(ProfilerSpan o1, ProfilerSpan o2) {
            if (o1.getDuration() < o2.getDuration()) {
                return 1;
            } else if (o1.getDuration() == o2.getDuration()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * TimeUtils formats the start and formats the duration at microsecond precision.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ProfilerSpan["); //$NON-NLS-1$
        sb.append("type="); //$NON-NLS-1$
        sb.append(event.getType());
        sb.append(", startTimestamp="); //$NON-NLS-1$
        sb.append(TimeUtils.getTimestampAsString(startTimestamp));
        sb.append(", duration="); //$NON-NLS-1$
        sb.append(TimeUtils.getDurationAsString(duration, TimeUtils.TimestampPrecision.USEC));
        sb.append("]"); //$NON-NLS-1$
        return sb.toString();
    }
}
