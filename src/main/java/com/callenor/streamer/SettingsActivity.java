/*
 * Shows two checkboxes for the bandwidth and old-chat options and pre-checks them from stored
 * settings. When the save button is pressed, it writes both back as "1" or "0" and then shows a
 * confirmation alert.
 */
package com.callenor.streamer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.callenor.lv.R;

public class SettingsActivity extends LvActivity {

    CheckBox checkBandwidth,checkChatOld;
    Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();


        checkBandwidth = (CheckBox) findViewById(R.id.bandwidth);
        checkChatOld = (CheckBox) findViewById(R.id.chatOld);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        // A setting counts as on only when stored exactly as "1"; a missing (null) or any other
        // value leaves its box unchecked.
        String checkBandwidthSetting = Lv.getSetting("bandwidthFull");
        String checkChatOldSetting = Lv.getSetting("chatOld");

        if(checkBandwidthSetting!=null && checkBandwidthSetting.equals("1")){
            checkBandwidth.setChecked(true);
        }

        if(checkChatOldSetting!=null && checkChatOldSetting.equals("1")){
            checkChatOld.setChecked(true);
        }

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both settings are written on every save, so a value that was never stored
                // becomes "0" once the user saves.
                if(checkBandwidth.isChecked()){
                    Lv.putSetting("bandwidthFull","1");
                }else{
                    Lv.putSetting("bandwidthFull","0");
                }

                if(checkChatOld.isChecked()){
                    Lv.putSetting("chatOld","1");
                }else{
                    Lv.putSetting("chatOld","0");
                }

                Lv.alert("Сохранено","ok");
            }
        });

    }


}
