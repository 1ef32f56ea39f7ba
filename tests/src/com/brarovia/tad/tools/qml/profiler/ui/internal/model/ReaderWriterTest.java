/*
 * Checks how trace files are read and written. The first test feeds malformed or unsupported files
 * to the reader and expects a different exception type for each. The second cancels a save and
 * checks that the target file is left untouched. The third writes a sample trace, reads it back,
 * and compares the two.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The trace file: the reader's checks and a write-then-read round trip.
 */
public class ReaderWriterTest {

    /**
     * Every well-formed file starts with this prefix: the XML declaration plus a profiler comment.
     * Files that lack it are expected to fail before any element is parsed.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--BBNDK Cascades Profiler data-->\n";

    /**
     * Holds the empty sections that follow the trace element's opening tag, plus its closing tag,
     * so only the opening tag varies between cases.
     */
    private static final String BODY = "<eventData totalTime=\"0\"/><profilerDataModel/><v8profiler totalTime=\"0\"/></trace>";

    /**
     * Reading happens entirely inside the reader's constructor, so any rejection surfaces as an
     * exception thrown from this call.
     */
    private static void read(String text) throws Exception {
        new ProfilerDataReader(TestUtil.tempFile(".qmltrace", text).getPath(), new NullProgressMonitor());
    }

    @Test
    public void rejectsFilesThatAreNoTraces() throws Exception {
        try {
            // Plain XML without HEADER must fail with FileFormatException, not a schema or version
            // error.
            read("<notes>hello</notes>\n");
            fail();
        } catch (ProfilerDataReader.FileFormatException e) {
            // expected
        }
        try {
            read(HEADER + "<trace version=\"2.0\" traceStart=\"0\" traceEnd=\"0\" projectName=\"p\">" + BODY);
            fail();
        } catch (ProfilerDataReader.DataFormatException e) {
            // expected: only major version 1 is read
        }
        try {
            // The version and attributes are valid, so the extra element is what makes this file
            // fail as a SAXException rather than a DataFormatException.
            read(HEADER + "<trace version=\"1.4\" traceStart=\"0\" traceEnd=\"0\" projectName=\"p\"><extra/>" + BODY);
            fail();
        } catch (SAXException e) {
            // expected: the schema rejects it
        }
    }

    @Test
    public void canceledSaveLeavesTheExistingFile() throws Exception {
        ProfilerData data = new ProfilerData(TestUtil.sampleTrace(), true, "demo", null);
        File file = TestUtil.tempFile(".qmltrace", "earlier trace");
        NullProgressMonitor monitor = new NullProgressMonitor();
        // Cancelling before the save starts means the writer must give up without replacing the
        // file's existing text.
        monitor.setCanceled(true);
        try {
            new ProfilerDataWriter("demo", null, data, monitor).saveTimeWindowToFile(file.getPath(), 0,
                    data.getMaxTimestamp(), monitor);
            fail();
        } catch (OperationCanceledException e) {
            assertEquals("earlier trace", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void writtenTraceReadsBackTheSame() throws Exception {
        ProfilerTraceSpan trace = TestUtil.sampleTrace();
        ProfilerTraceSpan frame = trace.getChildren().get(1);
        // Subtimes are attached to the second child of the sample tree so the final assertion can
        // check that they survive the round trip.
        frame.setSubtimesNs(new JQUInt64[] { JQUInt64.build(3), JQUInt64.build(4) });
        // Passing true strips the leading idle span before writing. The read-back data is built
        // with false because the file already lacks that span.
        ProfilerData data = new ProfilerData(trace, true, "demo", "720x720");
        File file = TestUtil.tempFile(".qmltrace", "");
        NullProgressMonitor monitor = new NullProgressMonitor();

        new ProfilerDataWriter("demo", "720x720", data, monitor).saveTimeWindowToFile(file.getPath(), 0,
                data.getMaxTimestamp(), monitor);
        ProfilerDataReader reader = new ProfilerDataReader(file.getPath(), monitor);
        ProfilerData read = new ProfilerData(reader.getRootSpan(), false, reader.getProjectName(),
                reader.getUiaSelector());

        assertEquals("demo", reader.getProjectName());
        assertEquals("720x720", reader.getUiaSelector());
        // Spans are compared index by index below, so matching counts are required first to keep
        // the loop in range.
        assertEquals(data.getSpans().size(), read.getSpans().size());
        assertEquals(data.getEvents().size(), read.getEvents().size());
        for (int i = 0; i < data.getSpans().size(); i++) {
            ProfilerSpan expected = data.getSpans().get(i);
            ProfilerSpan actual = read.getSpans().get(i);
            assertEquals(expected.getStartTimestamp(), actual.getStartTimestamp());
            assertEquals(expected.getDuration(), actual.getDuration());
            assertEquals(expected.getType().getName(), actual.getType().getName());
            assertEquals(expected.getChildren().size(), actual.getChildren().size());
        }
        // The frame that received the subtimes is expected as the first span of the read data,
        // with its subtimes as plain longs 3 and 4.
        assertArrayEquals(new long[] { 3, 4 }, read.getSpans().get(0).getSubtimes());
    }
}
