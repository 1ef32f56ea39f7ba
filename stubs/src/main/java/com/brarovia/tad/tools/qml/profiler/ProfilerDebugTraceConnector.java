/*
 * Stand-in for a profiling session with a device (the device and its trace server cannot be had
 * here). It is Connected when made. startProfiling() replays a recording against the clock:
 * a range counts as received once its start time has passed. The end of the recording,
 * stopProfiling() or finishDataCollecting() completes the collection. Every status change is
 * fired as the property "DeclarativeServerSubscriber".
 *
 * A recording is a plain-text file, one range a line (lines starting with '#' are comments):
 *     type|start ns|duration ns|location|line|details
 * where type is a JQDeclarativeTraceData.DetailType name and start is counted from the start of
 * profiling. A line indented deeper than the line above it is a child of that range.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProfilerDebugTraceConnector {

    public enum SubscriberStatus {
        Disconnected, Connected, Collecting, CollectingComplete
    }

    public static final String PROPERTY_STATUS = "DeclarativeServerSubscriber"; //$NON-NLS-1$

    /**
     * The session's link to the device's trace server. Its server is gone once the session is
     * disconnected.
     */
    public class SubscriberService {
        public Object getServer() {
            return status == SubscriberStatus.Disconnected ? null : hostName;
        }
    }

    private static final class Range {
        DetailType type;
        long start;
        long duration;
        String location;
        int line;
        String details;
        final List<Range> children = new ArrayList<Range>();
    }

    private final String hostName;
    private final String recordingPath;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final SubscriberService service = new SubscriberService();
    private volatile SubscriberStatus status = SubscriberStatus.Connected;
    private List<Range> recording = new ArrayList<Range>();
    private long startedAt;
    private long receivedUntilNs;
    private Timer timer;

    public ProfilerDebugTraceConnector(String hostName, String recordingPath) {
        this.hostName = hostName;
        this.recordingPath = recordingPath;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public SubscriberStatus getSubscriberStatus() {
        return status;
    }

    public SubscriberService getSubscriberService() {
        return service;
    }

    /**
     * Reads the recording and starts replaying it. False when the session is disconnected.
     */
    public boolean startProfiling() throws IOException {
        synchronized (this) {
            if (status == SubscriberStatus.Disconnected) {
                return false;
            }
            recording = readRecording(recordingPath);
            startedAt = System.nanoTime();
            receivedUntilNs = -1;
            timer = new Timer("Profiler recording replay", true); //$NON-NLS-1$
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finishDataCollecting();
                }
            }, Math.max(1, getProfilingDurationMs()));
        }
        setStatus(SubscriberStatus.Collecting);
        return true;
    }

    public boolean stopProfiling() {
        if (status == SubscriberStatus.Disconnected) {
            return false;
        }
        finishDataCollecting();
        return true;
    }

    /**
     * Ends a running collection; what was received up to now stays available through getSpans().
     */
    public boolean finishDataCollecting() {
        synchronized (this) {
            if (status != SubscriberStatus.Collecting) {
                return false;
            }
            receivedUntilNs = elapsedNs();
            timer.cancel();
        }
        setStatus(SubscriberStatus.CollectingComplete);
        return true;
    }

    public synchronized int getProfilingDurationMs() {
        long end = 0;
        for (Range range : recording) {
            end = Math.max(end, range.start + range.duration);
        }
        return (int) (end / 1000000);
    }

    public synchronized int getRecentlyReceivedTraceMessageTimeOffsetMs() {
        return (int) (latestStart(recording, receivedNs()) / 1000000);
    }

    /**
     * The root of the ranges received so far.
     */
    public synchronized ProfilerTraceSpan getSpans() {
        ProfilerTraceSpan root = new ProfilerTraceSpan(DetailType.Invalid);
        addReceived(recording, root, receivedNs());
        return root;
    }

    public void dispose() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
        }
        setStatus(SubscriberStatus.Disconnected);
    }

    private void setStatus(SubscriberStatus newStatus) {
        SubscriberStatus old = status;
        status = newStatus;
        support.firePropertyChange(PROPERTY_STATUS, old, newStatus);
    }

    private long elapsedNs() {
        return System.nanoTime() - startedAt;
    }

    private long receivedNs() {
        if (status == SubscriberStatus.Collecting) {
            return elapsedNs();
        }
        return receivedUntilNs;
    }

    private static long latestStart(List<Range> ranges, long until) {
        long latest = 0;
        for (Range range : ranges) {
            if (range.start <= until) {
                latest = Math.max(latest, Math.max(range.start, latestStart(range.children, until)));
            }
        }
        return latest;
    }

    private static void addReceived(List<Range> ranges, ProfilerTraceSpan parent, long until) {
        for (Range range : ranges) {
            if (range.start > until) {
                continue;
            }
            ProfilerTraceSpan span = new ProfilerTraceSpan(range.type, parent);
            span.setStartTimeNs(range.start);
            span.setDurationNs(range.duration);
            span.setLocationData(range.location);
            span.setLocationLine(range.line);
            span.setDetailData(range.details);
            addReceived(range.children, span, until);
        }
    }

    private static List<Range> readRecording(String path) throws IOException {
        List<Range> top = new ArrayList<Range>();
        Deque<Object[]> open = new ArrayDeque<Object[]>(); // {indent, range}
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            lineNo++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) { //$NON-NLS-1$
                continue;
            }
            int indent = line.indexOf(text.charAt(0));
            String[] fields = text.split("\\|", 6); //$NON-NLS-1$
            if (fields.length < 6) {
                throw new IOException(String.format("%s:%d: expected 6 fields", path, lineNo)); //$NON-NLS-1$
            }
            Range range = new Range();
            try {
                range.type = DetailType.valueOf(fields[0].trim());
                range.start = Long.parseLong(fields[1].trim());
                range.duration = Long.parseLong(fields[2].trim());
                range.line = Integer.parseInt(fields[4].trim());
            } catch (IllegalArgumentException e) {
                throw new IOException(String.format("%s:%d: %s", path, lineNo, e.getMessage()), e); //$NON-NLS-1$
            }
            range.location = fields[3].trim();
            range.details = fields[5].trim();
            while (!open.isEmpty() && (Integer) open.peek()[0] >= indent) {
                open.pop();
            }
            (open.isEmpty() ? top : ((Range) open.peek()[1]).children).add(range);
            open.push(new Object[] { indent, range });
        }
        return top;
    }
}
