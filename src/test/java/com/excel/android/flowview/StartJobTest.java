package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 1: start. */
public class StartJobTest extends AppTestBase {

    @Test
    public void startCopiesThePreferenceFileAndShowsFiveTabs() throws Exception {
        File pref = new File(app().PREF_FILE_PATH);
        assertTrue(pref.exists());
        assertTrue(new String(Files.readAllBytes(pref.toPath()), StandardCharsets.UTF_8).contains("<show_evaluation>YES"));

        start();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ControlFragment.TAB_TANE));
        tabs.getChildTabViewAt(4).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EvaluationFragment.TAB_TANE));
    }
}
