package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends LvTest {

    @Test
    public void settingsAreRestoredAndSaved() {
        Lv.putSetting("bandwidthFull", "1");
        Lv.putSetting("chatOld", "0");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.checkBandwidth.isChecked());
        assertFalse(settings.checkChatOld.isChecked());

        settings.checkBandwidth.setChecked(false);
        settings.checkChatOld.setChecked(true);
        settings.buttonSave.performClick();

        assertEquals("0", Lv.getSetting("bandwidthFull"));
        assertEquals("1", Lv.getSetting("chatOld"));
        assertEquals("Сохранено", alertText());
    }
}
