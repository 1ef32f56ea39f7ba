/*
 * Serialises the profiler spans that fall in a time window into the trace XML format that
 * ProfilerDataReader loads. getXmlForTimeWindow builds a DOM with a trace root holding an
 * eventData table of distinct events, a profilerDataModel tree of nested ranges that refer to
 * events by index, and an empty v8profiler element, then renders it as an indented string.
 * saveTimeWindowToFile writes that string to a file as UTF-8. The DOM is built into the instance's
 * own document, so one writer serves one export, and a cancel during the build ends it with
 * OperationCanceledException.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ProfilerDataWriter {

    /**
     * Written as "1.4" in the version attribute; the reader accepts any file with this major and a
     * minor of at least VERSION_MINOR_SUPPORTED.
     */
    public  static final int      VERSION_MAJOR                 = 1;
    public  static final int      VERSION_MINOR                 = 4;
    public  static final int      VERSION_MINOR_SUPPORTED       = 3;

    private final String          projectName;
    private final String          uiaSelector;
    private final ProfilerData    data;
    private final Document        document;
    private final IProgressMonitor monitor;

    ProfilerDataWriter(String projectName, String uiaSelector, ProfilerData data, IProgressMonitor monitor) throws ParserConfigurationException {
        this.projectName    = projectName;
        this.uiaSelector    = uiaSelector;
        this.data           = data;
        this.monitor        = monitor;
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
        document = docBuilder.newDocument();
    }

    /**
     * Events are numbered before ranges are written so each range can carry its event's index; a
     * second call on the same writer would try to add a second root element to the document.
     */
    String getXmlForTimeWindow(long windowBegin, long windowSize) throws TransformerException {
        // This comment carries the BBNDK marker and the trace tag follows it, which, with the XML
        // declaration, lets the output pass the reader's first-lines check.
        Comment comment = document.createComment("BBNDK Cascades Profiler data"); //$NON-NLS-1$
        document.appendChild(comment);
        Element trace = document.createElement("trace");    // root element //$NON-NLS-1$
        trace.setAttribute("version",       String.format("%d.%d", VERSION_MAJOR, VERSION_MINOR)); //$NON-NLS-1$
        trace.setAttribute("traceStart",    "0"); //$NON-NLS-1$                                                                        //$NON-NLS-1$
        // traceEnd and eventData totalTime are both the data's maximum timestamp, not the end of
        // the window.
        trace.setAttribute("traceEnd",      String.format("%d", data.getMaxTimestamp())); //$NON-NLS-1$ //$NON-NLS-2$
        trace.setAttribute("projectName",   projectName); //$NON-NLS-1$
        if (uiaSelector != null) {
            trace.setAttribute("uiaSelector", uiaSelector); //$NON-NLS-1$
        }
        document.appendChild(trace);
        Element eventData = document.createElement("eventData"); //$NON-NLS-1$
        eventData.setAttribute("totalTime", String.format("%d", data.getMaxTimestamp())); //$NON-NLS-1$ //$NON-NLS-2$
        trace.appendChild(eventData);
        worked(1); // 1%
        // Copied into a set so each span counts once and the membership tests below use the spans'
        // equals and hashCode.
        Set<ProfilerSpan> spans = new HashSet<ProfilerSpan>(data.getSpansForTimeWindow(windowBegin, windowSize));
        Map<ProfilerEvent, Integer> eventMap = addEvents(eventData, spans);
        Element profilerDataModel = document.createElement("profilerDataModel"); //$NON-NLS-1$
        trace.appendChild(profilerDataModel);
        worked(14); // 15%
        // Roots are spans whose parent lies outside the window set, so a clipped tree still starts
        // at its highest included span.
        Set<ProfilerSpan> rootSpans = generateRootSpans(spans);
        addRanges(profilerDataModel, rootSpans, eventMap, spans);
        Element v8profiler = document.createElement("v8profiler"); //$NON-NLS-1$
        v8profiler.setAttribute("totalTime", "0");  //$NON-NLS-1$                                                                        //$NON-NLS-1$
        trace.appendChild(v8profiler);
        worked(15); // 30%
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans = transfac.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        worked(10); // 40%
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        trans.transform(source, result);
        String xmlString = sw.toString();
        worked(30); // 70%
        return xmlString;
    }

    /**
     * Walks up from each span while the parent is also in the set; with A, its child B and B's
     * child C in the set plus D whose parent is not, the roots are A and D.
     */
    private Set<ProfilerSpan> generateRootSpans(Set<ProfilerSpan> spans) {
        Set<ProfilerSpan> rootSpans = new HashSet<ProfilerSpan>();
        for (ProfilerSpan span: spans) {
            ProfilerSpan root = span;
            while (root.getParent() != null && spans.contains(root.getParent())) {
                root = root.getParent();
            }
            rootSpans.add(root);
        }
        return rootSpans;
    }

    private void worked (int percent){
        monitor.worked(percent);
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    } // worked()

    private void addRanges(Element profilerDataModel, Set<ProfilerSpan> rootSpans, Map<ProfilerEvent, Integer> eventMap, Set<ProfilerSpan> spans) {
        for (ProfilerSpan span: rootSpans) {
            addRangeForSpan(profilerDataModel, span, eventMap, spans);
        }
    } // addRanges()

    private void addRangeForSpan(Element parentElement, ProfilerSpan span, Map<ProfilerEvent, Integer> eventMap, Set<ProfilerSpan> spans) {
        // A child outside the set is dropped with its subtree here; any included descendant below
        // it was already made a root by generateRootSpans, so it is still written once at top
        // level.
        if (!spans.contains(span)) return;
        // Every span in the set has its event in eventMap because addEvents numbered the events of
        // the same set, so this unboxing does not meet null.
        int eventIndex = eventMap.get(span.getEvent());
        Element range = document.createElement("range"); //$NON-NLS-1$
        range.setAttribute("startTime",  String.format("%d",   span.getStartTimestamp())); //$NON-NLS-1$ //$NON-NLS-2$
        range.setAttribute("duration",   String.format("%d",   span.getDuration())); //$NON-NLS-1$ //$NON-NLS-2$
        range.setAttribute("eventIndex", String.format("%d", eventIndex)); //$NON-NLS-1$
        // Subtimes go directly under this range element, where the reader looks for them as direct
        // children.
        addSubtimes(range, span);
        parentElement.appendChild(range);
        for (ProfilerSpan child: span.getChildren()) {
            addRangeForSpan(range, child, eventMap, spans);
        }
    } // addRangeForSpan()

    private void addSubtimes(Element parentElement, ProfilerSpan span) {
        if (span.getSubtimes() != null) {
            long[] subtimes = span.getSubtimes();
            for (int i = 0; i < subtimes.length; i++) {
                Element subtime = document.createElement("subtime"); //$NON-NLS-1$
                // The index is the array position, so the reader can put each duration back in the
                // same slot.
                subtime.setAttribute("index",    String.format("%d", i)); //$NON-NLS-1$ //$NON-NLS-2$
                subtime.setAttribute("duration", String.format("%d", subtimes[i])); //$NON-NLS-1$ //$NON-NLS-2$
                parentElement.appendChild(subtime);
            }
        }
    }

    private Map<ProfilerEvent, Integer> addEvents(Element eventData, Set<ProfilerSpan> spans) {
        int eventIndex = 0;
        Map<ProfilerEvent, Integer> eventMap = new HashMap<ProfilerEvent, Integer>();
        for (ProfilerSpan span: spans) {
            // Events shared by several spans get one index; indices run densely from 0 in the
            // set's iteration order, so each stays below the event count as the reader requires.
            if (!eventMap.containsKey(span.getEvent())) {
                eventMap.put(span.getEvent(), eventIndex++);
            }
        }
        // Elements are written in keySet order, which need not follow the index values; the reader
        // places events by their index attribute.
        for (ProfilerEvent spanEvent: eventMap.keySet()) {
            Element event = document.createElement("event"); //$NON-NLS-1$
            event.setAttribute("index", String.format("%d", eventMap.get(spanEvent))); //$NON-NLS-1$ //$NON-NLS-2$
            addChild(event, "displayname", spanEvent.getType             ().getName()); //$NON-NLS-1$ //$NON-NLS-2$
            // The reader looks this name up among JQDeclarativeTraceData.DetailType constant
            // names; a name not found there reads back as a null type.
            addChild(event, "type",        spanEvent.getDetailType       ().name()); //$NON-NLS-1$ //$NON-NLS-2$
            addChild(event, "filename",    spanEvent.getLocationData     ()); //$NON-NLS-1$ //$NON-NLS-2$
            addChild(event, "line",        String.format("%d", spanEvent.getLocationLine     ())); //$NON-NLS-1$ //$NON-NLS-2$
            addChild(event, "column",      "-1"); //$NON-NLS-1$ //$NON-NLS-2$
            addChild(event, "details",     spanEvent.getDetailData       ()); //$NON-NLS-1$ //$NON-NLS-2$
            eventData.appendChild(event);
        }
        return eventMap;
    } // addEvents()

    private void addChild(Element parent, String name, String value) {
        Element element = document.createElement(name);
        // Stores the value as a text child, the form getElementValue reads back as the element's
        // first child.
        element.appendChild(document.createTextNode(value));
        parent.appendChild(element);
    } // addChild()

    /**
     * Saves the data to the specified file.
     * @param filename The filename to write the data.
     * @param monitor
     * @throws TransformerException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    void saveTimeWindowToFile(String filename, final long timeWindowBegin, final long timeWindowSize, IProgressMonitor monitor) throws IOException, ParserConfigurationException, TransformerException {
        // Built in full before the file is touched; the cancel check below uses the monitor passed
        // here, while progress inside getXmlForTimeWindow goes to the constructor's monitor.
        String outstr = getXmlForTimeWindow(timeWindowBegin, timeWindowSize);
        if (!monitor.isCanceled()) {
            // Opened only now, so a cancel or a failure above leaves an existing file as it was.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
            try {
                monitor.worked(10); // 80%
                out.write(outstr);
            } finally {
                // Closing flushes the buffered text, and it runs even when write fails.
                out.close();
            }
        }
    } // saveTimeWindowToFile()

} // ProfilerDataWriter
