/*
 * Base activity for the app's screens. On creation it installs a process-wide crash handler,
 * records the display size and prepares a progress dialog. It also offers helpers to subclasses:
 * toolbar setup, keyboard control, in-layout overlays, full-screen mode and WebView dialogs. The
 * crash handler runs each handler listed in Lv, reports the error, then hands off to Lv's saved
 * default handler when one exists. isInFront follows onResume and onPause so other code can tell
 * whether this screen is visible, and self is the same object as this.
 */
package com.callenor.streamer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callenor.lv.R;

import java.util.HashMap;

/**
 * внедрим свой класс во все активыти
 */
public class LvActivity extends AppCompatActivity {
    protected FrameLayout progressBarHolder = null;
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    protected Toolbar toolbar = null;
    /**
     * Created once in onCreate and reused by both overlay methods; onDestroy dismisses it so it is
     * not left attached to the window.
     */
    private ProgressDialog progressBar = null;

    protected LvActivity self = null;

    public Boolean isInFront = false; // признак нахождения в фрейм


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaced on every LvActivity onCreate, so the handler installed for all threads is the
        // one from the most recently created screen; the logic is the same in each.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread thread, Throwable e) {
                        Lv.error("Uncaught Exception: " + e.getMessage());
                        Lv.log("Handlers size: " + Lv.uncaughtExceptionHandlers.size());

                        // Null entries in Lv's handler list are skipped, and each remaining
                        // handler sees the exception before the trace is printed and reported.
                        for(int i=0; i < Lv.uncaughtExceptionHandlers.size(); i++) {
                            if (Lv.uncaughtExceptionHandlers.get(i) != null) {
                                Lv.log("Run handler");
                                Lv.uncaughtExceptionHandlers.get(i).uncaughtException(thread, e);
                            }
                        }

                        e.printStackTrace();

                        // Crash reports go out through Lv.sendDebug only when Lv.DEBUG is false;
                        // with DEBUG set, the trace is only printed.
                        if (! Lv.DEBUG) {
                            Lv.sendDebug(e);
                        }

                        // Android's own handler then ends the process, as after any crash.
                        if (Lv.defaultUncaughtExceptionHandler != null) {
                            Lv.defaultUncaughtExceptionHandler.uncaughtException(thread, e);
                        }
                    }
                });

        self = this;

        // define screen width
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // создать
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Ожидайте...");
    }

    /**
     * установим тулбар для всех вызываемых активити
     */
    protected void setToolbar() {
        // Needs a layout that holds R.id.toolbar, so subclasses call this after setContentView.
        // The navigation arrow starts MainActivity through Lv rather than finishing this screen.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lv.startActivity(MainActivity.class);
            }
        });
    }

    /**
     * показать или скрыть диалог загрузки
     * @param status
     */
    public void overlay(Boolean status, String title) {
        // A null or empty title falls back to the default loading title. Any exception from show
        // or dismiss is logged and swallowed, so callers never see it.
        Lv.i("overlay: " + status);

        try {
            if (title != null && !title.isEmpty() ) {
                progressBar.setTitle(title);
            }
            else {
                progressBar.setTitle("Загружаю");
            }

            if (status) {
                progressBar.show();
            }
            else {
                progressBar.dismiss();
            }
        }
        catch (Exception e) {
            Lv.error(e.getMessage());
        }
    }

    /**
     * overlay default
     * @param status
     */
    public void overlay(Boolean status) {
        overlay(status, "");
    }

    /**
     * Moves v to the front or back of its parent's child list, which changes its drawing order.
     * Example: with children A, B, C, setPos(C, true) gives C, A, B, and setPos(A, false) gives B,
     * C, A. A view without a parent is left alone.
     */
    public void setPos(View v, Boolean toBegin) {
        ViewGroup parent = ((ViewGroup)v.getParent());
        if (parent != null) {
            parent.removeView(v);
            if (toBegin) {
                parent.addView(v, 0);
            }
            else {
                parent.addView(v);
            }
        }
    }

    /**
     * close virtual keyboard
     */
    protected void keyboardClose() {
        // Uses the focused view's window token; with no focused view, nothing happens.
        View view = this.getCurrentFocus();
        if(view != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * open virtual keyboard
     */
    protected void keyboardOpen(EditText input) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * установим ковер, если не существует
     */
    public void overlayInner(boolean show, View viewGroup) {
        // A view tagged lv_overlay under viewGroup is reused. Only when none is found is a new
        // overlay inflated and appended, and only if viewGroup is one of the four layout types
        // checked below. Otherwise the new overlay stays detached and only its visibility changes.
        FrameLayout temp = (FrameLayout) viewGroup.findViewWithTag("lv_overlay");

        if (temp == null) {
            temp = (FrameLayout) getLayoutInflater().inflate(R.layout.include_progress_overlay, null, false);

            if (viewGroup instanceof RelativeLayout) {
                ((RelativeLayout) viewGroup).addView(temp);
            }
            if (viewGroup instanceof AbsoluteLayout) {
                ((AbsoluteLayout) viewGroup).addView(temp);
            }
            if (viewGroup instanceof FrameLayout) {
                ((FrameLayout) viewGroup).addView(temp);
            }
            if (viewGroup instanceof LinearLayout) {
                ((LinearLayout) viewGroup).addView(temp);
            }
        }

        if (show) {
            temp.setVisibility(View.VISIBLE);
        } else {
            temp.setVisibility(View.GONE);
        }
    }

    /**
     * устанавливает полноэкранный режим
     */
    protected void fullScreen() {
        // requestWindowFeature must run before setContentView, so callers invoke this before
        // setting content. It also keeps the screen on while this window is shown.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // открыть диалог с WebView
    protected WebView openWWWdialog(String title) {
        // создадим класс диалог
        LvDialog d = new LvDialog(title);


        // Builds a dialog that has only a close button. Its content is a full-size MyWebView
        // inside a RelativeLayout, with the progress overlay layout added as a child of the
        // WebView so it sits over the page. The dialog is already showing when the WebView is
        // returned for callers to load content into.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View fview = LayoutInflater.from(this).inflate(R.layout.include_progress_overlay, null);

        // установим оболочку
        RelativeLayout wrapper = new RelativeLayout(this);
        RelativeLayout.LayoutParams fparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        wrapper.setLayoutParams(fparams);

        // загрузчик
        fview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // web - loader placed inside
        WebView web = new MyWebView(this);
        web.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0,0));
        wrapper.addView(web);
        // WebView extends AbsoluteLayout, so it can take the overlay as a child view.
        web.addView(fview);

        // Set on the AlertDialog directly, because LvDialog.setView only accepts a layout resource
        // id.
        d.dlg.setView(wrapper);


        d.show();

        return web;
    }

    /**
     * открыть диалог с www
     */
    protected void dialogWww (String title, String url) {
        WebView web = openWWWdialog(title);
        if (web != null) {
            new Www(web).load(url);
        }
    }

    /**
     * диалог с post-запросом
     * @param title
     * @param url
     * @param post
     */
    protected void dialogWwwPost(String title, String url, HashMap<String, String> post) {
        WebView w = openWWWdialog(title);
        if (w != null) {
            Www www = new Www(w);
            // The post map is handed to Www before load is called.
            www.setPost(post);
            www.load(url);
        }
    }

    /**
     * Wraps an AlertDialog built with a title and one close button. The button's listener is empty
     * because AlertDialog dismisses itself after a button click. The dialog is created in the
     * constructor, so content must be set on dlg before show.
     */
    class LvDialog {
        public AlertDialog dlg;
        private AlertDialog.Builder builder;

        public LvDialog(String title) {
            this.builder = new AlertDialog.Builder(LvActivity.this).setTitle(title);

            builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dlg = builder.create();
        }

        public void show() {
            dlg.show();
        }

        public void setView(int view) {
            // Inflates the given layout resource with a top spacing of 16 dp, converted to pixels
            // by Lv.dpToPx.
            dlg.setView(getLayoutInflater().inflate(view, null),0, Lv.dpToPx(16), 0,0);
        }
    }

    /**
     * активен
     */
    @Override
    protected void onResume() {
        super.onResume();
        self.isInFront = true;
    }

    /**
     * не активен
     */
    @Override
    protected void onPause() {
        super.onPause();
        self.isInFront = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog so it is not left attached to a destroyed window.
        progressBar.dismiss();
    }
}
