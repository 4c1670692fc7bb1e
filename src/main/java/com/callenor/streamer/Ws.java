/*
 * Wraps a WebSocket connection that starts connecting as soon as the object is built, sending the
 * session cookie and user agent as headers. Registered listeners receive state codes (opened,
 * closed, reconnecting, error, closed manually) and each incoming message parsed as JSON. While
 * open, a timer sends a ping every 30 seconds. After a remote close, closing or error, reconnect
 * schedules a new connect on the main looper with a growing pause until stopped. Outgoing messages
 * are wrapped as a JSON object with mess and data keys.
 */
package com.callenor.streamer;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import utils.lvJSONObject;

class Ws {

    /**
     * Callback pair: state changes with a description (close reason, error text or attempt number)
     * and parsed server messages.
     */
    interface OnEvent
    {
        public abstract void onState(int state,String desc);
        public abstract void onMessage(JSONObject message);
    }

    public static int STATE_OPENED = 1;
    public static int STATE_CLOSED = 2;
    public static int STATE_RECONNECT = 3;
    public static int STATE_ERROR = 4;
    public static int STATE_CLOSED_MANUAL = 5;

    private ArrayList<OnEvent> _listeners = new ArrayList<OnEvent>(0);
    public Boolean opened = false;
    private int reconnectCount = 0;
    /**
     * Once true, no further reconnect is scheduled. It is set by close, by a server message with
     * stopReconnect, or after more than 1000 attempts.
     */
    private boolean stopReconnect = false;
    /**
     * Base reconnect delay in milliseconds. reconnectPause starts here, grows with attempts and
     * returns here on each successful open.
     */
    private int _reconnectPause = 1 * 1000;
    private int reconnectPause = _reconnectPause;
    private WebSocketClient ws = null;
    private URI uri = null;
    private static Map<String, String> headers = new HashMap<>();
    private static int timeout = 5;
    private int pingInterval = 30*1000;

    private Timer timerPing;
    private Ping timerTaskPing;


    /**
     * Runs on the Timer's own thread and goes through send, so a ping while the socket is not open
     * is logged and dropped.
     */
    class Ping extends TimerTask {
        @Override
        public void run () {
            Lv.log("ping");
            Ws.this.send("ping");
        }
    }

    /**
     * Identity hash of this instance, used only to tell instances apart in logs.
     */
    private int idObject = 0;
    /**
     * Connecting starts here, so listeners are registered on a socket that is already connecting.
     */
    public Ws(URI uri){
        idObject = System.identityHashCode(this);
        this.uri = uri;
        connect();
    }

    /**
     * Cancels any earlier timer first so repeated opens do not stack ping timers; the first ping
     * goes out one interval after opening.
     */
    private void startPing(){
        stopPing();
        timerPing = new Timer();
        timerTaskPing = new Ping();
        timerPing.schedule(timerTaskPing, pingInterval, pingInterval);
    }

    /**
     * Only cancels; startPing replaces the cancelled timer with a new one rather than reusing it.
     */
    private void stopPing(){
        if(timerPing !=null){
            timerPing.cancel();
        }
    }

    private void connect(){
        Lv.log("Connecting... " + uri);

        // Headers are built fresh on each connect, so a changed session or user agent is picked up
        // on reconnect.
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Cookie", "callenor=" + Lv.session);
        headers.put("User-Agent", Lv.userAgent);
        headers.put("Origin",     "Android app");

        ws = new WebSocketClient(uri,new Draft_17(), headers, 1) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Lv.log("new connection opened");

                // A successful open resets the backoff, so a later drop starts again from a
                // one-second pause.
                reconnectPause = _reconnectPause;
                reconnectCount = 0;
                opened = true;
                startPing();
                for(int key=0;key<_listeners.size();key++){
                    _listeners.get(key).onState(STATE_OPENED,"");
                }
			}

			@Override
			public void onMessage(String message) {
                Lv.log("received message: "+message);

                // The message is parsed inside the loop, once per listener, so the stopReconnect
                // and disconnect keys take effect only while at least one listener is registered.
                // Text that is not JSON is logged and not delivered.
                for(int key=0; key<_listeners.size(); key++){
                    try {
                        // stop reconnect
                        JSONObject res = new JSONObject(message);
                        if(res.has("stopReconnect")){
                            Lv.log("stopReconnect");
                            stopReconnect = true;
                        }
                        if(res.has("disconnect")){
                            // close sets stopReconnect, so the closing callbacks that follow do
                            // not reconnect; the message is still passed on to the listener.
                            Ws.this.close();
                        }

						_listeners.get(key).onMessage(res);
                    }catch (JSONException e){
                        Lv.error(e.getMessage());
                    }
                }
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
                opened = false;
                // Nulling ws marks the drop as handled. Whichever of onClosing, onClose or onError
                // runs first notifies listeners and reconnects, and the others then see ws as null
                // and do nothing.
                if(remote && ws != null) {
                    Lv.error("ws close, code: " + code + ", additional info: " + reason + ", remote: " + (remote ? "yes" : "no"));
                    ws = null;
                    for(int key=0;key<_listeners.size();key++){
                        _listeners.get(key).onState(STATE_CLOSED,reason);
                    }
                    reconnect();
                }

			}

            @Override
            public void onClosing(int code, String reason, boolean remote) {
                opened = false;
                if (ws != null) {
                    if(remote){
                        Lv.error("ws closing, code: " + code + ", additional info: " + reason + ", remote: " + (remote ? "yes" : "no"));
                    }
                    ws = null;
                    for(int key=0;key<_listeners.size();key++){
                        // A close started by this side is reported as STATE_CLOSED_MANUAL, one
                        // from the server as STATE_CLOSED.
                        _listeners.get(key).onState(remote?STATE_CLOSED:STATE_CLOSED_MANUAL,reason);
                    }
                    reconnect();
                }

            }

			@Override
			public void onError(Exception ex) {
                opened = false;
                if(ws!=null) {
                    Lv.error("an error occurred:" + ex.getMessage());
                    ws = null;
                    for (int key = 0; key < _listeners.size(); key++) {
                        _listeners.get(key).onState(STATE_ERROR, ex.getMessage());
                    }
                    reconnect();
                }
			}
	    };
	    
	    ws.connect();
    }

    /**
     * stopReconnect is set before ws.close, so any close callback that follows cannot schedule a
     * reconnect.
     */
    public void close(){
        Lv.log("Ws close: "+idObject);
        opened = false;
        stopReconnect = true;
        if(ws!=null) {
            ws.close();
            ws = null;
        }else{
            Lv.error("ws null");
        }
        stopPing();
    }

    /**
     * Schedules one connect attempt on the main looper after reconnectPause, only when not stopped
     * and ws has been cleared by a callback. The delayed task rechecks stopReconnect in case close
     * was called while waiting.
     */
    private void reconnect(){
        // Stop reconnect
        if(!stopReconnect){
            if(ws==null) {
                Lv.error("try reconnect...");
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (stopReconnect) return; // closed while waiting
                                // The pause grows to 5 s at the 10th attempt and 60 s at the
                                // 100th, affecting delays scheduled afterwards; once the count
                                // passes 1000, no more attempts are scheduled.
                                reconnectCount++;
                                Lv.error("reconnect ws: " + reconnectCount);
                                connect();

                                // Reconnect less often after many attempts
                                if (reconnectCount == 10) {
                                    reconnectPause = 5000;
                                } else if (reconnectCount == 100) {
                                    reconnectPause = 60 * 1000;
                                }

                                if (reconnectCount > 1000) {
                                    stopReconnect = true;
                                }
                                // Listeners get the attempt number as the description, for example
                                // "3" for the third try.
                                for (int key = 0; key < _listeners.size(); key++) {
                                    _listeners.get(key).onState(STATE_RECONNECT, String.valueOf(reconnectCount));
                                }
                            }
                        },
                        reconnectPause
                );
            }
        }
    }

    
    /**
     * Listeners are appended and never removed; adding the same one twice delivers each event to
     * it twice.
     */
    public void setListener(OnEvent _event) {
        _listeners.add(_event);
    }

    public void send(String mess){
        this.send(mess, new JSONObject());
    }

    /**
     * Sends only while a socket exists and onOpen has run; otherwise the message is logged and
     * dropped, not queued.
     */
    public void send(String mess, JSONObject data){
        if(ws!=null && opened==true) {
            try {

                // A ping is sent as {"mess":"ping","data":{}}. JSON errors and a not-yet-connected
                // socket are logged instead of thrown.
                String sendData = (new lvJSONObject().put("mess", mess).put("data", data)).toString();
                Lv.log("Send ws: "+sendData);

                this.ws.send(sendData);
            }catch (JSONException e){
				Lv.error(e.getMessage());
			} catch (NotYetConnectedException ex){
				Lv.error(ex.getMessage());
			}
        } else {
            Lv.error("ws is null: "+idObject);
        }
    }

    private void fire(String type, Object... args) {
    }

    // --------------------------------------------------------------
    // metods
    // --------------------------------------------------------------

    public void Join(String room) {
        // Join("lobby") sends a payload of the form
        // {"mess":"join","data":{"room":"lobby","mobile_app":"1"}}.
        try {
            this.send("join", new JSONObject().put("room", room).put("mobile_app", "1"));
        } catch (JSONException e) {
            Lv.error(e.getMessage());
        }
    }
}
