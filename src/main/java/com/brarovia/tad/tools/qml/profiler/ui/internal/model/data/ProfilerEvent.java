/*
 * Describes one distinct profiled item, made of a detail type, detail text and source location,
 * that spans point to. ProfilerData keys its caller/callee maps by these objects. equals and
 * hashCode are inherited from Object, so two events with identical fields stay distinct keys,
 * while COMPARATOR orders them by content. The span type is attached after construction through
 * the package-private setType.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The object for profiler event
 */
public final class ProfilerEvent {

    // event type
    private ProfilerSpanType type;

    // details information about event
    private final JQDeclarativeTraceData.DetailType detailType;
    private final String detailData;

    // location information
    private final int locationLine;
    private final String locationData;

    //index in list of events
    private final int index;

    /**
     * Direct caller and callee events, filled only through the package-private add methods and
     * exposed read-only.
     */
    private final Set<ProfilerEvent> callers = new HashSet<ProfilerEvent>();

    private final Set<ProfilerEvent> callees = new HashSet<ProfilerEvent>();

    public static final Comparator<ProfilerEvent> COMPARATOR = new Comparator<ProfilerEvent>() {
        @Override
        public int compare(ProfilerEvent e1, ProfilerEvent e2) {
            if (e1.detailType.ordinal() != e2.detailType.ordinal()) {
                return (e1.detailType.ordinal() < e2.detailType.ordinal()) ? -1 : 1;
            }
            if (e1.locationLine != e2.locationLine) {
                return (e1.locationLine < e2.locationLine) ? -1 : 1;
            }
            if (e1.locationData.compareTo(e2.locationData) != 0) {
                return e1.locationData.compareTo(e2.locationData);
            }
            if (e1.detailData.compareTo(e2.detailData) != 0) {
                return e1.detailData.compareTo(e2.detailData);
            }
            return 0;
        }
    };

    /**
     * The type stays null until setType is called.
     */
    public ProfilerEvent(JQDeclarativeTraceData.DetailType typeCode, String detailedData, String locationData, int locationLine, int index) {
        this.detailType = typeCode;
        this.detailData = detailedData;
        this.locationData = locationData;
        this.locationLine = locationLine;
        this.index = index;
    }

    public ProfilerSpanType getType() {
        return type;
    }

    void setType(ProfilerSpanType type) {
        this.type = type;
    }

    public JQDeclarativeTraceData.DetailType getDetailType() {
        return detailType;
    }

    public String getDetailData() {
        return detailData;
    }

    public int getLocationLine() {
        return locationLine;
    }

    public String getLocationData() {
        return locationData;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Read-only views over the live sets, so later additions show through.
     */
    public Set<ProfilerEvent> getCallers() {
        return Collections.unmodifiableSet(callers);
    }

    public Set<ProfilerEvent> getCallees() {
        return Collections.unmodifiableSet(callees);
    }

    void addCaller(ProfilerEvent event) {
        callers.add(event);
    }

    void addCallee(ProfilerEvent event) {
        callees.add(event);
    }

    /**
     * The type is printed through its own toString, and prints as null before setType.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ProfilerEvent["); //$NON-NLS-1$
        sb.append("type="); //$NON-NLS-1$
        sb.append(type);
        sb.append(", index="); //$NON-NLS-1$
        sb.append(index);
        sb.append(", location="); //$NON-NLS-1$
        sb.append(locationData);
        sb.append(":"); //$NON-NLS-1$
        sb.append(locationLine);
        sb.append(" detailedData="); //$NON-NLS-1$
        sb.append(detailData);
        sb.append("]"); //$NON-NLS-1$
        return sb.toString();
    }
}
