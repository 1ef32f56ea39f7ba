package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ErrorCodes;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.ITextEditor;

public class FileUtils {

	/**
	 * Static helpers only. Throwing blocks instantiation even through reflection.
	 */
	private FileUtils() {
		throw new AssertionError();
	}

	private static final String ASSETS_PROTOCOL = "asset://"; //$NON-NLS-1$
	private static final String ASSETS_DIR = "assets"; //$NON-NLS-1$

	/**
	 * Return the project with the specified name, null if not found.
	 *
	 * @param projectName
	 * @return
	 */
	public static IProject getProject(String projectName)
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();

		for (IProject project : projects) {

			// Exact, case-sensitive name match. A null projectName throws NullPointerException.
			if (projectName.compareTo(project.getName()) == 0) {
				return project;
			}
		}

		return null;
	}

	/**
	 * Return the named project iff it exists and is open, else logs warning and returns null.
	 * @param projectName
	 * @return
	 */
	public static IProject getOpenProject(String projectName)
	{
		IProject project = getProject(projectName);

		if (project == null) {
			Log.warning("Could not open span location - %s is unknown", projectName); //$NON-NLS-1$
			return null;
		}

		if (!project.isOpen()) {
			Log.warning("Could not open span location - project %s is closed", projectName); //$NON-NLS-1$
			return null;
		}

		return project;
	}

	/**
	 * A null resolver or an unparsable location returns the input unchanged. Otherwise the result
	 * always starts with "assets/".
	 */
	public static String resolveLocationToRelativePathFromURL(String location, AssetUrlResolver urlResolver) {

		if (urlResolver == null) {
			return location;
		}

		URI uri;

		try {

			uri = new URI(location);

		} catch (URISyntaxException e) {
            // Not a valid URI - return the location unchanged.

			return location;
		}

		return ASSETS_DIR + "/" + urlResolver.resolveURLToRelativePathString(uri);  //$NON-NLS-1$
	}

    /**
     * If location is an asset:// URL then resolve it to the corresponding filename path relative
     * to the project asset directory. Filenames are prefixed with "assets/", for example:
     * <code>assets/images/widgets/foo.png</code>.
     *
     * @param location      asset:// URL or an absolute or relative path.
     * @param urlResolver
     * @return The filename to the asset.
     */
	public static String resolveLocationToRelativePath(String location, AssetUrlResolver urlResolver) {

		if (location.indexOf(ASSETS_PROTOCOL) == 0) {

            String result = resolveLocationToRelativePathFromURL(location, urlResolver);

            if (result != null) {
                return result;
            }
		}

		// Location may already be a path.

		return getFilenameRelativeToProjectDir(location);
	}

	/**
	 * Open an editor showing the span location defined by the specified event.
	 * @param projectName
	 * @param uiaSelector
	 * @param event
	 */
	public static void openSpanLocation(String projectName, String uiaSelector, ProfilerEvent event)
	{
		IProject project = getOpenProject(projectName);

		// The project is looked up first, so an unknown or closed project is logged even when
		// event is null.
		if (project == null || event == null) {
			return;
		}

		// Create a resolver for each open operation

		AssetUrlResolver resolver = AssetUrlResolver.getAssetUrlResolver(project, uiaSelector);

		String filename;

		ProfilerData data = event.getType().getData();

		// For compiling and creating events, the path is in the detail data, for the rest it is in the location data

		int line = -1;

		if (data.getType(ProfilerSpanTypeId.CREATING).hasDescent(event.getType()) || data.getType(ProfilerSpanTypeId.COMPILING).hasDescent(event.getType())) {

			String assetUrl = event.getDetailData();

			filename = resolveLocationToRelativePath(assetUrl, resolver);

			// An unchanged string is taken as a failed translation. A plain path with no "assets"
			// segment and no empty segments is also unchanged, so it is rejected too.
			if (filename.equals(assetUrl)) {
				Log.warning("Could not open span location - Could not translate asset URL %s to filename", assetUrl); //$NON-NLS-1$
				return;
			}

		} else if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(event.getType())
                || data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(event.getType()))
        {
			String assetUrl = event.getLocationData();

			filename = resolveLocationToRelativePath(assetUrl, resolver);

			if (filename.equals(assetUrl)) {
				Log.warning("Could not open span location - Could not translate asset URL %s to filename", assetUrl); //$NON-NLS-1$
				return;
			}

		} else if (data.getType(ProfilerSpanTypeId.IMAGE_LOADING).hasDescent(event.getType()))
 {

			// Image locations are not checked for an unchanged result; an unresolved location is
			// still tried.
			String location = event.getLocationData();

			filename = resolveLocationToRelativePath(location, resolver);
		} else {

			Log.warning("Could not open span location - unsupported event"); //$NON-NLS-1$
			return;
		}

		// Event for js signal handler and bindings has line numbers available for them

        if (data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(event.getType())
                || data.getType(ProfilerSpanTypeId.BINDING).hasDescent(event.getType()))
        {
			// Only bindings and signal handlers carry a line. Other events keep -1, so the editor
			// is not positioned.
			line = event.getLocationLine();
		}

		try {

			// Throwable is caught so any failure in opening is logged and shown to the user
			// instead of escaping into the UI thread.
			openFileInEditor(project, filename, line);

		} catch (Throwable exception) {

			IStatus status = new Status(IStatus.ERROR,
                                        "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                                        ErrorCodes.RESOURCE_OPEN.ordinal(),
                                        String.format(Messages.FileUtils_Could_not_open_file, filename, projectName),
                                        exception);
			StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
		}
	}

	/**
	 * Open the specified file in an editor
	 * @param project
	 * @param filename
	 * @param line - 1 based line number in file, -1 if not specified
	 * @throws PartInitException
	 * @throws BadLocationException
	 */
	public static void openFileInEditor(IProject project, String filename, int line) throws PartInitException, BadLocationException
	{
		IFile fileToBeOpened = project.getFile(filename);

		FileEditorInput input = new FileEditorInput(fileToBeOpened);

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IEditorDescriptor editorDesc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(fileToBeOpened.getName());

		// Files with no default editor are silently skipped.
		if (editorDesc == null) {

		   // We don't have a file type associated with the file

			return;
		}

		IWorkbenchPage page = window.getActivePage();
		IEditorPart editorPart = page.openEditor(input, editorDesc.getId());

        // Positioning only applies when a line is given and the opened part is a text editor.
        if (line != -1 && editorPart instanceof ITextEditor) {

        	ITextEditor editor = (ITextEditor) editorPart;
        	IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());

        	if (doc != null) {

        		// Convert the line number from 1-based to 0-based for text editor

        		line--;
        		// A line past the end of the document makes getLineOffset throw
        		// BadLocationException to the caller. Line 1 maps to offset 0.
        		editor.selectAndReveal(doc.getLineOffset(line), 0);
        	}
        }
	}


    /**
     * Return a pathname to the specified file relative to the project directory, starting at
     * its assets directory.
     *
     * @param filename
     * @return
     */
	public static String getFilenameRelativeToProjectDir(String filename)
	{
		// Get filename relative to project directory - it is the part starting at the first "assets" segment in the path

		String[] fragments = filename.split("/"); //$NON-NLS-1$

		int i;

		// Stops at the first segment exactly equal to "assets". If there is none, i equals length,
		// result stays empty and the input is returned.
		for (i = 0; i < fragments.length && fragments[i].compareTo(ASSETS_DIR) != 0; ++i)
			;

		String result = ""; //$NON-NLS-1$

		// Empty segments from leading or doubled slashes are skipped and the rest is joined with
		// the platform separator. For example, "/p/proj/assets//img/a.png" becomes
		// "assets/img/a.png" on Unix.
		for (int j = i; j < fragments.length; ++j) {

			if (!fragments[j].isEmpty()) {

				if (!result.isEmpty()) {

					result += File.separator;
				}

				result += fragments[j];
			}
		}

		return result.isEmpty() ? filename : result;
	}

	/**
	 * Read and return line at line in the named file.
	 * @param project
	 * @param location
	 * @param line
	 * @return
	 */
	public static String readFileLineAt(IProject project, String location, int line)
	{
        try {

        	IFile file = project.getFile(getFilenameRelativeToProjectDir(location));
        	InputStream is = file.getContents(true);
        	InputStreamReader ir = new InputStreamReader(is);
			try (BufferedReader br = new BufferedReader(ir)) {

				// Lines are 1-based; l is the number of the line held in read.
				int l = 1;
				String read = br.readLine();

				while (read != null && l < line) {

					read = br.readLine();
					++l;
				}

				// A line below 1 or past the end of the file gives null.
				if (l == line && read != null) {

					return read.trim();

				} else {

					return null;
				}
			}

		} catch (Exception e) {
			return null;
		}
	}
}
