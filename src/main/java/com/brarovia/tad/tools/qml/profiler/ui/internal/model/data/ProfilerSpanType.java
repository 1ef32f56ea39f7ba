package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A node of the span type tree: the fixed types of ProfilerData and, below them, the dynamic types
 * the translator makes for each distinct event. A type holds its own spans and those of the types
 * below it (see ProfilerData.addToType).
 */
public final class ProfilerSpanType {

    private final ProfilerData data;
    private final String name;
    private final ProfilerSpanType parent;
    private final List<ProfilerSpanType> children = new ArrayList<ProfilerSpanType>();
    private final String displayLocation;
    private final String displayDetails;
    private final boolean dynamic;
    private ProfilerEvent event;
    private boolean addSpansToParent = true;
    private boolean defaultColorScheme = true;

    private final List<ProfilerSpan> spans = new ArrayList<ProfilerSpan>();
    private long minDuration;
    private long maxDuration;
    private long meanDuration;
    private long medianDuration;

    public ProfilerSpanType(ProfilerData data, String name, ProfilerSpanType parent) {
        this(data, name, parent, null, "", "", false); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A type for the event, which takes this type as its own.
     */
    public ProfilerSpanType(ProfilerData data, String name, ProfilerSpanType parent, ProfilerEvent event,
            String displayLocation, String displayDetails, boolean dynamic) {
        this.data = data;
        this.name = name;
        this.parent = parent;
        this.event = event;
        this.displayLocation = displayLocation;
        this.displayDetails = displayDetails;
        this.dynamic = dynamic;
        if (parent != null) {
            parent.children.add(this);
        }
        if (event != null) {
            event.setType(this);
        }
    }

    public ProfilerData getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public ProfilerSpanType getParent() {
        return parent;
    }

    public List<ProfilerSpanType> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public ProfilerEvent getEvent() {
        return event;
    }

    public void setEvent(ProfilerEvent event) {
        this.event = event;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean getAddSpansToParent() {
        return addSpansToParent;
    }

    public void setAddSpansToParent(boolean addSpansToParent) {
        this.addSpansToParent = addSpansToParent;
    }

    public boolean getDefaultColorScheme() {
        return defaultColorScheme;
    }

    public void setDefaultColorScheme(boolean defaultColorScheme) {
        this.defaultColorScheme = defaultColorScheme;
    }

    /**
     * True when type lies below this type.
     */
    public boolean hasDescent(ProfilerSpanType type) {
        for (ProfilerSpanType t = type == null ? null : type.parent; t != null; t = t.parent) {
            if (t == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest type that is not dynamic: this type itself unless it is dynamic.
     */
    public ProfilerSpanType getStaticType() {
        ProfilerSpanType type = this;
        while (type.dynamic && type.parent != null) {
            type = type.parent;
        }
        return type;
    }

    /**
     * Location and details of a translator type, one to a line; "" for the fixed types.
     */
    public String getDescription() {
        if (displayLocation.isEmpty() || displayDetails.isEmpty()) {
            return displayLocation + displayDetails;
        }
        return displayLocation + "\n" + displayDetails; //$NON-NLS-1$
    }

    void sortChildrenByName() {
        Collections.sort(children, new Comparator<ProfilerSpanType>() {
            @Override
            public int compare(ProfilerSpanType t1, ProfilerSpanType t2) {
                return t1.name.compareTo(t2.name);
            }
        });
    }

    void addSpan(ProfilerSpan span) {
        spans.add(span);
    }

    /**
     * Sorts the spans of this type and of every type below it by start and computes their
     * duration statistics.
     */
    void postProcess(long maxTimestamp) {
        Collections.sort(spans, ProfilerSpan.START_TIME_COMPARATOR);
        if (!spans.isEmpty()) {
            long[] durations = new long[spans.size()];
            long sum = 0;
            for (int i = 0; i < durations.length; i++) {
                durations[i] = spans.get(i).getDuration();
                sum += durations[i];
            }
            Arrays.sort(durations);
            int middle = durations.length / 2;
            minDuration = durations[0];
            maxDuration = durations[durations.length - 1];
            meanDuration = sum / durations.length;
            medianDuration = durations.length % 2 == 1 ? durations[middle]
                    : (durations[middle - 1] + durations[middle]) / 2;
        }
        for (ProfilerSpanType child : children) {
            child.postProcess(maxTimestamp);
        }
    }

    /**
     * The spans of this type and the types below it, in start order.
     */
    public List<ProfilerSpan> getSpansSortedByStart() {
        return Collections.unmodifiableList(spans);
    }

    /**
     * Indexes into getSpansSortedByStart() of the spans that overlap the window.
     */
    public List<Integer> getSpansForWindow(long begin, long size) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < spans.size(); i++) {
            if (spans.get(i).belongToTimeWindow(begin, begin + size)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public int getSpanCount() {
        return spans.size();
    }

    public long getMinDuration() {
        return minDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public long getMeanDuration() {
        return meanDuration;
    }

    public long getMedianDuration() {
        return medianDuration;
    }

    @Override
    public String toString() {
        return "ProfilerSpanType[name=" + name + ", spans=" + spans.size() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
