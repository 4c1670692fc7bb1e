package com.callenor.streamer;

import org.json.JSONObject;

/**
 * Класс, который следит и показывает события в чате
 */
public class ChatDaemon extends ChatBase {

    public ChatDaemon(Ws w, String mode) {
        super(w, mode);
    }


    /**
     * Новая публикация: обновляем список стримов на главном экране
     */
    public void OnMessNewPublish(JSONObject m) {
        // The list is refreshed only while the main screen is in front; otherwise the event is
        // dropped.
        if (mActivity!=null && mActivity.isInFront && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).showStreams();
        }

    }

}
