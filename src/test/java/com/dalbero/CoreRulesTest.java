package com.dalbero;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void md5FileNamesKeepLeadingZerosOfEachByte() {
        CoreFileTools tools = new CoreFileTools(RuntimeEnvironment.getApplication());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", tools.MD5("abc"));
    }

    @Test
    public void widgetMappingKeepsOneIconPerWidget() {
        CoreMain coreMain = new CoreMain(RuntimeEnvironment.getApplication(), true);
        coreMain.AddWidget(7, "nicholas");
        coreMain.AddWidget(7, "kazan");
        coreMain.AddWidget(8, "nicholas");
        assertEquals("kazan", coreMain.GetIconKeyByWidgetId(7).result);
        coreMain.DeleteWidget(7);
        assertEquals("", coreMain.GetIconKeyByWidgetId(7).result);
        assertEquals("nicholas", coreMain.GetIconKeyByWidgetId(8).result);
    }
}
