/*
 * Checks that the first start copies the preference file, shows five or four tabs by the
 * show_evaluation setting, and installs a crash handler. The handler creates the log folder and
 * then passes the exception on. A handler set in @BeforeClass stands as the earlier default, so
 * the chain can be seen.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TabWidget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and the crash log. */
public class StartJobTest extends AppTestBase {

    @Test
    public void startCopiesThePreferenceFileAndShowsFiveTabs() throws Exception {
        File pref = new File(app().PREF_FILE_PATH);
        assertTrue(pref.exists());
        assertTrue(new String(Files.readAllBytes(pref.toPath()), StandardCharsets.UTF_8).contains("<show_evaluation>YES"));

        start();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ControlFragment.TAB_NAME));
        tabs.getChildTabViewAt(4).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EvaluationFragment.TAB_NAME));
    }

    @Test
    public void withoutShowEvaluationThereAreFourTabs() throws Exception {
        XmlPreference pref = preferenceFile();
        pref.setValue(FlowViewApp.XML_KEY_SHOW_EVALUATION, "NO");
        pref.savePreference();
        start();
        assertEquals(4, ((TabWidget) activity.findViewById(android.R.id.tabs)).getTabCount());
    }

    /**
     * Set by the earlier handler when the app's handler hands an exception on.
     */
    private static Throwable reachedPrevious;

    /**
     * Runs before the app is created, so the app's handler finds this one as the default to pass
     * on to.
     */
    @BeforeClass
    public static void installAPreviousHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reachedPrevious = e);
    }

    @Test
    public void anUncaughtExceptionSavesTheLogThenReachesThePreviousHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app's handler is a class nested in FlowViewApp.
        assertTrue(handler.getClass().getName().startsWith(FlowViewApp.class.getName()));
        File logFolder = new File(Environment.getExternalStorageDirectory(), "FlowView");
        // The folder does not exist until a crash is handled.
        assertFalse(logFolder.exists());
        RuntimeException crash = new RuntimeException("crash");
        handler.uncaughtException(Thread.currentThread(), crash);
        // logcat itself is absent here: the app's part is the folder it writes the log to
        assertTrue(logFolder.isDirectory());
        // The same exception reaches the earlier handler after the log folder is made.
        assertSame(crash, reachedPrevious);
    }
}
