package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests the chat inside PlayerActivity rooms: sending and drawing messages, and what the room does
 * when the same session joins twice. It also covers reconnecting after the server drops the link,
 * the room's controls, the limit on drawn entries and banning by the room's owner. Several players
 * share one Lv.session, so each chat joins and acts with whatever session is set at that moment.
 * item and text read a drawn entry's child views by their tags.
 */
public class ChatTest extends LvTest {

    /**
     * One child per drawn message, oldest at index 0.
     */
    private static View item(StreamChatActivity a, int i) {
        return a.layoutChat.getChildAt(i);
    }

    /**
     * tag is "nickname" or "mess"; an entry without that tag makes findViewWithTag return null.
     */
    private static String text(View item, String tag) {
        return ((TextView) item.findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void roomChat() throws Exception {
        // Boris's session opens the first player and is kept, and a guest session then opens the
        // second one.
        auth("boris", "boris123");
        PlayerActivity a = player("anna");
        idleUntil(() -> viewers(a).equals("1"));
        String boris = Lv.session;
        auth("", "");
        PlayerActivity guest = player("anna");
        idleUntil(() -> viewers(a).equals("2") && viewers(guest).equals("2"));

        say(a, "Привет :)");
        idleUntil(() -> guest.layoutChat.getChildCount() == 1);
        assertEquals("Борис", text(item(guest, 0), "nickname"));
        // The smiley is drawn as an ImageSpan, which sits in the text as U+FFFC, the object
        // replacement character.
        assertEquals("Привет \uFFFC", text(item(guest, 0), "mess"));
        Spanned mess = (Spanned) ((TextView) item(guest, 0).findViewWithTag("mess")).getText();
        assertEquals(1, mess.getSpans(0, mess.length(), ImageSpan.class).length);
        // Sending with the button leaves the input container hidden.
        assertEquals(View.GONE, a.layoutChatContainer.getVisibility());

        guest.txtMessageInput.setText("Здравствуйте");
        // The keyboard's Done action sends just as the button does.
        guest.txtMessageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> a.layoutChat.getChildCount() == 2);
        assertEquals("Валера", text(item(a, 1), "nickname"));
        assertEquals("Здравствуйте", text(item(a, 1), "mess"));
        // a sender named in the owner's info alone
        a.drawChatMess(new JSONObject("{\"text\": \"да\", \"owner\": {\"info\": {\"uid\": \"vera\", \"nickname\": \"Вера\"}}}"));
        assertEquals("Вера", text(item(a, 2), "nickname"));

        // A message of one space is refused with an alert and is not sent.
        say(a, " ");
        idleUntil(() -> "Пустое сообщение".equals(alertText()));

        // the same session opens the room again: the older window is told and let go
        Lv.session = boris;
        // With Boris's session again, the server tells the older window, whose socket closes; the
        // viewer count stays at 2 because the new player takes its place.
        PlayerActivity again = player("anna");
        idleUntil(() -> "Чат уже открыт".equals(alertText()));
        idleUntil(() -> !a.chat.ws.opened && viewers(guest).equals("2"));

        // the server drops the connection: the client comes back and joins again
        guest.chat.leave();
        // The list is copied because closing a connection removes it from the server's collection.
        for (org.java_websocket.WebSocket c : new ArrayList<>(site.chat.connections())) c.close();
        idleUntil(() -> ShadowToast.showedToast("Пересоединяюсь с чатом..."));
        idleUntil(() -> "В чате".equals(ShadowToast.getTextOfLatestToast()));
        // A message that reaches the new player shows it has joined again after the reconnect.
        say(again, "снова тут");
        idleUntil(() -> again.layoutChat.getChildCount() == 1);
    }

    @Test
    public void closedPlayerLeavesTheRoom() throws Exception {
        auth("boris", "boris123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("streamAlias", "anna");
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idleUntil(() -> viewers(first.get()).equals("1"));
        // Destroying the player leaves the chat, so the server ends with no connections.
        first.pause().stop().destroy();
        idleUntil(() -> site.chat.connections().isEmpty());

        ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idleUntil(() -> viewers(again.get()).equals("1"));
        // Reopening with the same session after a clean leave raises no already-open alert.
        assertNull(alertText());

        // the server drops the chat, and the player closes before the chat would come back
        Lv.lvLogData = "";
        for (org.java_websocket.WebSocket c : new ArrayList<>(site.chat.connections())) c.close();
        idleUntil(() -> Lv.lvLogData.contains("try reconnect..."));
        // The player closes during the reconnect pause. The 30 idles move the looper clock on by
        // 1.5 s, and no reconnect toast may appear.
        again.pause().stop().destroy();
        for (int i = 0; i < 30; i++) idle();
        assertFalse(ShadowToast.showedToast("Пересоединяюсь с чатом..."));
    }

    @Test
    public void chatControls() throws Exception {
        auth("", "");
        PlayerActivity a = player("anna");
        idleUntil(() -> viewers(a).equals("1"));

        // The input opens and closes through its two buttons, and messagesShow toggles the list
        // between hidden and shown.
        a.imageChatInputOpen.performClick();
        assertEquals(View.VISIBLE, a.layoutChatContainer.getVisibility());
        a.iBtnchatInputClose.performClick();
        assertEquals(View.GONE, a.layoutChatContainer.getVisibility());

        a.messagesShow.performClick();
        assertEquals(View.GONE, a.layoutChat.getVisibility());
        a.messagesShow.performClick();
        assertEquals(View.VISIBLE, a.layoutChat.getVisibility());

        say(a, "раз");
        say(a, "два");
        idleUntil(() -> a.layoutChat.getChildCount() == 2);
        View first = item(a, 0);
        // A horizontal drag from x=1 through 21, 41 and 61 to 80, about 80 px, removes the touched
        // entry, leaving the second message first.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 4; i++) first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1 + 20 * i, 1, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 1, 0));
        assertEquals(1, a.layoutChat.getChildCount());
        assertEquals("два", text(item(a, 0), "mess"));
    }

    @Test
    public void drawnMessagesAreCapped() throws Exception {
        PlayerActivity a = player("anna");
        JSONObject mess = new JSONObject().put("text", "0");
        a.drawChatMess(mess);
        // 5000 messages are drawn but only 4999 stay: the oldest, "0", is dropped, so the first
        // entry reads "1".
        for (int i = 1; i < 5000; i++) a.drawChatMess(new JSONObject().put("text", String.valueOf(i)));

        assertEquals(4999, a.layoutChat.getChildCount());
        assertEquals("1", text(item(a, 0), "mess"));
    }

    @Test
    public void ownerBansAUser() throws Exception {
        // Boris is a viewer in Anna's room and Anna opens it as its owner, so both windows see the
        // same spam entry.
        auth("boris", "boris123");
        PlayerActivity viewer = player("anna");
        idleUntil(() -> viewers(viewer).equals("1"));
        auth("anna", "anna123");
        String anna = Lv.session;
        PlayerActivity owner = player("anna");
        idleUntil(() -> viewers(owner).equals("2"));

        say(viewer, "спам");
        idleUntil(() -> owner.layoutChat.getChildCount() == 1 && viewer.layoutChat.getChildCount() == 1);

        // a user who doesn't own the room is refused
        auth("vera", "vera123");
        item(viewer, 0).findViewWithTag("avatar").performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("ban").performClick();
        idleUntil(() -> Lv.lvLogData.contains("ERROR: Банить может только владелец трансляции"));
        assertTrue(viewer.chat.ws.opened);

        // With Anna's session the ban goes through: the viewer is alerted and cut off, and the
        // count drops to 1.
        Lv.session = anna;
        item(owner, 0).findViewWithTag("avatar").performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("ban").performClick();
        idleUntil(() -> "Вы забанены".equals(alertText()));
        idleUntil(() -> viewers(owner).equals("1"));
        assertFalse(viewer.chat.ws.opened);
    }
}
