/*
 * Handles stream-chat events on top of the base chat: public OnMess<Name> methods are found by
 * name when a matching message arrives and run on the UI thread. They forward room updates and new
 * messages to the current StreamChatActivity, start playback for viewers when their stream is
 * published, and show alerts for bans and duplicate windows. ban() sends the selected user's
 * identifiers to the "ban" API method.
 */
package com.callenor.streamer;

import org.json.JSONObject;

public class Chat extends ChatBase {
    StreamChatActivity chatActivity = null;

    public Chat(Ws w, String mode) {
        super(w, mode);
        // chatActivity stays null unless the current activity is a StreamChatActivity; the UI
        // handlers below then do nothing.
        if (mActivity instanceof StreamChatActivity) {
            chatActivity = (StreamChatActivity) mActivity;
        }
    }

    public void ban(JSONObject user) {
        log("ban");
        log(user);

        // The user object must hold an "owner" object with a nested "info" object; identifiers
        // come from both.
        JSONObject u = user.optJSONObject("owner");
        JSONObject info = u.optJSONObject("info");

        Api a = new Api();
        // The room is sent as an empty string when no stream name was given.
        a.set("room", streamName != null ? streamName : "");
        a.set("scope", "chat");

        a.set("nickname", u.optString("nickname"));
        a.set("client_id", u.optString("id"));
        a.set("sid", u.optString("sid"));
        a.set("uid", info.optString("uid"));
        a.set("ip", u.optString("ip"));

        // The result is only logged, so the chat screen is not updated after a ban.
        a.exec("ban", new Api.ApiResult() {
            public void success(JSONObject data) {
                Lv.log(data);
            }
            @Override
            public void error(String mess) {
                Lv.error(mess);
            }
        });


    }

    // Я забанен (входящие события)
    public void OnMessBan(JSONObject m) {
        alert("Вы забанены");
    }

    /**
     * Обновление комнаты (инициируется с сервера)
     */
    public void OnMessUpdateRoom(JSONObject m) {
        if (chatActivity!=null) chatActivity.updateStat(m);
    }

    /**
     * Открыто другое окно
     */
    @Override
    public void OnMessOpenAnother(JSONObject m) {
        alert("Чат уже открыт");
    }

    /**
     * Новое сообщение чата
     */
    public void OnMessMessage(JSONObject m) {
        if (chatActivity!=null) chatActivity.drawChatMess(m);
    }

    /**
     * Событие обновления стримов
     * publish - запущен стрим
     */
    public void OnMessStreamsUpdate(JSONObject m) {
        if (chatActivity!=null) {
            String type = m.optString("type");
            JSONObject room = m.optJSONObject("room");
            if (room != null) {
                String alias = room.optString("alias");
                // Only viewers react, and only to "publish" events; the activity is cast to
                // PlayerActivity to start playback when the room alias equals this chat's stream
                // name.
                if (!chatActivity.isStreamer && type.equals("publish")) {
                    // Стрим запустился, для зрителя
                    if (alias.equals(streamName)) {
                        ((PlayerActivity) chatActivity).streamPlay();
                    }
                }

            }
        }

	}


}
