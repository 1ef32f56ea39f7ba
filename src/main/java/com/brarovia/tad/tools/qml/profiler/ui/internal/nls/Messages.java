/*
 * Loads the plug-in's user-visible texts into public static String fields. On first use of the
 * class, its static block has NLS read the bundle named by BUNDLE_NAME, pick the variant for the
 * current locale, and assign each key's value to the field of the same name. Callers read the
 * fields directly; the class holds no other state and cannot be instantiated.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.nls;

import org.eclipse.osgi.util.NLS;

/**
 * The plug-in's texts, read from messages.properties beside this class. Texts with %s or %d are
 * String.format patterns.
 */
public class Messages extends NLS {
    /**
     * Dotted base name without the .properties or locale suffix; it must match the bundle's
     * package and file name, or no key is found for any field.
     */
    private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.nls.messages"; //$NON-NLS-1$

    /**
     * Each field's name is a key in the bundle and must match it exactly, case included, since NLS
     * assigns values by field name through reflection. The fields cannot be final, because NLS
     * writes them after the class has loaded; a field with no matching key gets a missing-message
     * text instead.
     */
    public static String EventsToolbar_history_move_back;
    public static String EventsToolbar_history_move_forward;
    public static String FileUtils_Could_not_open_file;
    public static String GraphBuilder_FPS;
    public static String ProfilerDataReader_File_is_not_CSprof_trace;
    public static String ProfilerData_Binding;
    public static String ProfilerData_Compiling;
    public static String ProfilerData_Creating;
    public static String ProfilerData_Frame_Rendering;
    public static String ProfilerData_Frame_Rendering_Thread;
    public static String ProfilerData_Handling_Signal;
    public static String ProfilerData_Idle;
    public static String ProfilerData_Image_Loading_Thread;
    public static String ProfilerData_QML_Engine_Thread;
    public static String ProfilerEditorInput_Null_Targed;
    public static String ProfilerEditorInput_Project_On_Targed;
    public static String ProfilerEditor_Collected;
    public static String ProfilerEditor_Collecting_Data;
    public static String ProfilerEditor_Connection_has_been_lost;
    public static String ProfilerEditor_Could_not_load;
    public static String ProfilerEditor_Could_not_save;
    public static String ProfilerEditor_Do_you_want_overwrite;
    public static String ProfilerEditor_Elapsed_Time;
    public static String ProfilerEditor_EventsTabTitle;
    public static String ProfilerEditor_File_Already_Exists;
    public static String ProfilerEditor_Graphs;
    public static String ProfilerEditor_Loading_data_from_file;
    public static String ProfilerEditor_Profiling;
    public static String ProfilerEditor_Save_As;
    public static String ProfilerEditor_Save_Time_Window_Title;
    public static String ProfilerEditor_Saving_data_to_file;
    public static String ProfilerEditor_TimelineTabTitle;
    public static String ProfilerEditor_Tooltip_Mode;
    public static String ProfilerEditor_Tooltip_Move_To_Next;
    public static String ProfilerEditor_Tooltip_Move_To_Previous;
    public static String ProfilerEditor_Tooltip_Save_As;
    public static String ProfilerEditor_Tooltip_Save_Window_As;
    public static String ProfilerEditor_Tooltip_Start;
    public static String ProfilerEditor_Tooltip_Zoom_In;
    public static String ProfilerEditor_Tooltip_Zoom_Out;
    public static String ProfilerFigure_Time;
    public static String ProfilerLaunchTab_Cascades_Profiler_is_disabled;
    public static String ProfilerLaunchTab_Edit;
    public static String ProfilerLaunchTab_Global_Settings;
    public static String ProfilerLaunchTab_Profiler_port_is;
    public static String ProfilerLaunchTab_Profiler_port_note;
    public static String ProfilerLaunchTab_QML_Profile;
    public static String ProfilerLaunchTab_Start_during_launch;
    public static String SpanToolTipFigure_Duration;
    public static String SpanToolTipFigure_Timestamp;
    public static String SpansToolbar_showIdle;
    public static String TreeItemToolTipFigure_Max;
    public static String TreeItemToolTipFigure_Mean;
    public static String TreeItemToolTipFigure_Median;
    public static String TreeItemToolTipFigure_Min;
    public static String ProfilerEventsView_Event;
    public static String ProfilerEventsView_Kind;
    public static String ProfilerEventsView_Location;
    public static String ProfilerEventsView_Details;
    public static String ProfilerEventsView_Callers;
    public static String ProfilerEventsView_Callees;
    public static String ProfilerEventsView_Calls;
    public static String ProfilerEventsView_Total_Time;

    static {
        // Runs once, during class initialization, so every field already holds its text when code
        // first reads one of them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private and empty: the class is only a holder of static fields.
     */
    private Messages() {
    }
}
