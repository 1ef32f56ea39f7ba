/*
 * Loads a profiler trace XML file into a tree of ProfilerTraceSpan objects, along with a project
 * name and UIA selector. The constructor does all the work. It checks the first lines of the file
 * for a marker pattern, validates the file against the plugin's schema and parses it to a DOM. It
 * then reads the trace attributes, the event table and the nested ranges in that order, reporting
 * progress and honouring cancel between steps. Events are read into an index-addressed list first
 * because each range refers to its event by index, and any format problem ends construction with
 * an exception.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.osgi.framework.Bundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ProfilerDataReader {

    /**
     * Thrown when the XML parses but breaks a content rule: a bad or unsupported version, a
     * missing or repeated required element or attribute, or an index out of range.
     */
    public static class DataFormatException extends Exception {
        private static final long serialVersionUID = 1L;
        public DataFormatException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by the constructor when the first lines of the file do not match the trace marker
     * pattern, before any XML parsing is attempted.
     */
    public static class FileFormatException extends Exception {
        private static final long serialVersionUID = 1L;
        public FileFormatException(String message) {
            super(message);
        }
    }

    /**
     * Matches a whole version string of exactly two dot-separated numbers, so "1.4" matches but
     * "1.4.1" or "v1.4" does not.
     */
    private static Pattern VERSION_PATTERN      = Pattern.compile("(\\d+)\\.(\\d+)");
    /**
     * Applied to the first lines joined without separators; matches() needs the whole joined text
     * to fit, so it must contain xml, then BBNDK, then <trace, in that order.
     */
    private static Pattern VALIDATION_PATTERN   = Pattern.compile(".*xml.*BBNDK.*<trace.*");

    /**
     * Holds one event's data from the eventData section until ranges are read, so each range can
     * copy its event's type, details and location.
     */
    private static class ElementInfo {
        public JQDeclarativeTraceData.DetailType type;
        public final String                      detailedData;
        public final String                      locationData;
        public final int                         locationLine;
        public ElementInfo(JQDeclarativeTraceData.DetailType type, String detailedData, String locationData, int locationLine) {
            this.type           = type;
            this.detailedData   = detailedData;
            this.locationData   = locationData;
            this.locationLine   = locationLine;
        } // ElementInfo()
    } // ElementInfo

    private ProfilerTraceSpan               rootSpan;
    /**
     * Indexed by each event's index attribute, not by document order; filled by readEvents and
     * read by readRange.
     */
    private ArrayList<ElementInfo >         spanEventList;
    private String                          projectName = "";
    private String                          uiaSelector;
    private final Document                  document;
    private final IProgressMonitor          monitor;
    /**
     * Looks up detail types by exact enum constant name, the form the writer stores in each
     * event's type element; a name not in the enum gives null.
     */
    private final static HashMap<String, JQDeclarativeTraceData.DetailType> typeMap =
        new HashMap<String, JQDeclarativeTraceData.DetailType>();

    static {
        for(JQDeclarativeTraceData.DetailType v: JQDeclarativeTraceData.DetailType.values()  )
            typeMap.put(v.name(), v);
    }

    /**
     * Besides the declared format exceptions, throws NumberFormatException when a numeric
     * attribute or line element is not a number, and OperationCanceledException from worked when
     * the monitor is canceled.
     */
    ProfilerDataReader(String filename, IProgressMonitor monitor) throws ParserConfigurationException, SAXException, IOException, NumberFormatException, DataFormatException, URISyntaxException, FileFormatException {
        this.monitor = monitor;
        if (!isProfileTraceFile(filename)) throw new FileFormatException(Messages.ProfilerDataReader_File_is_not_CSprof_trace);
        validateXML(filename);
        File fXmlFile = new File(filename);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // With this feature the parser rejects any DOCTYPE declaration, so such a file fails here
        // with a SAXException.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        document = dBuilder.parse(fXmlFile);
        // Merges adjacent text nodes so getElementValue, which reads only the first child node,
        // sees the full text.
        document.getDocumentElement().normalize();
        // Reads and checks the version before anything else, so a file with an unsupported format
        // version stops here.
        readProjectName(); worked(50);
        // Must run before readRanges, which looks up each range's event in spanEventList.
        readEvents(); worked(70);
        worked(90);
        readRanges();
    } // ProfilerDataReader()

    /**
     * The argument goes to IProgressMonitor.worked, which adds it to the work done so far; cancel
     * is checked after each report and raised as OperationCanceledException to unwind the
     * constructor.
     */
    private void worked (int percent){
        monitor.worked(percent);
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    } // worked()

    /**
     * Returns true if the first 5 lines of the file match the VALIDATION_PATTERN
     * @param filename file to be analyzed
     * @return true if the first 5 lines of the file match the VALIDATION_PATTERN
     * @throws IOException
     */
    private boolean isProfileTraceFile (String filename) throws IOException {
        DataInputStream in = null;
        try {
            FileInputStream fstream = new FileInputStream(filename);
            in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            StringBuilder builder = new StringBuilder();
            // Stops after five lines or at end of file; readLine drops line terminators and
            // nothing is put between lines, so the pattern can match text spread over several
            // lines.
            for (int index = 0; (strLine = br.readLine()) != null && index < 5; index++) {
                builder.append(strLine);
            }
            Matcher matcher = VALIDATION_PATTERN.matcher(builder.toString());
                return matcher.matches();
        } finally {
            // Null here only if opening the file failed; closing the outer stream also closes the
            // file stream beneath it.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Validates the xml and throws an exception if it's invalid.
     * @param filename
     * @throws SAXException
     * @throws IOException
     * @throws URISyntaxException
     */
    private void validateXML (String filename) throws SAXException, IOException, URISyntaxException {
        // Without an active plugin instance there is no bundle to load the schema from, so schema
        // validation is skipped and parsing goes on.
        if (ProfilerUIPlugin.getDefault() == null) return;
        SchemaFactory factory =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Bundle bundle = ProfilerUIPlugin.getDefault().getBundle();
        // The schema comes from the plugin bundle; a document that breaks it surfaces as a
        // SAXException from validate.
        URL fileURL = bundle.getEntry(ProfilerUIPlugin.PROFILER_XSD);
        Schema schema = factory.newSchema(fileURL);
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
        Source source = new StreamSource(filename);
        validator.validate(source);
    } // validateXML()

    private void checkVersion(String version) throws DataFormatException {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) throw new DataFormatException(
            String.format("Could not parse version '%s'.", version)
        );
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        // Accepts the writer's major number with a minor of at least the supported minimum; with
        // the writer's constants, "1.3" and "1.4" pass while "1.2" and "2.0" throw.
        if (major != ProfilerDataWriter.VERSION_MAJOR || (major == ProfilerDataWriter.VERSION_MAJOR &&
                minor < ProfilerDataWriter.VERSION_MINOR_SUPPORTED)) throw new DataFormatException(
                String.format("Only versions with major number equal to %d and minor number equal or greater to %d are supported.",
                              ProfilerDataWriter.VERSION_MAJOR, ProfilerDataWriter.VERSION_MINOR_SUPPORTED)
            );
    }

    private void readProjectName() throws DataFormatException {
        // getElementsByTagName searches the whole document, so exactly one trace element anywhere
        // in it is required.
        NodeList traces = document.getElementsByTagName("trace"); //$NON-NLS-1$
        if (traces.getLength() != 1) throw new DataFormatException(
            String.format("Element 'trace' has to be in one instance only.") //$NON-NLS-1$
        );
        Element trace = (Element)traces.item(0);
        String version = getAttributeValue("version", trace); //$NON-NLS-1$
        checkVersion(version);
        // projectName and uiaSelector are optional; a missing attribute yields the given fallback
        // instead of an exception.
        projectName = getAttributeValueWithDefault("projectName", trace, ""); //$NON-NLS-1$ //$NON-NLS-2$
        uiaSelector = getAttributeValueWithDefault("uiaSelector", trace, ""); //$NON-NLS-1$ //$NON-NLS-2$
    } // readProjectName()

    private void readEvents() throws NumberFormatException, DataFormatException {
        NodeList eventDatas       = document.getElementsByTagName("eventData"); //$NON-NLS-1$
        if (eventDatas.getLength() != 1) throw new DataFormatException(
            String.format("Element 'eventData' has to be in one instance only.") //$NON-NLS-1$
        );
        Element eventData = (Element)eventDatas.item(0);
        NodeList events = eventData.getElementsByTagName("event"); //$NON-NLS-1$
        // Pre-filling with null lets set() place each event at its index attribute in any document
        // order; events listed with indices 2, 0, 1 land in slots 2, 0 and 1.
        spanEventList = new ArrayList<ElementInfo>(events.getLength());
        for (int i = 0; i < events.getLength(); i++) spanEventList.add(null);
        for (int temp = 0; temp < events.getLength(); temp++) {
            Node nNode = events.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                int index             = Integer.parseInt(getAttributeValue("index", eElement)); //$NON-NLS-1$
                // The type element is required; filename, line and details fall back to defaults
                // when missing or empty, so a missing line reads as 0.
                JQDeclarativeTraceData.DetailType type = typeMap.get(getElementValue("type", eElement)); //$NON-NLS-1$
                String filename       = getElementValue("filename", eElement, ""); //$NON-NLS-1$ //$NON-NLS-2$
                int line              = Integer.parseInt(getElementValue("line", eElement, "0")); //$NON-NLS-1$ //$NON-NLS-2$
                String details        = getElementValue("details", eElement, ""); //$NON-NLS-1$ //$NON-NLS-2$
                ElementInfo spanData = new ElementInfo(type, details, filename, line);
                // The index must be below the number of event elements, which keeps set() inside
                // the pre-filled list.
                if (index >= events.getLength()) throw new DataFormatException(
                    String.format("Index '%d' out of bounds.", index) //$NON-NLS-1$
                );
                spanEventList.set(index, spanData);
            }
        }
    } // readEvents

    private void readRanges() throws NumberFormatException, DataFormatException {
        NodeList profilerDataModels       = document.getElementsByTagName("profilerDataModel");  //$NON-NLS-1$
        if (profilerDataModels.getLength() != 1) throw new DataFormatException(
            String.format("Element 'profilerDataModel'  has to be in one instance only.") //$NON-NLS-1$
           );
        Element profilerDataModel = (Element)profilerDataModels.item(0);
        NodeList ranges = profilerDataModel.getElementsByTagName("range"); //$NON-NLS-1$
        // Synthetic root of type Invalid; top-level ranges are built with it as their parent so
        // the result is a single tree.
        rootSpan = new ProfilerTraceSpan(JQDeclarativeTraceData.DetailType.Invalid);
        for (int temp = 0; temp < ranges.getLength(); temp++) {
            Node nNode = ranges.item(temp);
            // getElementsByTagName also returns nested ranges, so only direct children of
            // profilerDataModel are read here; readRange handles deeper levels by recursion.
            if (nNode.getParentNode() == profilerDataModel) readRange(nNode, rootSpan);
        }
    } // readRanges()

    private void readRange(Node nNode, ProfilerTraceSpan parent) throws NumberFormatException, DataFormatException {
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            Element eElement = (Element) nNode;
            // Times are nanosecond counts, matching the setters below; a missing attribute throws
            // DataFormatException and a non-number throws NumberFormatException.
            long startTime        = Long.parseLong(getAttributeValue("startTime", eElement));              //$NON-NLS-1$
            long duration         = Long.parseLong(getAttributeValue("duration", eElement));               //$NON-NLS-1$
            int index             = Integer.parseInt(getAttributeValue("eventIndex", eElement));           //$NON-NLS-1$
            // Checked against the event list size so get() stays in range; the span then copies
            // type, details and location from that event.
            if (index >= spanEventList.size()) throw new DataFormatException(
                String.format("Index '%d' out of bounds.", index) //$NON-NLS-1$
            );
            ElementInfo spanData = spanEventList.get(index);
            ProfilerTraceSpan span = new ProfilerTraceSpan(spanData.type, parent);
            span.setStartTimeNs(startTime);
            span.setDurationNs(duration);
            span.setDetailData(spanData.detailedData);
            span.setLocationData(spanData.locationData);
            span.setLocationLine(spanData.locationLine);
            NodeList subtimes = eElement.getElementsByTagName("subtime"); //$NON-NLS-1$
            if (subtimes.getLength() > 0) {
                // Sized by all subtime descendants, including those of nested ranges, and
                // prefilled with zero, so slots no direct child names keep zero; a range with two
                // own subtimes and a child range with three gets five slots, slots 2 to 4 zero.
                JQUInt64[] subtimeValues = new JQUInt64[subtimes.getLength()];
                for (int temp = 0; temp < subtimes.getLength(); temp++) subtimeValues[temp] = JQUInt64.build(0L);
                for (int temp = 0; temp < subtimes.getLength(); temp++) {
                    Node node = subtimes.item(temp);
                    // Only this range's own subtimes are placed, each at the slot named by its
                    // index attribute rather than by document order.
                    if (node.getParentNode() == eElement) {
                        Element sElement = (Element)node;
                        int subtimeIndex        = Integer.parseInt(getAttributeValue("index",    sElement)); //$NON-NLS-1$
                        JQUInt64 subtimeDuration = JQUInt64.build(Long.parseLong(getAttributeValue("duration", sElement))); //$NON-NLS-1$
                        if (subtimeIndex >= subtimes.getLength()) throw new DataFormatException("Subtime index out of range."); //$NON-NLS-1$
                        subtimeValues[subtimeIndex] = subtimeDuration;
                    }
                }
                span.setSubtimesNs(subtimeValues);
            }
            // Recurses into direct child ranges only, rebuilding the span tree with the same
            // nesting as the XML.
            NodeList ranges = eElement.getElementsByTagName("range"); //$NON-NLS-1$
            for (int temp = 0; temp < ranges.getLength(); temp++) {
                Node node = ranges.item(temp);
                if (node.getParentNode() == eElement) readRange(node, span);
            }
       }
    } // readRange()

    /**
     * Required variant: a missing element, or one with no content, raises DataFormatException
     * naming the tag and the parent element.
     */
    private static String getElementValue(String tag, Element element) throws DataFormatException {
        String ret = getElementValue(tag, element, null);
        if (ret == null) throw new DataFormatException(
            String.format("Element '%s' could not be found in element '%s'", tag, element.getNodeName()) //$NON-NLS-1$
        );
        return ret;
    }

    /**
     * Takes the first descendant element with this tag at any depth and returns its first child
     * node's value; an absent element or one with no child gives the default.
     */
    private static String getElementValue(String tag, Element element, String defaultValue) {
        NodeList elements = element.getElementsByTagName(tag);
        if (elements.getLength() == 0) return defaultValue;
        Node node = elements.item(0).getFirstChild();
        if (node == null) return defaultValue;
        return node.getNodeValue();
    }

    /**
     * Looks the attribute up by name; absence, or a node that is not an attribute, raises
     * DataFormatException, which callers either pass on or turn into a default.
     */
    private static String getAttributeValue(String tag, Element element) throws DataFormatException {
        NamedNodeMap attrs = element.getAttributes();
        Node node = attrs.getNamedItem(tag);
        if (node == null) throw new DataFormatException(
            String.format("Attribute '%s' could not be found at element '%s'", tag, element.getNodeName()) //$NON-NLS-1$
        );
        if (node.getNodeType() == Attr.ATTRIBUTE_NODE) {
            Attr attr = (Attr)node;
            return attr.getNodeValue();
        }
        throw new DataFormatException(
            String.format("Attribute '%s' could not be found at element '%s'", tag, element.getNodeName()) //$NON-NLS-1$
        );
    }

    /**
     * Optional variant: any DataFormatException from the lookup becomes the given default.
     */
    private static String getAttributeValueWithDefault(String tag, Element element, String defaultValue) {
        try {
            return getAttributeValue(tag,element);
        } catch (DataFormatException e) {
            return defaultValue;
        }
    }

    String getProjectName() {
        return projectName;
    } // getProjectName()

    /**
     * The returned root has type Invalid; the trace's top-level spans were built with it as
     * parent.
     */
    ProfilerTraceSpan getRootSpan() {
        return rootSpan;
    } // getRootSpan()

    /**
     * Returns the selector read from the trace element, or the fallback when the attribute was
     * absent.
     */
    String getUiaSelector() {
        return uiaSelector;
    }

} // ProfilerDataReader
