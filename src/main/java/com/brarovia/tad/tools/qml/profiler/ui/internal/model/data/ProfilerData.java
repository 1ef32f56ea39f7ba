/*
 * Turns a translated trace into the model that the profiler views read. That model is a fixed tree
 * of span types, the spans sorted by start time, the root spans, the events and a caller/callee
 * graph between events. The full constructor has ProfilerTraceSpanTranslator produce events and
 * spans and records the shortest and longest durations. postProcess then sorts the spans, finds
 * the latest stop time, files each span under its type chain and builds the call statistics. The
 * FPS graph is built last because it reads that latest stop time.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The profiler data object containing spans and events
 */
public final class ProfilerData {
    /**
     * Map key for one caller/callee pair of events, compared by reference. The product hash is the
     * same for (A, B) and (B, A), and equals tells the two apart.
     */
    public static final class CallKey {

        private final ProfilerEvent caller;
        private final ProfilerEvent callee;

        public CallKey(ProfilerEvent caller, ProfilerEvent callee) {
            this.caller = caller;
            this.callee = callee;
        }

        @Override
        public int hashCode() {
            return caller.hashCode() * callee.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CallKey)) {
                return false;
            }
            CallKey key = (CallKey) obj;
            if (caller != key.caller || callee != key.callee) {
                return false;
            }
            return true;
        }
    }

    /**
     * Aggregate for one caller/callee pair: how many times a callee span ran directly under a
     * caller span, and the sum of those durations.
     */
    public static final class Call {

        private final ProfilerEvent caller;
        private final ProfilerEvent callee;
        private int calls;
        private long totalTime;

        public Call(ProfilerEvent caller, ProfilerEvent callee) {
            this.caller = caller;
            this.callee = callee;
            this.calls = 0;
            this.totalTime = 0;
        }

        public ProfilerEvent getCallee() {
            return callee;
        }

        public ProfilerEvent getCaller() {
            return caller;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public int getCalls() {
            return calls;
        }

        void addCall(long time) {
            calls++;
            totalTime += time;
        }
    }

    /**
     * Shared immutable result for events that have no recorded calls.
     */
    private final static Set<Call> EMPTY_SET = Collections.unmodifiableSet(new HashSet<Call>());

    //all the span types indexed by their IDs
    private final Map<ProfilerSpanTypeId, ProfilerSpanType> typeMap;

    //all the spans
    private List<ProfilerSpan> beginList = new ArrayList<ProfilerSpan>();

    //all the root spans
    private List<ProfilerSpan> rootSpans;

    //all the item events
    private List<ProfilerEvent> events;

    /**
     * Calls indexed by their caller event; the Call objects are the same instances as in
     * calleeMap.
     */
    private final Map<ProfilerEvent, Set<Call>> callerMap;

    /**
     * Calls indexed by their callee event, read by getCallersFor.
     */
    private final Map<ProfilerEvent, Set<Call>> calleeMap;

    //graphs for measurements
    private final List<Graph> graphs;

    private String uiaSelector;

    //meta-information for timeline
    private long maxDuration;
    private long minDuration;
    private long maxTimestamp;


    //initializes model
    public ProfilerData() {
        typeMap = new HashMap<ProfilerSpanTypeId, ProfilerSpanType>(50);
        callerMap = new HashMap<ProfilerEvent, Set<Call>>();
        calleeMap = new HashMap<ProfilerEvent, Set<Call>>();
        events = new ArrayList<ProfilerEvent>();
        rootSpans = new ArrayList<ProfilerSpan>();
        graphs = new ArrayList<Graph>();
        maxDuration = 0;
        minDuration = 0;
        maxTimestamp = 0;

        // Type tree built here: ROOT holds the frame rendering thread (frame rendering, idle),
        // image loading, and the QML engine thread (compiling, creating, binding, handling
        // signal). The other constructor and postProcess look types up by these ids.
        final ProfilerSpanType rootType = new ProfilerSpanType(this, "", null); //$NON-NLS-1$
        typeMap.put(ProfilerSpanTypeId.ROOT, rootType);

        final ProfilerSpanType frameRenderingThreadType = new ProfilerSpanType(this, Messages.ProfilerData_Frame_Rendering_Thread, rootType);
        typeMap.put(ProfilerSpanTypeId.FRAME_RENDERING_THREAD, frameRenderingThreadType);

        final ProfilerSpanType frameType = new ProfilerSpanType(this, Messages.ProfilerData_Frame_Rendering, frameRenderingThreadType);
        typeMap.put(ProfilerSpanTypeId.FRAME_RENDERING, frameType);

        final ProfilerSpanType idleType = new ProfilerSpanType(this, Messages.ProfilerData_Idle, frameRenderingThreadType);
        typeMap.put(ProfilerSpanTypeId.IDLE, idleType);
        // Idle spans are filed only under the idle type and are not passed to its parents (see
        // addToType). The idle type also has its default colour scheme flag turned off.
        idleType.setAddSpansToParent(false);
        idleType.setDefaultColorScheme(false);

        final ProfilerSpanType imageLoadingType = new ProfilerSpanType(this, Messages.ProfilerData_Image_Loading_Thread, rootType);
        typeMap.put(ProfilerSpanTypeId.IMAGE_LOADING, imageLoadingType);

        final ProfilerSpanType qmlEngineThreadType = new ProfilerSpanType(this, Messages.ProfilerData_QML_Engine_Thread, rootType);
        typeMap.put(ProfilerSpanTypeId.QML_ENGINE_THREAD, qmlEngineThreadType);

        final ProfilerSpanType compilingType = new ProfilerSpanType(this, Messages.ProfilerData_Compiling, qmlEngineThreadType);
        typeMap.put(ProfilerSpanTypeId.COMPILING, compilingType);

        final ProfilerSpanType creatingType = new ProfilerSpanType(this, Messages.ProfilerData_Creating, qmlEngineThreadType);
        typeMap.put(ProfilerSpanTypeId.CREATING, creatingType);

        final ProfilerSpanType bindingType = new ProfilerSpanType(this, Messages.ProfilerData_Binding, qmlEngineThreadType);
        typeMap.put(ProfilerSpanTypeId.BINDING, bindingType);

        final ProfilerSpanType signalHandleType = new ProfilerSpanType(this, Messages.ProfilerData_Handling_Signal, qmlEngineThreadType);
        typeMap.put(ProfilerSpanTypeId.HANDLING_SIGNAL, signalHandleType);
    }

    public ProfilerData(ProfilerTraceSpan traceRoot, boolean stripFirstIdleSpan, String projectName, String initialUiaSelector) {
        this();

        // A null or childless trace leaves min duration, max duration and max timestamp at zero
        // and adds no graphs.
        if ((traceRoot == null) || traceRoot.getChildren().isEmpty()) {
            return;
        }

        // Starts at the largest long so that the first span lowers it. If the translator yields no
        // spans, it stays at Long.MAX_VALUE.
        minDuration = Long.MAX_VALUE;
        final ProfilerTraceSpanTranslator translator = new ProfilerTraceSpanTranslator(this, traceRoot, stripFirstIdleSpan, projectName, initialUiaSelector);

        this.events = translator.getEvents();
        this.beginList = translator.getSpans();
        this.rootSpans = translator.getRootSpans();
        this.uiaSelector = translator.getUiaSelector();

        //timeline data
        for (final ProfilerSpan span : beginList) {
            if (span.getDuration() > maxDuration) {
                maxDuration = span.getDuration();
            }
            if (span.getDuration() < minDuration) {
                minDuration = span.getDuration();
            }
        }
        postProcess();

        //build additional data
        final GraphBuilder graphBuilder = new GraphBuilder(this);
        graphs.add(graphBuilder.buildFpsGraph());
    }

    public ProfilerSpanType getType(ProfilerSpanTypeId id) {
        return typeMap.get(id);
    }

    public String getUiaSelector() {
        return uiaSelector;
    }

    public long getMaxDuration() {
        assert maxDuration >= 0;
        return maxDuration;
    }

    public long getMinDuration() {
        assert minDuration >= 0;
        return minDuration;
    }

    public long getMaxTimestamp() {
        assert maxTimestamp >= 0;
        return maxTimestamp;
    }

    /**
     * Do after load operation for trace.
     */
    private void postProcess() {
        // getSpans and getSpansForTimeWindow return spans in this start-time order. Equal start
        // times keep the translator's order because Collections.sort is stable.
        Collections.sort(beginList, ProfilerSpan.START_TIME_COMPARATOR);
        getType(ProfilerSpanTypeId.IMAGE_LOADING).sortChildrenByName();
        getType(ProfilerSpanTypeId.CREATING).sortChildrenByName();
        getType(ProfilerSpanTypeId.COMPILING).sortChildrenByName();
        getType(ProfilerSpanTypeId.BINDING).sortChildrenByName();
        getType(ProfilerSpanTypeId.HANDLING_SIGNAL).sortChildrenByName();

        // Example: spans [0, 40] and [10, 60] give maxTimestamp 60. Spans reach their types in
        // start order.
        for (ProfilerSpan span : beginList) {
            if (maxTimestamp < span.getStopTimestamp()) {
                maxTimestamp = span.getStopTimestamp();
            }
            addToType(span);
        }

        // Runs after the loop so the root type receives the final latest stop time.
        getType(ProfilerSpanTypeId.ROOT).postProcess(maxTimestamp);
        computeCallerGraph();
    }

    /**
     * Depth-first walk of one span subtree. Each span whose parent carries an event counts one
     * call from the parent's event to its own, adding its duration. Example: A spans containing B
     * spans of 3 and 5 ns give Call(A, B) with calls 2 and totalTime 8.
     */
    private void computeCallerGraphForSpan(final ProfilerSpan span, final Map<CallKey, Call> callMap) {
        if (span.getParent() != null && span.getParent().getEvent() != null) {
            final CallKey key = new CallKey(span.getParent().getEvent(), span.getEvent());
            if (!callMap.containsKey(key)) {
                callMap.put(key, new Call(span.getParent().getEvent(), span.getEvent()));
            }
            final Call call = callMap.get(key);
            call.addCall(span.getDuration());
        }
        for (ProfilerSpan child : span.getChildren()) {
            computeCallerGraphForSpan(child, callMap);
        }
    }

    /**
     * Walks only the root spans whose type the QML engine thread type accepts through hasDescent.
     * It pools all pairs in one map before indexing them.
     */
    private void computeCallerGraph() {
        final Map<CallKey, Call> callMap = new HashMap<CallKey, Call>();
        final ProfilerSpanType qmlEngineThread = getType(ProfilerSpanTypeId.QML_ENGINE_THREAD);
        for (final ProfilerSpan span : rootSpans) {
            if (qmlEngineThread.hasDescent(span.getType())) {
                computeCallerGraphForSpan(span, callMap);
            }
        }
        // The same Call object goes into both indexes, so its counts read the same from either
        // side.
        for (final Map.Entry<CallKey, Call> entry : callMap.entrySet()) {
            if (!callerMap.containsKey(entry.getKey().caller)) {
                callerMap.put(entry.getKey().caller, new HashSet<Call>());
            }
            callerMap.get(entry.getKey().caller).add(entry.getValue());
            if (!calleeMap.containsKey(entry.getKey().callee)) {
                calleeMap.put(entry.getKey().callee, new HashSet<Call>());
            }
            calleeMap.get(entry.getKey().callee).add(entry.getValue());
        }
    }

    /**
     * An event's callers are the calls in which it is the callee, hence the lookup in calleeMap.
     * Null is rejected, and unknown events get the shared empty set.
     */
    public Set<Call> getCallersFor(ProfilerEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("Event could not be null"); //$NON-NLS-1$
        }
        if (!calleeMap.containsKey(event)) {
            return EMPTY_SET;
        }
        return Collections.unmodifiableSet(calleeMap.get(event));
    }

    /**
     * Mirror of getCallersFor that reads callerMap.
     */
    public Set<Call> getCalleesFor(ProfilerEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("Event could not be null"); //$NON-NLS-1$
        }
        if (!callerMap.containsKey(event)) {
            return EMPTY_SET;
        }
        return Collections.unmodifiableSet(callerMap.get(event));
    }

    /**
     * Adds the span to its own type, then to each parent in turn. It stops after the first type
     * whose addSpansToParent flag is false, or at the top. An idle span therefore reaches only the
     * idle type.
     */
    private void addToType(ProfilerSpan span) {
        ProfilerSpanType type = span.getType();
        while (type != null) {
            type.addSpan(span);
            if (!type.getAddSpansToParent()) {
                break;
            }
            type = type.getParent();
        }
    }

    /**
     * True for a null or empty trace and whenever the translator produced no spans.
     */
    public boolean isEmpty() {
        return beginList.isEmpty();
    }

    public List<Graph> getGraphs() {
        return Collections.unmodifiableList(graphs);
    }

    public List<ProfilerEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    public List<ProfilerSpan> getSpans() {
        return Collections.unmodifiableList(beginList);
    }

    /**
     * Linear scan over all spans. A span is kept when it overlaps the closed window [begin, begin
     * + size] at all. The result is a new list in start-time order.
     */
    public List<ProfilerSpan> getSpansForTimeWindow(long timeWindowBegin, long timeWindowSize) {
        final List<ProfilerSpan> result = new ArrayList<ProfilerSpan>();
        for (final ProfilerSpan span : beginList) {
            if (span.belongToTimeWindow(timeWindowBegin, timeWindowBegin + timeWindowSize)) {
                result.add(span);
            }
        }
        return result;
    }

    public List<ProfilerSpan> getRootSpans() {
        return Collections.unmodifiableList(rootSpans);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ProfilerData["); //$NON-NLS-1$
        sb.append("size="); //$NON-NLS-1$
        sb.append(beginList.size());
        sb.append(", maxDuration="); //$NON-NLS-1$
        sb.append(maxDuration);
        sb.append(", maxTimestamp="); //$NON-NLS-1$
        sb.append(maxTimestamp);
        sb.append("]"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Debug dump to standard error of each root span tree, indented four spaces per level, with
     * each span's hash code.
     */
    @SuppressWarnings("nls")
    public void printSpans() {
        for (ProfilerSpan s : rootSpans) {
            printSpan(s, "");
        }
    }

    @SuppressWarnings("nls")
    private void printSpan(ProfilerSpan span, String delim) {
        System.err.printf(delim + "%d %s%n", span.hashCode(), span);
        String childDelim = delim + "    ";
        for (ProfilerSpan s : span.getChildren()) {
            printSpan(s, childDelim);
        }
    }


}
