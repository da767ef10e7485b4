/*
 * Full-screen activity that shows a crash trace passed in the intent extra named by EXTRA_TRACE,
 * or a fixed placeholder message when that extra is absent. onCreate applies the app theme, then
 * builds a dark vertical layout in code: a centered title, a centered subtitle, and the trace in a
 * selectable monospace body inside a ScrollView.
 */
package com.ralvovia.video;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CrashActivity extends android.app.Activity {
    public static final String EXTRA_TRACE = "trace";

    @Override public void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        Themes.INSTANCE.apply(this);
        final String trace = getIntent().getStringExtra(EXTRA_TRACE);
        final String shown = (trace == null) ? "مفيش تفاصيل" : trace;

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#FF111111"));
        // setPadding takes raw pixels, so this spacing changes with screen density.
        root.setPadding(28, 48, 28, 28);

        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("سبب التوقف");
        title.setTextColor(Color.parseColor("#FFE3C77B"));
        title.setTextSize(22);
        title.setGravity(android.view.Gravity.CENTER);

        android.widget.TextView sub = new android.widget.TextView(this);
        sub.setText("صوّر الشاشة دي وابعتها");
        sub.setTextColor(Color.parseColor("#FFAAAAAA"));
        sub.setTextSize(13);
        sub.setGravity(android.view.Gravity.CENTER);
        sub.setPadding(0, 10, 0, 18);

        android.widget.TextView body = new android.widget.TextView(this);
        body.setText(shown);
        body.setTextColor(Color.parseColor("#FFFFFFFF"));
        body.setTextSize(11);
        // Making the text selectable lets the trace be copied off the screen; set after the
        // movement method, whose selectable one it puts in place.
        body.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        body.setTextIsSelectable(true);
        body.setTypeface(android.graphics.Typeface.MONOSPACE);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(body);

        root.addView(title);
        root.addView(sub);
        // A height of 0 with weight 1 gives the scroll view all the vertical space the title and
        // subtitle leave, so a long trace scrolls instead of pushing them off screen.
        root.addView(sv, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
