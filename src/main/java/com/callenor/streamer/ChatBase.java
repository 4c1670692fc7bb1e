/*
 * Links a Ws connection to chat behaviour by installing a listener in the constructor. Each
 * incoming message {"mess": name, "response": object} is sent to a public method
 * OnMess<Name>(JSONObject) of the runtime class, found by reflection and run on the UI thread, so
 * subclasses add handlers just by declaring them. Connection state changes become toasts. After
 * "authorized" the chat joins the room named by streamName, "ping" is answered with "pong", and
 * sendMess sends chat text for that room.
 */
package com.callenor.streamer;

import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Общий класс чата
 * - Подключение к вебсокету, вход в чат, дисконнект
 * - Входящие данные, обработка: { "mess" : , "response" : } -> OnMess<Mess>(response);
 * - Исходящие данные, посылка
 */
public class ChatBase extends Lv {
    Ws ws = null;
    String streamName = null;
    LvActivity activity = null;

    public ChatBase(Ws w, String mode) {
        this.ws = w;
        this.streamName = mode;
        this.activity = Lv.mActivity;

        if (w !=null) {
            w.setListener(new Ws.OnEvent() {
                public void onMessage(JSONObject e) {
                    ChatBase.this.onMessage(e);
                }

                @Override
                public void onState(int state, String errorMess) {
                    // Closed, error and reconnect states each show a toast, with the error text
                    // appended when one is given.
                    if (state == Ws.STATE_CLOSED) mToast("Соединение с чатом потеряно"+(errorMess!=null ? ": "+errorMess : ""));
                    if (state == Ws.STATE_ERROR) mToast("Ошибка соединения с чатом"+(errorMess!=null ? ": "+errorMess : ""));
                    if (state == Ws.STATE_RECONNECT) mToast("Пересоединяюсь с чатом...");
                }
            });
        }
    }

    // Вывод информации
    public void mToast(final String s) {
        // The toast is posted to the UI thread; nothing is shown when there is no activity.
        if (activity!=null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
                t.setText(s);
                t.show();
            }
        });
    }

    public void Join(String room) {
        ws.Join(room);
    }


    /**
     * Посылка сообщения в чат
     */
    public void sendMess(String text) {
        if (ws != null) {
            try {
                // Sent as a "chat" event with {"text": text, "room": streamName}.
                ws.send("chat", new JSONObject().put("text",text).put("room", streamName));
            } catch (JSONException e) {
                Lv.error(e.getMessage());
            }

        }
    }

    /**
     * Выход
     */
    public void leave() {
        if (ws !=null) ws.close();
    }

    /*
    Сообщения
     */

    /**
     * Входящие сообщения от вебсокета
     */
    public void onMessage(JSONObject msg) {
        String mess = msg.optString("mess");
        // data is null when "response" is missing or not an object, and handlers then receive
        // null.
        final JSONObject data = msg.optJSONObject("response");
        if (mess.length()>0) {
            // Only the first letter is upper-cased, e.g. "streamsUpdate" becomes
            // "OnMessStreamsUpdate".
            String m = mess.substring(0,1).toUpperCase() + mess.substring(1);
            String methodname = "OnMess"+ m;

            try {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is JSONObject.
                final Method method = this.getClass().getMethod(methodname, JSONObject.class);
                Lv.log("Fire: " + methodname);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(ChatBase.this, data);
                        } catch (IllegalArgumentException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            Lv.error(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            } catch (SecurityException e) {
                error(e.getMessage());
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                // Нет обработчика для этого сообщения
            }
        }
    }

    /**
     * Я подключился, посылаем join
     */
    public void OnMessAuthorized(JSONObject data) {
        // streamName is the room given to the constructor.
        mToast("Вход в чат...");
        Join(streamName);
    }

    // Входящие события
    public void OnMessJoined(JSONObject data) {
        if (activity !=null) {
            // Called through the UI-thread dispatch in onMessage, so the toast is made directly.
            Toast.makeText(activity, "В чате", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Отвечаем на пинг
     */
    public void OnMessPing(JSONObject data) {
        ws.send("pong");
    }
    public void OnMessError(String e) {
        Lv.alert(e);
    }

    /**
     * Ошибка на сервере:
     * Объект: { errors: [ "сообщение" ] }
     */
    public void OnMessError(JSONObject data) {

        // Each entry of the "errors" array is shown as its own alert; a reply without the array
        // shows nothing.
        JSONArray arr = data.optJSONArray("errors");
        if (arr!=null) {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    Lv.alert(arr.get(i).toString());
                }
            } catch (JSONException e) {
                Lv.error(e.getMessage());

            }
        }

    }

    /**
     * Открыто другое окно
     */
    public void OnMessOpenAnother(JSONObject m) {
        Lv.alert("Чат уже открыт");
    }
}
