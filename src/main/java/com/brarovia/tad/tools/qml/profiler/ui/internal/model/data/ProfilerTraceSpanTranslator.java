package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.AssetUrlResolver;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.FileUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.MathUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Utility class responsible for converting the recorded trace logs from
 * ProfilerTraceSpan to ProfileSpan.
 */
final class ProfilerTraceSpanTranslator {
	private static final long MIN_DURATION = 1000000; // 1 ms
	private static final Pattern BIND_PATTERN = Pattern.compile("\\(function \\$(\\w+)\\(\\)(.*)\\).*",
	        Pattern.DOTALL | Pattern.MULTILINE);
	private static final Pattern SIGNAL_PATTERN = Pattern.compile("(\\w+)\\((.*)\\):(.*)",
	        Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * The capture stops at the closing double quote of the selector value.
	 */
	private static final Pattern INFO_MESSAGE_PATTERN = Pattern.compile(".*\"uiaSelector\":\"([^\"]*)\".*",
	        Pattern.DOTALL);

	private final ProfilerData data;
	/**
	 * Maps each event to its single stored instance, with equality decided by
	 * ProfilerEvent.COMPARATOR. eventList holds the same events in first-seen order.
	 */
	private final TreeMap<ProfilerEvent, ProfilerEvent> events;
	private final ArrayList<ProfilerEvent> eventList;
	private final ArrayList<ProfilerSpan> beginList;
	private final ArrayList<ProfilerSpan> rootSpans;
	private final BigInteger startTimestampOffset;
	private final Map<String, ProfilerSpanType> mapBindingGroups;
	private final Map<String, ProfilerSpanType> mapSignalGroups;
	private final Set<ProfilerTraceSpan> firstAndIdleSpans;
	private String uiaSelector;
	private final AssetUrlResolver urlResolver;
	private final String projectName;

	ProfilerTraceSpanTranslator(ProfilerData data, ProfilerTraceSpan traceRoot, boolean stripFirstIdleSpan,
	        String projectName, String initUiaSelector) {
		this.data = data;
		this.uiaSelector = initUiaSelector;
		this.projectName = projectName;
		events = new TreeMap<>(ProfilerEvent.COMPARATOR);
		mapBindingGroups = new HashMap<>();
		mapSignalGroups = new HashMap<>();
		eventList = new ArrayList<>();
		beginList = new ArrayList<>();
		rootSpans = new ArrayList<>();
		firstAndIdleSpans = new HashSet<>();

		// This has to fill firstAndIdleSpans before getTraceListFromTree and translateSpan read
		// it. With howMany = 1, only the root's first child is marked, and only if it is idle.
		if (stripFirstIdleSpan) {
			findFirstAndIdleSpans(traceRoot, 1);
		}

		List<ProfilerTraceSpan> traces = new ArrayList<>();
		getTraceListFromTree(traceRoot, traces);
		// This must run before the resolver below is built, because it may replace uiaSelector. It
		// must also run before getStartOffset, so that the INFO span it removes is left out of the
		// minimum.
		tryInitializeUiaSelector(traces);
		urlResolver = AssetUrlResolver.getAssetUrlResolver(FileUtils.getOpenProject(projectName), uiaSelector);

		if (!traces.isEmpty()) {
			startTimestampOffset = getStartOffset(traces);
		} else {
			startTimestampOffset = BigInteger.ZERO;
		}
		translateSpan(traceRoot, null);
	}

	private void tryInitializeUiaSelector(List<ProfilerTraceSpan> traces) {
		for (int i = 0; i < traces.size(); i++) {
			ProfilerTraceSpan traceSpan = traces.get(i);

			if (traceSpan.getDetailType() == DetailType.Painting
			        && traceSpan.getDetailData().indexOf("\"uiaSelector\"") != -1) {
				Matcher matcher = INFO_MESSAGE_PATTERN.matcher(traceSpan.getDetailData());

				if (!matcher.matches()) {
					Log.warning("Could not parse FRAME INFO message %s", traceSpan.getDetailData());
					// Only the first matching INFO span is removed from the flat list, and the
					// loop stops at once. The span stays in the tree, where getPaintingTypeFor
					// returns null for it.
					traces.remove(i); // Assume this was the only INFO msg
					return;
				}

				uiaSelector = matcher.group(1);
				traces.remove(i); // Assume this was the only INFO msg
				return;
			}
		}
	}

	private void getTraceListFromTree(ProfilerTraceSpan span, List<ProfilerTraceSpan> list) {
		// The root (the span with no parent) and marked idle spans are left out of the
		// start-offset list. Their children are still visited.
		if (span.getParent() != null && !firstAndIdleSpans.contains(span)) {
			list.add(span);
		}

		for (ProfilerTraceSpan child : span.getChildren()) {
			getTraceListFromTree(child, list);
		}
	}

	private void findFirstAndIdleSpans(ProfilerTraceSpan traceRoot, int howMany) {
		if (traceRoot.getChildren().isEmpty()) {
			return;
		}

		// Mark up to howMany leading idle children of the root to be skipped
		for (int i = 0; i < howMany && i < traceRoot.getChildren().size()
		        && traceRoot.getChildren().get(i).getDetailData().indexOf("\"idle\"") != -1; i++) {
			firstAndIdleSpans.add(traceRoot.getChildren().get(i));
		}
	}

	private BigInteger getStartOffset(List<ProfilerTraceSpan> traces) {
		// Translate trace event times to BigIntegers
		ArrayList<BigInteger> startTimeList = new ArrayList<>(traces.size());

		for (ProfilerTraceSpan trace : traces) {
			startTimeList.add(MathUtils.ulongFromLong(trace.getStartTimeNs()));
		}

		// Use the Minimum Value as offset.
		return Collections.min(startTimeList);
	}

	private ProfilerEvent translateSpanEvent(ProfilerTraceSpan traceSpan) {
		ProfilerEvent event = generateSpanEvent(traceSpan);
		ProfilerSpanType type = getTypeFor(traceSpan, event);

		// The event has already been registered in events and eventList at this point, even when
		// the span is not counted.
		if (type == null || type.getName().isEmpty()) {
			return null; // Do not count this span
		}

		return events.get(event);
	}

	private ProfilerEvent generateSpanEvent(ProfilerTraceSpan traceSpan) {
		ProfilerEvent event = new ProfilerEvent(traceSpan.getDetailType(), traceSpan.getDetailData(),
		        traceSpan.getLocationData(), traceSpan.getLocationLine(), events.size());

		if (!events.containsKey(event)) {
			events.put(event, event);
			eventList.add(event);
		}

		return events.get(event);
	}

	List<ProfilerEvent> getEvents() {
		return eventList;
	}

	List<ProfilerSpan> getSpans() {
		return beginList;
	}

	List<ProfilerSpan> getRootSpans() {
		return rootSpans;
	}

	String getUiaSelector() {
		return uiaSelector;
	}

	private long getStartTimestampFor(long value) {
		// Using BigInteger guarantees no issues when crossing zero. Once we're done with
		// the mod offset operation, we can downsize it to long.
		BigInteger res = MathUtils.ulongFromLong(value).subtract(startTimestampOffset);
		return res.longValue();
	}

	private void translateSpan(ProfilerTraceSpan traceSpan, ProfilerSpan spanParent) {
		// A marked span is skipped together with its whole subtree.
		if (firstAndIdleSpans.contains(traceSpan)) {
			return;
		}
		if (!isTraceSpanValid(traceSpan)) {
			// Do not proccess this span (e.g. empty binding span)
			return;
		}

		ProfilerEvent event = translateSpanEvent(traceSpan);

		// An event with no type drops this span and its whole subtree, because this returns before
		// the child loop runs.
		if (event != null && event.getType() == null) {
			return;
		}

		ProfilerSpan span = null;

		if (event != null) {
			// Spans with a zero duration get MIN_DURATION (1000000 ns); every other duration is
			// kept unchanged.
			long duration = traceSpan.getDurationNs() == 0 ? MIN_DURATION : traceSpan.getDurationNs();
			span = new ProfilerSpan(getStartTimestampFor(traceSpan.getStartTimeNs()), duration, event,
			        traceSpan.getDetailType(), spanParent, traceSpan.getSubtimesNs());

			beginList.add(span);
			// When this span is skipped (event == null), span stays null, so its children are
			// still translated but become root spans.
			if (spanParent != null) {
				spanParent.addChild(span);
			} else {
				rootSpans.add(span);
			}

			// Caller and callee links are recorded only between a span and the nearest emitted
			// parent passed in here.
			if (spanParent != null && spanParent.getEvent() != null) {
				ProfilerEvent parentEvent = spanParent.getEvent();

				parentEvent.addCallee(event);
				event.addCaller(parentEvent);
			}
		}
		for (ProfilerTraceSpan child : traceSpan.getChildren()) {
			translateSpan(child, span);
		}
	}

	private boolean isTraceSpanValid(ProfilerTraceSpan traceSpan) {
		// Binding spans with an empty location are dropped along with their subtrees.
		if (traceSpan.getDetailType() == DetailType.Binding && traceSpan.getLocationData().isEmpty()) {
			return false;
		}

		return true;
	}

	private ProfilerSpanType getTypeFor(ProfilerTraceSpan traceSpan, ProfilerEvent event) {
		switch (traceSpan.getDetailType()) {
		case Painting:
			return getPaintingTypeFor(traceSpan, event);
		case Compiling: {
			return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.COMPILING), traceSpan, event);
		}
		case Creating: {
			return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.CREATING), traceSpan, event);
		}
		case Binding: {
			ProfilerSpanType type = getGroupType(data.getType(ProfilerSpanTypeId.BINDING), mapBindingGroups, traceSpan);
			return findChildTypeForSpanData(type, traceSpan, event);
		}
		case HandlingSignal: {
			ProfilerSpanType type = getGroupType(data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL), mapSignalGroups,
			        traceSpan);
			return findChildTypeForSpanData(type, traceSpan, event);
		}
		// These pixmap events return null, so no span is emitted for them, but their children are
		// still translated as root spans.
		case PixmapSizeKnown:
		case PixmapReferenceCountChanged:
		case PixmapCacheCountChanged:
		case PixmapLoadingFinished:
		case PixmapLoadingError:
			return null;
		case PixmapLoadingStarted:
			return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.IMAGE_LOADING), traceSpan, event);
		case SceneGraphRendererFrame:
		case SceneGraphAdaptationLayerFrame:
		case SceneGraphContextFrame:
		case SceneGraphRenderLoopFrame:
		case SceneGraphTexturePrepare:
		case SceneGraphTextureDeletion:
		case SceneGraphPolishAndSync:
		case SceneGraphWindowsRenderShow:
		case SceneGraphWindowsAnimations:
		case SceneGraphWindowsPolishFrame: {
			ProfilerSpanType type = data.getType(ProfilerSpanTypeId.FRAME_RENDERING);
			return findChildTypeForSpanData(type, traceSpan, event);
		}
		case Invalid:
			return null;
		default:
			Log.warning("Unexpected trace span type %s", traceSpan.getDetailType());
			return null;
		}
	}

	/**
	 * Generates a new or retrieves an existing ProfileSpanType for the given trace span
	 * within the specified group.
	 *
	 * @param parent The parent type of the group types
	 * @param group The existing group types, keyed by QML name
	 * @param traceSpan The trace span to find a group type for
	 * @return The group ProfilerSpanType for this trace span, or null, if it should be
	 *         skipped.
	 */
	private ProfilerSpanType getGroupType(ProfilerSpanType parent, Map<String, ProfilerSpanType> group,
	        ProfilerTraceSpan traceSpan) {
		String groupName = getQmlNameFromLocation(traceSpan.getLocationData());

		if (groupName == null) {
			Log.warning("Could not deterimne QML name from location for span %s", traceSpan);
			return null; // Skip, in case this is not a QML file
		}

		if (groupName.isEmpty()) {
			groupName = "N/A";
		}

		// Groups are keyed by the last path segment only, so files with the same name in different
		// directories share one group type.
		if (group.containsKey(groupName)) {
			return group.get(groupName);
		}

		ProfilerSpanType newType = new ProfilerSpanType(data, groupName, parent, parent.getEvent(), "", "", true);

		group.put(groupName, newType);
		return newType;
	}

	private String getQmlNameFromLocation(String location) {
		// An empty location splits to [""], which becomes "N/A" below. Only a string made of
		// slashes alone (e.g. "/") splits to an empty array and yields null. A trailing slash is
		// ignored, so "a/b/" gives "b".
		String[] names = location.split("/");

		if (names.length == 0) {
			return null;
		}

		return names[names.length - 1];
	}

	private ProfilerSpanType getPaintingTypeFor(ProfilerTraceSpan traceSpan, ProfilerEvent event) {
		// TODO: the generic types are a bit hacky, should be like pixmap text texture
		// and handled in getType. And "frame" should check for object name + '.' + "frame".
		if (traceSpan.getDetailData().indexOf("\"frame\"") != -1) {
			// Only the first frame event seen is attached to the shared FRAME_RENDERING type and
			// given that type. Later events keep whatever type they already have.
			if (data.getType(ProfilerSpanTypeId.FRAME_RENDERING).getEvent() == null) {
				data.getType(ProfilerSpanTypeId.FRAME_RENDERING).setEvent(event);
				event.setType(data.getType(ProfilerSpanTypeId.FRAME_RENDERING));
			}

			return data.getType(ProfilerSpanTypeId.FRAME_RENDERING);
		}

		if (traceSpan.getDetailData().indexOf("\"idle\"") != -1) {
			if (data.getType(ProfilerSpanTypeId.IDLE).getEvent() == null) {
				data.getType(ProfilerSpanTypeId.IDLE).setEvent(event);
				event.setType(data.getType(ProfilerSpanTypeId.IDLE));
			}

			return data.getType(ProfilerSpanTypeId.IDLE);
		}

		if (traceSpan.getDetailData().indexOf("\"image\"") != -1) {
			// Image traces whose location ends in ".ltt" are not counted.
			if (traceSpan.getLocationData().endsWith(".ltt")) {
				// Ignore .ltt image traces
				return null;
			} else {
				return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.IMAGE_LOADING), traceSpan, event);
			}
		}

		if (traceSpan.getDetailData().indexOf("\"font\"") != -1) {
			return null; // TODO: Does a graph seem useful?
		}

		if (traceSpan.getDetailData().indexOf("\"uiaSelector\"") != -1) {
			return null; // This is not a FRAMEDATA trace event. Skip.
		}

		// TODO: handle Key, Mouse Events?
		Log.warning("Unexpected trace span type %s", traceSpan);
		return null;
	}

	/**
	 * Generate a new or retrieve an existing ProfileSpanType for the given trace span
	 * within the specified parent's context.
	 *
	 * @param parent
	 *            The parent type to search within
	 * @param traceSpan
	 *            The trace span to find a type for
	 * @param event
	 *            The event of the trace span
	 * @return The ProfilerSpanType for this trace span
	 */
	private ProfilerSpanType findChildTypeForSpanData(ProfilerSpanType parent, ProfilerTraceSpan traceSpan,
	        ProfilerEvent event) {
		// Find type within group
		for (ProfilerSpanType type : parent.getChildren()) {
			// An existing child type is reused only when all four fields match. Any new
			// combination of detail type, detail data, location and line produces a new type.
			if (type.getEvent().getDetailType() == traceSpan.getDetailType()
			        && type.getEvent().getDetailData().equals(traceSpan.getDetailData())
			        && type.getEvent().getLocationData().equals(traceSpan.getLocationData())
			        && type.getEvent().getLocationLine() == traceSpan.getLocationLine()) {
				// Found a match
				return type;
			}
		}

		String typeName = generateTypeName(parent, traceSpan);
		// A null or empty name, including a failed project lookup, is shown as "N/A".
		if (typeName == null || typeName.isEmpty()) {
			typeName = "N/A";
		}
		String displayLocation = generateDisplayLocation(parent, traceSpan);
		String displayDetails = generateDisplayDetails(parent, traceSpan);
		return new ProfilerSpanType(data, typeName, parent, event, displayLocation, displayDetails, true);
	}

	private String generateDisplayDetails(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
		// hasDescent is used because binding and signal types sit below per-file group types
		// rather than directly under BINDING or HANDLING_SIGNAL.
		if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent)) {
			String str = StringUtils.translateEndLines(traceSpan.getDetailData());
			return generateBindingFunction(str);
		}
		if (data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
			String str = StringUtils.translateEndLines(traceSpan.getDetailData());
			return generateSignalFunction(str);
		}
		return "";
	}

	private String generateDisplayLocation(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
		if (data.getType(ProfilerSpanTypeId.IMAGE_LOADING) == parent) {
			return FileUtils.resolveLocationToRelativePath(traceSpan.getLocationData(), urlResolver);
		}

		if (data.getType(ProfilerSpanTypeId.COMPILING) == parent || data.getType(ProfilerSpanTypeId.CREATING) == parent) {
			return FileUtils.resolveLocationToRelativePath(traceSpan.getDetailData(), urlResolver);
		}

		if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent)
		        || data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
			String filename = FileUtils.resolveLocationToRelativePath(traceSpan.getLocationData(), urlResolver);
			// Produces e.g. "main.qml:12".
			return String.format("%s:%d", filename, traceSpan.getLocationLine());
		}

		// We're either processing a FRAME_RENDERING span (we have no location here) or
		// a QT5 internal span that doesn't report it.
		return "";
	}

	private String generateTypeName(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
		if (data.getType(ProfilerSpanTypeId.IMAGE_LOADING) == parent) {
			File file = new File(traceSpan.getLocationData());
			return generateTypeName(file.getName());
		}

		if (data.getType(ProfilerSpanTypeId.COMPILING) == parent || data.getType(ProfilerSpanTypeId.CREATING) == parent) {
			File file = new File(traceSpan.getDetailData());
			return generateTypeName(file.getName());
		}

		if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent)) {
			// With no detail data, the name is the source line read from the project file at the
			// span's location.
			if (traceSpan.getDetailData().isEmpty()) {
				// Empty detailData: read the binding expression from the workspace project
				IProject project = FileUtils.getProject(projectName);

				if (project == null) {
					return null; // We should either get the project from our project name, or from the location.
				}

				return FileUtils.readFileLineAt(project, traceSpan.getLocationData(), traceSpan.getLocationLine());
			}

			String bindingFunction = generateBindingFunction(traceSpan.getDetailData());
			return generateTypeName(bindingFunction);
		}

		if (data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
			if (traceSpan.getDetailData().isEmpty()) {
				// Empty detailData (fallback to project lookup)
				IProject project = FileUtils.getProject(projectName);

				if (project == null) {
					return null; // We should either get the project from our project name, or from the location.
				}

				return FileUtils.readFileLineAt(project, traceSpan.getLocationData(), traceSpan.getLocationLine());
			}

			String signalFunction = generateSignalFunction(traceSpan.getDetailData());
			return generateTypeName(signalFunction);
		}

		if (data.getType(ProfilerSpanTypeId.FRAME_RENDERING) == parent) {
			return getQt5RenderingName(traceSpan.getDetailType());
		}

		// The assert fires only when assertions are enabled; otherwise this logs and returns null,
		// which the caller turns into "N/A".
		assert false : "Could not determine ProfilerSpanType for trace";
		Log.warning("Could not determine ProfilerSpanType for trace %s", traceSpan);
		return null;
	}

	/**
	 * @return Returns the proper name for the specified trace span
	 */
	private static String getQt5RenderingName(DetailType type) {
		// TODO: It'd be better to present this information by means of the span's
		// tag, but we don't have such a concept in our code yet. So, until then,
		// name the span after its tag.
		switch (type) {
		case SceneGraphRendererFrame:
			return "Renderer Frame";
		case SceneGraphAdaptationLayerFrame:
			return "Adaptation Layer Frame";
		case SceneGraphContextFrame:
			return "Context Frame";
		case SceneGraphRenderLoopFrame:
			return "Render Loop Frame";
		case SceneGraphTexturePrepare:
			return "Texture Prepare";
		case SceneGraphTextureDeletion:
			return "Texture Deletion";
		case SceneGraphPolishAndSync:
			return "Polish And Sync";
		case SceneGraphWindowsRenderShow:
			return "Windows Render Show";
		case SceneGraphWindowsAnimations:
			return "Windows Animations";
		case SceneGraphWindowsPolishFrame:
			return "Windows Polish Frame";
		default:
			Log.warning("Unexpected trace span type %s", type);
			return type.name(); // Default to detail type's name
		}
	}

	private String generateTypeName(String rawName) {
		return StringUtils.getFirstLineFromRawString(rawName);
	}

	private String generateBindingFunction(String rawName) {
		Matcher matcher = BIND_PATTERN.matcher(rawName);

		if (!matcher.matches()) {
			return rawName;
		}

		// For example, "(function $width() { return 5 })" gives "width:  { return 5 }": group 2
		// runs to the last ')' and keeps its leading space.
		return String.format("%s: %s", matcher.group(1), matcher.group(2));
	}

	private String generateSignalFunction(String rawName) {
		Matcher matcher = SIGNAL_PATTERN.matcher(rawName);

		if (!matcher.matches()) {
			return rawName;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("on").append(matcher.group(1));
		// Group 1 is \w+ and so is never empty. This upper-cases its first letter after "on",
		// turning "clicked" into "onClicked".
		builder.setCharAt(2, Character.toUpperCase(matcher.group(1).charAt(0)));
		String signalHandler = builder.toString();

		// "clicked():foo()" gives "onClicked: foo()", while "clicked(mouse):foo()" gives
		// "onClicked(mouse): foo()".
		if (matcher.group(2).isEmpty()) {
			return String.format("%s: %s", signalHandler, matcher.group(3));
		} else {
			return String.format("%s(%s): %s", signalHandler, matcher.group(2), matcher.group(3));
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("ProfilerTraceSpanTranslator[events.size=").append(events.size()).append("]")
		        .toString();
	}
}
