/*
 * Base screen for streaming views that renders a live chat. Each incoming message JSON becomes an
 * inflated item view, appended to a scrolling list and tracked in poolMessages oldest first; the
 * list is trimmed once it grows past 4999 items. A subclass sets its layout and then calls
 * onSetContentView to bind the chat controls. Sending goes through the chat field and is skipped
 * while it is null. Items can be swiped away, tapping an avatar opens a user popup with a ban
 * action, and getWHByStride is a static helper for choosing an output frame size.
 */
package com.callenor.streamer;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callenor.lv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.UrlImageParser;

public class StreamChatActivity extends LvActivity  {

    /**
     * Views queued for removal, keyed by item view id. Swipe removal clears the animation of the
     * entry with the swiped id, and cleanPoolToRemove removes every entry's view from the chat.
     */
    public final Map<Integer,View> poolToRemoveMessages = new HashMap<>();
    /**
     * Item views currently in layoutChat in the order they were drawn, so index 0 is the oldest;
     * trimming and swipe removal keep it in step with the layout.
     */
    public final ArrayList<View> poolMessages = new ArrayList<View>(0);

    // Отображение чата
    ScrollView scrollViewChat = null;
    LinearLayout layoutChat = null;
    Boolean isOwner = false;
    Boolean isStreamer = false;
    protected Chat chat = null;

    public StreamChatActivity(){}

    protected String permCamera  = Manifest.permission.CAMERA;
    protected String permAudio   = Manifest.permission.RECORD_AUDIO;

    protected int REQUEST_CAMERA = 1;

    protected int rtmpOutputWidth  = 0;
    protected int rtmpOutputHeight = 0;

    protected String rtmpUrl = "rtmp://stream.example:1936/live-dev/app?session_id=<session_id>&server_id=stream.example";

    String streamAlias = "";

    protected Button btnMessageSend = null;
    protected EditText txtMessageInput = null;

    protected ImageButton imageChatInputOpen = null;

    protected ToggleButton messagesShow = null;
    protected ImageView imageProgressRotate = null;
    protected RelativeLayout layoutChatContainer = null;
    protected ImageButton iBtnchatInputClose = null;

    /**
     * Counts messages drawn so far; incremented once per drawChatMess call that finds the chat
     * layout.
     */
    private Integer messIndex = 0;

    /**
     * Assigned in drawChatMess and reused by openUser, so the user popup relies on at least one
     * message having been drawn, which is also the only way its avatar click handler comes to
     * exist.
     */
    LayoutInflater ltInflater;
    LinearLayout messItemInner;
    LinearLayout.LayoutParams lpInner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called by a subclass after it sets a layout containing these ids; every listener
     * below uses the fields bound here.
     */
    protected void onSetContentView(){
        scrollViewChat = (ScrollView)findViewById(R.id.scrollViewChat);
        layoutChat = (LinearLayout) findViewById(R.id.scrollViewChatInner);
        btnMessageSend = (Button)findViewById(R.id.messageSend);
        txtMessageInput = (EditText) findViewById(R.id.messageInput);

        imageChatInputOpen = (ImageButton) findViewById(R.id.chatInputOpen);

        messagesShow = (ToggleButton) findViewById(R.id.messagesShow);
        layoutChatContainer = (RelativeLayout) findViewById(R.id.chatContainer);
        iBtnchatInputClose = (ImageButton)findViewById(R.id.chatInputClose);

        btnMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatSend();
            }
        });

        txtMessageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends, but true is returned for every action, so the editor
                // action is consumed in all cases.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    chatSend();
                }
                return true;
            }
        });

        imageChatInputOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutChatContainer.setVisibility(View.VISIBLE);

                txtMessageInput.requestFocus();
                keyboardOpen(txtMessageInput);
            }
        });

        // The toggle may be absent from a subclass layout, so it is wired only when found. Checked
        // means the message list is hidden, and unhiding scrolls back to the newest message.
        if(messagesShow!=null) {
            messagesShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (messagesShow.isChecked()) {
                        layoutChat.setVisibility(View.GONE);
                    } else {
                        layoutChat.setVisibility(View.VISIBLE);
                        scrollChat();
                    }
                }
            });
        }

        iBtnchatInputClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatClose();
            }
        });

    }

    /**
     * Builds one chat item from a message object (its text, plus owner.info with nickname and
     * avatar), appends it to the list, scrolls down, records it in poolMessages and trims old
     * items. When layoutChat is not bound, it logs an error and draws nothing.
     */
    public void drawChatMess(final JSONObject mess){
        if(layoutChat!=null){
            LinearLayout listItem = new LinearLayout(this);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,10,0,10);

            // A unique view id lets the swipe handler find this item's entry in poolMessages by
            // id.
            int viewId = View.generateViewId();
            listItem.setId(viewId);
            Lv.log("Draw id: "+viewId);

            // <blocks> build mess
            ltInflater = getLayoutInflater();
            messItemInner = (LinearLayout)ltInflater.inflate(R.layout.block_chat_item, null, false);
            lpInner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            ImageView avatarMess = (ImageView) messItemInner.findViewWithTag("avatar");
            TextView nicknameMess = (TextView) messItemInner.findViewWithTag("nickname");
            TextView textMess = (TextView) messItemInner.findViewWithTag("mess");

            // optString yields an empty string for a missing key, so a message without
            // textWithSmiles falls back to its plain text field.
            String textWithSmiles = mess.optString("textWithSmiles");
            if(textWithSmiles==null || textWithSmiles.isEmpty()){
                textWithSmiles = mess.optString("text");
            }



            ///////


            Spanned spanText;
            // The text is parsed as HTML with the UrlImageParser as image getter, so image tags in
            // the message are loaded into textMess.
            spanText = Html.fromHtml(textWithSmiles,new UrlImageParser(textMess, this), null);

            textMess.setText(spanText);


            ///////////////////////////
            // ищем данные
            JSONObject owner = mess.optJSONObject("owner");

            if(owner!=null){
                JSONObject info = owner.optJSONObject("info");

                if(info!=null && !info.isNull("avatar")){
                    UrlImageParser p = new UrlImageParser(avatarMess, this);
                    p.LoadImage(info.optString("avatar"));
                }

                String nickname = "";
                if(info!=null) {
                    nickname = info.optString("nickname");
                }
                // When info is missing, the empty nickname short-circuits before info.isNull is
                // reached. An empty or JSON-null nickname gets a fixed fallback name, and the
                // avatar is hidden.
                if(nickname==null || nickname.length()==0 || info.isNull("nickname")){
                    nickname = "Валера";
                    avatarMess.setVisibility(View.GONE);
                }
                nicknameMess.setText(nickname);

                // The click handler is attached only for messages that have an owner object, since
                // openUser reads owner.info.
                avatarMess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUser(mess);
                    }
                });
            }

            // </blocks>

            ////////////////////////////////////////////////////////
            listItem.addView(messItemInner);
            layoutChat.addView(listItem, lp);

            scrollChat();

            poolMessages.add(listItem);
            // Runs after the append, so when the list reaches 5000 items the oldest is dropped and
            // the count returns to 4999.
            hideLastMess();
            // Consumes every touch on the item. More than three move events between press and
            // release count as a swipe, which removes this item from both poolMessages and the
            // layout.
            listItem.setOnTouchListener(new View.OnTouchListener() {
                // Per-item move counter, reset on each press.
                int countMove = 0;
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            countMove = 0;
                            break;
                        case MotionEvent.ACTION_UP:
                            Lv.log(countMove);
                            if(countMove>3) {
                                for(int i = 0; i<poolMessages.size(); i++){
                                    Lv.log(i);
                                    if(poolMessages.get(i).getId() == v.getId()){
                                        Lv.log("Remove: "+v.getId());
                                        poolMessages.remove(i);
                                        v.clearAnimation();
                                        layoutChat.removeView(v);
                                        break;
                                    }
                                }
                                // обновляем чистим чат
                                View oldView = poolToRemoveMessages.get(v.getId());
                                if(oldView!=null){
                                    oldView.clearAnimation();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            countMove++;
                            break;
                    }
                    return true;
                }
            });


            messIndex++;

        }else{
            Lv.error("layoutChat not found");
        }
    }


    void openUser(final JSONObject mess){
        JSONObject owner = mess.optJSONObject("owner");
        LinearLayout userPopup = (LinearLayout)ltInflater.inflate(R.layout.block_user_popup, null, false);

        final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setView(userPopup);

        TextView nicknameUserPopup = (TextView) userPopup.findViewWithTag("nickname");
        ImageView avatarUserPopup = (ImageView) userPopup.findViewWithTag("avatar");
        ImageView banUserPopup = (ImageView) userPopup.findViewWithTag("ban");
        Button buttonClose = (Button) userPopup.findViewWithTag("close");

        JSONObject info = owner.optJSONObject("info");

        String nickname = "";
        if(info!=null) {
            nickname = info.optString("nickname");
        }

        if(info!=null && !info.isNull("avatar")){
            UrlImageParser p = new UrlImageParser(avatarUserPopup, this);
            p.LoadImage(info.optString("avatar"));
        }

        nicknameUserPopup.setText(nickname);

        // The dialog is shown before the handlers are set so each handler can dismiss this
        // instance. Ban passes the whole message to chat.ban and then closes the popup.
        final AlertDialog dlg = dlgAlert.show();

        banUserPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chat.ban(mess);
                dlg.dismiss();
            }
        });


        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }


    /**
     * Shows the count field of a statistics object in viewer_count; a missing count shows an empty
     * string.
     */
    public void updateStat(JSONObject stat){
        TextView v = (TextView)findViewById(R.id.viewer_count);
        v.setText(stat.optString("count"));
    }

    /**
     * Deferred through post so the scroll runs after the pending layout pass and reaches an item
     * that was just added.
     */
    public void scrollChat(){
        scrollViewChat.post(new Runnable(){
            public void run() {
                scrollViewChat.fullScroll(scrollViewChat.FOCUS_DOWN);
            }});
    }

    /**
     * Does nothing while chat is null, leaving the typed text in place. Otherwise it sends the
     * text and closes the input, which clears it.
     */
    protected void chatSend(){
        if(chat!=null) {
            chat.sendMess(txtMessageInput.getText().toString());
            chatClose();
        }
    }

    /**
     * Hides the keyboard and the input panel and empties the field, so the next open starts blank.
     */
    protected void chatClose(){
        keyboardClose();
        layoutChatContainer.setVisibility(View.GONE);
        txtMessageInput.clearFocus();
        txtMessageInput.setText("");
    }

    /**
     * Called after each new item; below 5000 items it only logs.
     */
    public void hideLastMess(){
        final int countPoolMess = poolMessages.size();
        final int countPoolToRemoveMessages = poolToRemoveMessages.size();
        Lv.log("Count mess: "+countPoolMess+", Count removed: "+countPoolToRemoveMessages);


        // если сообщений больше 4999, чистим пул на удаление и удаляем самое старое сообщение
                if(countPoolMess>4999){
                    // With more than two queued removals, every queued view is removed from the
                    // layout before the oldest item goes.
                    if(countPoolToRemoveMessages>2){
                        Lv.log("Clear pool");
                            cleanPoolToRemove();
                    }
                    messRemove();
                }
    }

    /**
     * Removes each queued view from layoutChat, skipping null entries.
     */
    private void cleanPoolToRemove(){
        for(Map.Entry<Integer,View> item: poolToRemoveMessages.entrySet()){
            View view = item.getValue();
            if(view!=null) {
                view.clearAnimation();
                messRemovePost(view);
            }
        }
    }

    /**
     * Drops the oldest item, at index 0, from poolMessages and the layout. hideLastMess calls it
     * only above 4999 items, so the pool is not empty then.
     */
    public void messRemove(){
        final int viewIndex = 0;
        View view = poolMessages.get(viewIndex);
        Lv.log("remove last mess");
        if(view!=null){

            // Expects the item to contain a view tagged chatItemHolder, whose background is
            // recolored before removal.
            View iHolView = view.findViewWithTag("chatItemHolder");
            iHolView.setBackgroundColor(0xff00ffff);

            // remove from main pool
            poolMessages.remove(viewIndex);
            messRemovePost(view);
        }else{
            Lv.error("Can't get view index: "+viewIndex);
        }
    }

    /**
     * Removes an item from layoutChat only; callers that track it in poolMessages remove it there
     * themselves.
     */
    public void messRemovePost(View view){
        Lv.log("Remove mess: "+view.getId());
        View iHolView = view.findViewWithTag("chatItemHolder");
        iHolView.setBackgroundColor(0xff00ff00);
        layoutChat.removeView(view);
    }

    /**
     * Animation listener that removes its view from the chat when the animation ends; setView must
     * be called before the animation finishes.
     */
    class MyAnimationListener implements Animation.AnimationListener{
        View view;
        public void setView(View v){
            view = v;
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            messRemovePost(view);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


    /**
     * Finds the largest width not above w that is divisible by WIDTH_STRIDE and whose
     * height at the same aspect ratio is divisible by HEIGHT_STRIDE; returns {0, 0} if none.
     */
    protected static int[] getWHByStride(int w, int h, int WIDTH_STRIDE, int HEIGHT_STRIDE) {
        // The aspect ratio is taken from the original size and kept while the width shrinks.
        float ratio = (float)h/(float)w;
        int[] wh = { 0, 0 };
        if(w % WIDTH_STRIDE == 0 && h % HEIGHT_STRIDE == 0){
            wh[0] = w;
            wh[1] = h;
            // all is ok
        }else{
            // Walks the width down one pixel at a time, so the first match is the largest. For
            // 1920x1080 with both strides 16, 1080 is not a multiple of 16 and the ratio is
            // 0.5625. The first width that works is 1792, which gives a height of 1008 (63 times
            // 16).
            while (w > 0) {
                if(w % WIDTH_STRIDE == 0){
                    float newHeight = w * ratio;
                    // A fractional height never passes this test, so only widths that yield a
                    // whole-number height are accepted.
                    if(newHeight % HEIGHT_STRIDE == 0){
                        wh[0] = w;
                        wh[1] = (int)newHeight;
                        Lv.log("Corrent out rtmp frame size: "+wh[0]+"x"+wh[1]);
                        break;
                    }
                }

                w--;
            }
        }

        return wh;
    }
}
