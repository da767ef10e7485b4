/*
 * Drives a tasbih counter screen for a fixed list of dhikr phrases, with the SharedPreferences
 * file "tasbih" as the only store of counts, targets and the chosen index. onCreate opens that
 * store, restores the selected index, loads per-key hadith texts from an asset, builds the whole
 * view tree in code, then calls select to do the first paint. Every user action (ring tap, chip,
 * target pill, reset, minus) first writes to the store and then calls paint, which rereads the
 * current values and refreshes every view. Views therefore hold no counts of their own, and paint
 * may run any number of times.
 */
package com.ralvovia.video;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONObject;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Tasbih counter; counts, targets and the selected dhikr persist in SharedPreferences. */
public final class TasbihActivity extends Activity {

    /**
     * Immutable description of one dhikr: key builds the preference names "count_<key>" and
     * "target_<key>" and is the lookup key in the hadith map, label is shown on its chip, text
     * goes to the ring, and target is the default used until a target is saved.
     */
    public static final class Dhikr {
        private final String key;
        private final String label;
        private final String text;
        private final int target;

        public Dhikr(String key, String label, String text, int target) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(label, "label");
            Intrinsics.checkNotNullParameter(text, "text");
            this.key = key;
            this.label = label;
            this.text = text;
            this.target = target;
        }

        public final int getTarget() {
            return this.target;
        }

        public final String getText() {
            return this.text;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    /**
     * Order matters: a dhikr's index here is what "current" stores and what each chip passes to
     * select. The first entry defaults to a target of 100, the other four to 33.
     */
    private final List<Dhikr> dhikrs = CollectionsKt.listOf(new Dhikr[]{new Dhikr("subhan", "سبحان الله", "سبحان الله", 100), new Dhikr("istighfar", "استغفار", "أستغفر الله", 33), new Dhikr("hamd", "حمد", "الحمد لله", 33), new Dhikr("takbir", "تكبير", "الله أكبر", 33), new Dhikr("tawhid", "توحيد", "لا إله إلا الله", 33)});
    /**
     * Filled once in onCreate with one entry per dhikr key; it stays empty if the asset could not
     * be read or parsed.
     */
    private final HashMap<String, String> hadith = new HashMap<>();
    /**
     * Parallel to dhikrs: buildUi adds chips in list order, so chip i always belongs to dhikr i in
     * paint.
     */
    private final ArrayList<TextView> chipViews = new ArrayList<>();
    private SharedPreferences prefs;
    private LinearLayout chipsRow;
    private TextView counter;
    private TextView subLine;
    private TasbihRingView ring;
    /**
     * Holds the same TasbihRingView object as ring; buildUi uses this View-typed reference for
     * layout.
     */
    private View circle;
    private LinearLayout targetRow;
    private TextView hadithBody;
    /**
     * Index into dhikrs of the selected dhikr; set in onCreate from the stored "current" value and
     * changed only through select.
     */
    private int current;
    /**
     * Stays false during the first paint from onCreate, so the screen appears without animation;
     * the first tap sets it and it is never cleared, so later repaints from any action may
     * animate.
     */
    private boolean animateCounter;

    /**
     * Converts dp to pixels and truncates, e.g. 14 at density 2.75 gives 38.5 and returns 38.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns 0 for a dhikr that has never been counted, because 0 is the default passed to
     * getInt.
     */
    private int countOf(String key) {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            sharedPreferences = null;
        }
        return sharedPreferences.getInt("count_" + key, 0);
    }

    /**
     * Finds the dhikr by key and returns its saved target, falling back to the dhikr's built-in
     * target when no "target_<key>" value exists.
     */
    private int targetOf(String key) {
        Iterator<Dhikr> iterator = this.dhikrs.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // Reached only for a key that is not in dhikrs; every caller passes a key taken
                // from that list.
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            Dhikr dhikr = iterator.next();
            if (Intrinsics.areEqual(dhikr.getKey(), key)) {
                int base = dhikr.getTarget();
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences = null;
                }
                return sharedPreferences.getInt("target_" + key, base);
            }
        }
    }

    /**
     * apply() writes asynchronously, but SharedPreferences serves the new value from memory at
     * once, so the countOf in the paint that follows already sees it.
     */
    private void saveCount(String key, int value) {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putInt("count_" + key, RangesKt.coerceAtLeast(value, 0)).apply();
    }

    /**
     * The new count is saved before paint runs, because paint rereads the count from preferences
     * rather than taking it as a parameter.
     */
    private void tap() {
        this.animateCounter = true;
        Dhikr dhikr = this.dhikrs.get(this.current);
        int next = countOf(dhikr.getKey()) + 1;
        saveCount(dhikr.getKey(), next);
        buzz();
        int target = targetOf(dhikr.getKey());
        // Fires at every multiple of the target, not only the first, e.g. target 33 toasts at 33,
        // 66 and 99. The target > 0 test stops the modulo from throwing ArithmeticException if a
        // zero target were stored.
        if (target > 0 && next % target == 0) {
            Toast.makeText(this, "تمت " + Arabic.INSTANCE.num(target) + " ✓", 0).show();
        }
        paint();
    }

    /**
     * Saves one less than the stored count through saveCount, then repaints so the chip label,
     * counter and ring agree.
     */
    private void minus() {
        Dhikr dhikr = this.dhikrs.get(this.current);
        saveCount(dhikr.getKey(), countOf(dhikr.getKey()) - 1);
        paint();
    }

    /**
     * Clears only the selected dhikr's count; the other dhikrs keep their counts and every target
     * is kept.
     */
    private void reset() {
        saveCount(this.dhikrs.get(this.current).getKey(), 0);
        Toast.makeText(this, "اتصفّر", 0).show();
        paint();
    }

    /**
     * Persists the index so the same dhikr is selected when the screen is opened again, then
     * repaints. There is no bounds check here; callers pass chip positions or the restored current
     * value.
     */
    private void select(int i) {
        this.current = i;
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            sharedPreferences = null;
        }
        sharedPreferences.edit().putInt("current", i).apply();
        paint();
    }

    /**
     * Gives a 12 ms haptic tick per tap. Any exception is swallowed, so a failed vibration never
     * stops the tap from being saved and painted.
     */
    private void buzz() {
        try {
            Object service = getSystemService("vibrator");
            Vibrator vibrator = service instanceof Vibrator ? (Vibrator) service : null;
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // duration overload; -1 is VibrationEffect.DEFAULT_AMPLITUDE.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(12L, -1));
            } else {
                vibrator.vibrate(12L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Recomputes the whole screen from preferences and current: chips, counter, subline, ring,
     * target pills and hadith card. Views must already exist, so buildUi has to run before the
     * first call.
     */
    private void paint() {
        final Dhikr dhikr = this.dhikrs.get(this.current);
        int count = countOf(dhikr.getKey());
        final int target = targetOf(dhikr.getKey());
        int i = 0;
        int size = this.chipViews.size();
        // Every chip is refreshed, not just the selected one, so each label shows its own dhikr's
        // stored count and only the selected chip gets the accent colour and card background.
        while (i < size) {
            int i2 = i + 1;
            Object obj = this.chipViews.get(i);
            Intrinsics.checkNotNullExpressionValue(obj, "chipViews[i]");
            TextView textView = (TextView) obj;
            Dhikr dhikr2 = this.dhikrs.get(i);
            boolean selected = i == this.current;
            textView.setText(dhikr2.getLabel() + "  " + Arabic.INSTANCE.num(countOf(dhikr2.getKey())));
            textView.setTextColor(Themes.INSTANCE.color(this, selected ? R.attr.cAccent : R.attr.cDim));
            textView.setAlpha(selected ? 1.0f : 0.85f);
            textView.setBackgroundResource(selected ? R.drawable.card_selected : R.drawable.pill_outline);
            i = i2;
        }
        TextView textView2 = this.counter;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("counter");
            textView2 = null;
        }
        // Compares the text already shown with the new formatted count, so the pop animation runs
        // only when the number really changes, e.g. not when a chip is re-tapped or a target pill
        // is pressed.
        boolean changed = !Intrinsics.areEqual(textView2.getText().toString(), Arabic.INSTANCE.num(count));
        TextView textView3 = this.counter;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("counter");
            textView3 = null;
        }
        textView3.setText(Arabic.INSTANCE.num(count));
        TextView textView4 = this.counter;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("counter");
            textView4 = null;
        }
        textView4.setTextSize(64.0f);
        // Both conditions are needed: changed skips no-op repaints, and animateCounter keeps the
        // first paint still.
        if (changed && this.animateCounter) {
            TextView textView5 = this.counter;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("counter");
                textView5 = null;
            }
            textView5.setAlpha(0.25f);
            TextView textView6 = this.counter;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("counter");
                textView6 = null;
            }
            textView6.setScaleX(0.92f);
            TextView textView7 = this.counter;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("counter");
                textView7 = null;
            }
            textView7.setScaleY(0.92f);
            TextView textView8 = this.counter;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("counter");
                textView8 = null;
            }
            ViewPropertyAnimator animate = textView8.animate();
            ViewPropertyAnimator scaleX = animate.alpha(1.0f).scaleX(1.0f);
            ViewPropertyAnimator duration = scaleX.scaleY(1.0f).setDuration(190L);
            duration.start();
        }
        TextView textView9 = this.subLine;
        if (textView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("subLine");
            textView9 = null;
        }
        // Below the target, or with a non-positive target, it shows just the target; otherwise it
        // shows whole cycles done, e.g. count 70 with target 33 gives 70 / 33 = 2. The target <= 0
        // check also keeps the division from dividing by zero.
        textView9.setText((count < target || target <= 0) ? "الهدف " + Arabic.INSTANCE.num(target) : ("خلصت " + ((Object) Arabic.INSTANCE.num(count / target)) + " دورة من ") + ((Object) Arabic.INSTANCE.num(target)));
        TasbihRingView tasbihRingView = this.ring;
        if (tasbihRingView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ring");
            tasbihRingView = null;
        }
        // Passes the same animate flag as the counter, so the ring animates only after the first
        // tap.
        tasbihRingView.setProgress(count, target, dhikr.getText(), this.animateCounter);
        LinearLayout linearLayout = this.targetRow;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("targetRow");
            linearLayout = null;
        }
        // The pills are rebuilt on every paint; without clearing the row first, each repaint would
        // add three more pills.
        linearLayout.removeAllViews();
        // Offers fixed choices of 33, 100 and 1000; picking one stores it as "target_<key>" for
        // the dhikr shown at the time of this paint, then repaints.
        for (final Number number : CollectionsKt.listOf(new Integer[]{33, 100, 1000})) {
            int t = number.intValue();
            TextView pill = new TextView(this);
            pill.setText(Arabic.INSTANCE.num(t));
            pill.setTextSize(14.0f);
            pill.setPadding(dp(16), dp(8), dp(16), dp(8));
            pill.setClickable(true);
            pill.setFocusable(true);
            pill.setOnClickListener(view -> {
                Intrinsics.checkNotNullParameter(TasbihActivity.this, "this$0");
                Intrinsics.checkNotNullParameter(dhikr, "$dhikr");
                SharedPreferences sharedPreferences2 = TasbihActivity.this.prefs;
                if (sharedPreferences2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences2 = null;
                }
                sharedPreferences2.edit().putInt("target_" + dhikr.getKey(), t).apply();
                TasbihActivity.this.paint();
            });
            // A pill is highlighted only when the effective target equals its value, so a stored
            // target outside these three choices leaves none highlighted.
            boolean isSel = t == target;
            pill.setTextColor(Themes.INSTANCE.color(this, isSel ? R.attr.cAccent : R.attr.cDim));
            pill.setBackgroundResource(isSel ? R.drawable.card_selected : R.drawable.pill_outline);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.setMarginEnd(dp(8));
            LinearLayout linearLayout2 = this.targetRow;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetRow");
                linearLayout2 = null;
            }
            linearLayout2.addView(pill, layoutParams);
        }
        String hadithText = this.hadith.get(dhikr.getKey());
        if (hadithText == null) {
            hadithText = "";
        }
        TextView textView10 = this.hadithBody;
        if (textView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hadithBody");
            textView10 = null;
        }
        textView10.setText(hadithText);
        TextView textView11 = this.hadithBody;
        if (textView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hadithBody");
            textView11 = null;
        }
        // GONE (8) removes the card body from layout when the dhikr has no hadith text, instead of
        // leaving empty padding; otherwise it is VISIBLE (0).
        textView11.setVisibility(StringsKt.isBlank(hadithText) ? 8 : 0);
    }

    /**
     * Builds a centred, card-styled button whose click simply invokes the given callback;
     * ResetAction and MinusAction supply those callbacks.
     */
    private TextView ghostButton(String label, final Function0<Unit> action) {
        Intrinsics.checkNotNullParameter(action, "action");
        TextView v = new TextView(this);
        v.setText(label);
        v.setTextSize(16.0f);
        v.setGravity(17);
        v.setTextColor(Themes.INSTANCE.color(this, R.attr.cInk));
        v.setBackgroundResource(R.drawable.card_bg);
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(x -> action.invoke());
        return v;
    }

    /**
     * Creates every view in code and stores the ones paint updates in fields. Chips are created
     * after setContentView, but they live inside chipsRow, which is already in the tree, so they
     * still appear.
     */
    private void buildUi() {
        Themes themes = Themes.INSTANCE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        // Layout direction 1 is RTL, so horizontal rows start from the right for the Arabic text.
        root.setLayoutDirection(1);
        root.setBackgroundColor(themes.color(this, R.attr.cBg));
        root.setPadding(dp(14), dp(20), dp(14), dp(20));
        TextView back = new TextView(this);
        back.setText("‹ رجوع");
        back.setTextSize(15.0f);
        back.setTextColor(themes.color(this, R.attr.cInk));
        back.setPadding(dp(6), dp(6), dp(6), dp(14));
        back.setClickable(true);
        back.setOnClickListener(x -> {
            Intrinsics.checkNotNullParameter(TasbihActivity.this, "this$0");
            TasbihActivity.this.finish();
        });
        root.addView(back);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(0);
        header.setGravity(16);
        TextView dot = new TextView(this);
        dot.setText("●");
        dot.setTextSize(11.0f);
        dot.setTextColor(themes.color(this, R.attr.cAccent));
        dot.setPadding(0, 0, dp(8), 0);
        header.addView(dot);
        TextView title = new TextView(this);
        title.setText("عدّاد التسبيح");
        title.setTextSize(16.0f);
        title.setTextColor(themes.color(this, R.attr.cInk));
        header.addView(title);
        card.addView(header);
        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(1);
        chips.setPadding(0, dp(14), 0, 0);
        this.chipsRow = chips;
        card.addView(chips);
        TextView textView = new TextView(this);
        textView.setTextSize(64.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setGravity(17);
        textView.setTextColor(themes.color(this, R.attr.cAccent));
        textView.setPadding(0, dp(18), 0, 0);
        this.counter = textView;
        card.addView(textView);
        TextView textView2 = new TextView(this);
        textView2.setTextSize(13.0f);
        textView2.setGravity(17);
        textView2.setTextColor(themes.color(this, R.attr.cDim));
        textView2.setPadding(0, dp(4), 0, 0);
        this.subLine = textView2;
        card.addView(textView2);
        final TasbihRingView ringView = new TasbihRingView(this);
        ringView.setId(R.id.tasbih_circle);
        ringView.setClickable(true);
        ringView.setFocusable(true);
        ringView.setOnClickListener(x -> {
            Intrinsics.checkNotNullParameter(TasbihActivity.this, "this$0");
            TasbihActivity.this.tap();
        });
        this.circle = ringView;
        this.ring = ringView;
        // The ring is square and capped, e.g. a 1080 px wide screen at density 3 gives min(712,
        // 750) = 712 px.
        int circleSize = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.66f), dp(250));
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(circleSize, circleSize);
        circleParams.gravity = 1;
        circleParams.topMargin = dp(18);
        View view = this.circle;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("circle");
            view = null;
        }
        card.addView(view, circleParams);
        LinearLayout targets = new LinearLayout(this);
        targets.setOrientation(0);
        targets.setGravity(17);
        targets.setPadding(0, dp(18), 0, 0);
        this.targetRow = targets;
        card.addView(targets);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        row.setPadding(0, dp(16), 0, 0);
        // Both buttons use width 0 with weight 1, so they split the row evenly whatever their
        // label lengths.
        row.addView(ghostButton("تصفير", new ResetAction()), new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        TextView minusButton = ghostButton("−١", new MinusAction());
        LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(0, dp(48), 1.0f);
        minusParams.setMarginStart(dp(10));
        row.addView(minusButton, minusParams);
        card.addView(row);
        TextView hint = new TextView(this);
        hint.setText("العدد محفوظ على موبايلك، ويفضل زي ما هو لو قفلت التطبيق ورجعت.");
        hint.setTextSize(11.0f);
        hint.setTextColor(themes.color(this, R.attr.cDim));
        hint.setPadding(0, dp(12), 0, 0);
        card.addView(hint);
        LinearLayout hadithCard = new LinearLayout(this);
        hadithCard.setOrientation(1);
        hadithCard.setBackgroundResource(R.drawable.card_bg);
        hadithCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        TextView hTitle = new TextView(this);
        hTitle.setText("من هدي النبي صلى الله عليه وسلم");
        hTitle.setTextSize(15.0f);
        hTitle.setTextColor(themes.color(this, R.attr.cInk));
        hadithCard.addView(hTitle);
        TextView hBody = new TextView(this);
        hBody.setTextSize(14.0f);
        hBody.setLineSpacing(dp(9), 1.0f);
        hBody.setTextColor(themes.color(this, R.attr.cInk));
        hBody.setPadding(0, dp(10), 0, 0);
        this.hadithBody = hBody;
        hadithCard.addView(hBody);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        content.addView(card);
        LinearLayout.LayoutParams hadithParams = new LinearLayout.LayoutParams(-1, -2);
        hadithParams.topMargin = dp(14);
        content.addView(hadithCard, hadithParams);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 makes the ScrollView take all space left under the back link, so
        // the content scrolls instead of being cut off.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(root);
        // Dhikr chips are laid out three per row.
        ArrayList<LinearLayout> rows = new ArrayList<>();
        // Ceiling division: with five dhikrs, (5 + 3 - 1) / 3 = 2 rows, the second holding two
        // chips.
        int rowsNeeded = ((this.dhikrs.size() + 3) - 1) / 3;
        for (int i = 0; i < rowsNeeded; i++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(0);
            rowLayout.setGravity(17);
            LinearLayout linearLayout = this.chipsRow;
            if (linearLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("chipsRow");
                linearLayout = null;
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) {
                rowParams.topMargin = dp(8);
            }
            linearLayout.addView(rowLayout, rowParams);
            rows.add(rowLayout);
        }
        int i2 = 0;
        for (Object obj : this.dhikrs) {
            int idx = i2 + 1;
            if (i2 < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            final Dhikr dhikr = (Dhikr) obj;
            TextView chip = new TextView(this);
            chip.setTextSize(12.5f);
            chip.setGravity(17);
            chip.setMaxLines(2);
            chip.setPadding(dp(6), dp(9), dp(6), dp(9));
            chip.setClickable(true);
            chip.setFocusable(true);
            final int position = i2;
            chip.setOnClickListener(x -> {
                Intrinsics.checkNotNullParameter(TasbihActivity.this, "this$0");
                TasbihActivity.this.select(position);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            chipParams.setMarginStart(dp(4));
            chipParams.setMarginEnd(dp(4));
            // Chip i goes to row i / 3, e.g. index 4 lands in row 1. Each chip has weight 1, so
            // chips in a two-chip row come out wider than those in a full row.
            rows.get(i2 / 3).addView(chip, chipParams);
            this.chipViews.add(chip);
            i2 = idx;
        }
    }

    /**
     * Setup order matters: theme first so colours resolve, prefs before any preference read,
     * hadith before the first paint, and buildUi before select because paint needs the views.
     */
    @Override
    public void onCreate(Bundle bundle) {
        BufferedReader reader;
        super.onCreate(bundle);
        // Runs before any view is created, because buildUi resolves colours through Themes from
        // theme attributes.
        Themes.INSTANCE.apply(this);
        SharedPreferences sharedPreferences2 = getSharedPreferences("tasbih", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(\"ta…h\", Context.MODE_PRIVATE)");
        this.prefs = sharedPreferences2;
        if (sharedPreferences2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            sharedPreferences2 = null;
        }
        // Reads the stored selection passed through RangesKt.coerceIn with the bounds 0 and the last list
        // index; it is saved again when select(current) runs at the end of onCreate.
        this.current = RangesKt.coerceIn(sharedPreferences2.getInt("current", 0), 0, this.dhikrs.size() - 1);
        // Hadith texts per dhikr key are optional; a missing or broken asset leaves them empty.
        try {
            InputStream stream = getAssets().open("tasbih_hadith.json");
            Intrinsics.checkNotNullExpressionValue(stream, "assets.open(\"tasbih_hadith.json\")");
            InputStreamReader streamReader = new InputStreamReader(stream, Charsets.UTF_8);
            if ((Object) streamReader instanceof BufferedReader) {
                reader = (BufferedReader) (Object) streamReader;
            } else {
                reader = new BufferedReader(streamReader, 8192);
            }
            String readText;
            try {
                readText = TextStreamsKt.readText(reader);
            } catch (Throwable th) {
                CloseableKt.closeFinally(reader, th);
                throw th;
            }
            CloseableKt.closeFinally(reader, null);
            // A parse error throws into the catch below before the loop, leaving the hadith map
            // empty.
            JSONObject obj = new JSONObject(readText);
            for (Dhikr dhikr : this.dhikrs) {
                HashMap<String, String> hashMap = this.hadith;
                String key = dhikr.getKey();
                Text text = Text.INSTANCE;
                // A key missing from the JSON yields an empty string, which paint treats the same
                // as no hadith and hides the body.
                String optString = obj.optString(dhikr.getKey(), "");
                Intrinsics.checkNotNullExpressionValue(optString, "obj.optString(d.key, \"\")");
                hashMap.put(key, text.clean(optString));
            }
        } catch (Exception ignored) {
        }
        // Views are built only after the hadith map is filled, so the first paint can already show
        // the text.
        buildUi();
        // Does the first paint and writes "current" back to preferences.
        select(this.current);
    }

    /**
     * Callback for the reset button: invoke runs reset() and returns the Unit.INSTANCE value that the
     * Function0 interface asks for.
     */
    private final class ResetAction extends Lambda<Unit> implements Function0<Unit> {
        public ResetAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            TasbihActivity.this.reset();
        }
    }

    /**
     * Callback for the minus button, built like ResetAction but calling minus(), so each press
     * lowers the selected dhikr's count by one and repaints.
     */
    private final class MinusAction extends Lambda<Unit> implements Function0<Unit> {
        public MinusAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            TasbihActivity.this.minus();
        }
    }
}
