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

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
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
        return this.prefs.getInt("count_" + key, 0);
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
                return this.prefs.getInt("target_" + key, base);
            }
        }
    }

    /**
     * apply() writes asynchronously, but SharedPreferences serves the new value from memory at
     * once, so the countOf in the paint that follows already sees it.
     */
    private void saveCount(String key, int value) {
        this.prefs.edit().putInt("count_" + key, RangesKt.coerceAtLeast(value, 0)).apply();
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
            Toast.makeText(this, "تمت " + Arabic.INSTANCE.num(target) + " ✓", Toast.LENGTH_SHORT).show();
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
        Toast.makeText(this, "اتصفّر", Toast.LENGTH_SHORT).show();
        paint();
    }

    /**
     * Persists the index so the same dhikr is selected when the screen is opened again, then
     * repaints. There is no bounds check here; callers pass chip positions or the restored current
     * value.
     */
    private void select(int i) {
        this.current = i;
        this.prefs.edit().putInt("current", i).apply();
        paint();
    }

    /**
     * Gives a 12 ms haptic tick per tap. Any exception is swallowed, so a failed vibration never
     * stops the tap from being saved and painted.
     */
    private void buzz() {
        try {
            Object service = getSystemService(Context.VIBRATOR_SERVICE);
            Vibrator vibrator = service instanceof Vibrator ? (Vibrator) service : null;
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(12L, VibrationEffect.DEFAULT_AMPLITUDE));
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
        int size = this.chipViews.size();
        // Every chip is refreshed, not just the selected one, so each label shows its own dhikr's
        // stored count and only the selected chip gets the accent colour and card background.
        for (int i = 0; i < size; i++) {
            TextView chip = this.chipViews.get(i);
            Dhikr chipDhikr = this.dhikrs.get(i);
            boolean selected = i == this.current;
            chip.setText(chipDhikr.getLabel() + "  " + Arabic.INSTANCE.num(countOf(chipDhikr.getKey())));
            chip.setTextColor(Themes.INSTANCE.color(this, selected ? R.attr.cAccent : R.attr.cDim));
            chip.setAlpha(selected ? 1.0f : 0.85f);
            chip.setBackgroundResource(selected ? R.drawable.card_selected : R.drawable.pill_outline);
        }
        // Compares the text already shown with the new formatted count, so the pop animation runs
        // only when the number really changes, e.g. not when a chip is re-tapped or a target pill
        // is pressed.
        boolean changed = !Intrinsics.areEqual(this.counter.getText().toString(), Arabic.INSTANCE.num(count));
        this.counter.setText(Arabic.INSTANCE.num(count));
        this.counter.setTextSize(64.0f);
        // Both conditions are needed: changed skips no-op repaints, and animateCounter keeps the
        // first paint still.
        if (changed && this.animateCounter) {
            this.counter.setAlpha(0.25f);
            this.counter.setScaleX(0.92f);
            this.counter.setScaleY(0.92f);
            this.counter.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(190L).start();
        }
        // Below the target, or with a non-positive target, it shows just the target; otherwise it
        // shows whole cycles done, e.g. count 70 with target 33 gives 70 / 33 = 2. The target <= 0
        // check also keeps the division from dividing by zero.
        this.subLine.setText((count < target || target <= 0) ? "الهدف " + Arabic.INSTANCE.num(target) : "خلصت " + Arabic.INSTANCE.num(count / target) + " دورة من " + Arabic.INSTANCE.num(target));
        // Passes the same animate flag as the counter, so the ring animates only after the first
        // tap.
        this.ring.setProgress(count, target, dhikr.getText(), this.animateCounter);
        // The pills are rebuilt on every paint; without clearing the row first, each repaint would
        // add three more pills.
        this.targetRow.removeAllViews();
        // Offers fixed choices of 33, 100 and 1000; picking one stores it as "target_<key>" for
        // the dhikr shown at the time of this paint, then repaints.
        for (final int t : new int[]{33, 100, 1000}) {
            TextView pill = new TextView(this);
            pill.setText(Arabic.INSTANCE.num(t));
            pill.setTextSize(14.0f);
            pill.setPadding(dp(16), dp(8), dp(16), dp(8));
            pill.setClickable(true);
            pill.setFocusable(true);
            pill.setOnClickListener(view -> {
                TasbihActivity.this.prefs.edit().putInt("target_" + dhikr.getKey(), t).apply();
                TasbihActivity.this.paint();
            });
            // A pill is highlighted only when the effective target equals its value, so a stored
            // target outside these three choices leaves none highlighted.
            boolean isSel = t == target;
            pill.setTextColor(Themes.INSTANCE.color(this, isSel ? R.attr.cAccent : R.attr.cDim));
            pill.setBackgroundResource(isSel ? R.drawable.card_selected : R.drawable.pill_outline);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            layoutParams.setMarginEnd(dp(8));
            this.targetRow.addView(pill, layoutParams);
        }
        String hadithText = this.hadith.get(dhikr.getKey());
        if (hadithText == null) {
            hadithText = "";
        }
        this.hadithBody.setText(hadithText);
        // GONE removes the card body from layout when the dhikr has no hadith text, instead of
        // leaving empty padding; otherwise it is VISIBLE.
        this.hadithBody.setVisibility(StringsKt.isBlank(hadithText) ? View.GONE : View.VISIBLE);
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
        v.setGravity(Gravity.CENTER);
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
        root.setOrientation(LinearLayout.VERTICAL);
        // Right to left, so horizontal rows start from the right for the Arabic text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(themes.color(this, R.attr.cBg));
        root.setPadding(dp(14), dp(20), dp(14), dp(20));
        TextView back = new TextView(this);
        back.setText("‹ رجوع");
        back.setTextSize(15.0f);
        back.setTextColor(themes.color(this, R.attr.cInk));
        back.setPadding(dp(6), dp(6), dp(6), dp(14));
        back.setClickable(true);
        back.setOnClickListener(x -> {
            TasbihActivity.this.finish();
        });
        root.addView(back);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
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
        chips.setOrientation(LinearLayout.VERTICAL);
        chips.setPadding(0, dp(14), 0, 0);
        this.chipsRow = chips;
        card.addView(chips);
        TextView counterView = new TextView(this);
        counterView.setTextSize(64.0f);
        counterView.setTypeface(counterView.getTypeface(), Typeface.BOLD);
        counterView.setGravity(Gravity.CENTER);
        counterView.setTextColor(themes.color(this, R.attr.cAccent));
        counterView.setPadding(0, dp(18), 0, 0);
        this.counter = counterView;
        card.addView(counterView);
        TextView subLineView = new TextView(this);
        subLineView.setTextSize(13.0f);
        subLineView.setGravity(Gravity.CENTER);
        subLineView.setTextColor(themes.color(this, R.attr.cDim));
        subLineView.setPadding(0, dp(4), 0, 0);
        this.subLine = subLineView;
        card.addView(subLineView);
        final TasbihRingView ringView = new TasbihRingView(this);
        ringView.setId(R.id.tasbih_circle);
        ringView.setClickable(true);
        ringView.setFocusable(true);
        ringView.setOnClickListener(x -> {
            TasbihActivity.this.tap();
        });
        this.circle = ringView;
        this.ring = ringView;
        // The ring is square and capped, e.g. a 1080 px wide screen at density 3 gives min(712,
        // 750) = 712 px.
        int circleSize = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.66f), dp(250));
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(circleSize, circleSize);
        circleParams.gravity = Gravity.CENTER_HORIZONTAL;
        circleParams.topMargin = dp(18);
        card.addView(this.circle, circleParams);
        LinearLayout targets = new LinearLayout(this);
        targets.setOrientation(LinearLayout.HORIZONTAL);
        targets.setGravity(Gravity.CENTER);
        targets.setPadding(0, dp(18), 0, 0);
        this.targetRow = targets;
        card.addView(targets);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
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
        hadithCard.setOrientation(LinearLayout.VERTICAL);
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
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(card);
        LinearLayout.LayoutParams hadithParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hadithParams.topMargin = dp(14);
        content.addView(hadithCard, hadithParams);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 makes the ScrollView take all space left under the back link, so
        // the content scrolls instead of being cut off.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        // Dhikr chips are laid out three per row.
        ArrayList<LinearLayout> rows = new ArrayList<>();
        // Ceiling division: with five dhikrs, (5 + 3 - 1) / 3 = 2 rows, the second holding two
        // chips.
        int rowsNeeded = ((this.dhikrs.size() + 3) - 1) / 3;
        for (int i = 0; i < rowsNeeded; i++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (i > 0) {
                rowParams.topMargin = dp(8);
            }
            this.chipsRow.addView(rowLayout, rowParams);
            rows.add(rowLayout);
        }
        for (int i = 0; i < this.dhikrs.size(); i++) {
            TextView chip = new TextView(this);
            chip.setTextSize(12.5f);
            chip.setGravity(Gravity.CENTER);
            chip.setMaxLines(2);
            chip.setPadding(dp(6), dp(9), dp(6), dp(9));
            chip.setClickable(true);
            chip.setFocusable(true);
            final int position = i;
            chip.setOnClickListener(x -> {
                TasbihActivity.this.select(position);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
            chipParams.setMarginStart(dp(4));
            chipParams.setMarginEnd(dp(4));
            // Chip i goes to row i / 3, e.g. index 4 lands in row 1. Each chip has weight 1, so
            // chips in a two-chip row come out wider than those in a full row.
            rows.get(i / 3).addView(chip, chipParams);
            this.chipViews.add(chip);
        }
    }

    /**
     * Setup order matters: theme first so colours resolve, prefs before any preference read,
     * hadith before the first paint, and buildUi before select because paint needs the views.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before any view is created, because buildUi resolves colours through Themes from
        // theme attributes.
        Themes.INSTANCE.apply(this);
        this.prefs = getSharedPreferences("tasbih", MODE_PRIVATE);
        // Reads the stored selection passed through RangesKt.coerceIn with the bounds 0 and the last list
        // index; it is saved again when select(current) runs at the end of onCreate.
        this.current = RangesKt.coerceIn(this.prefs.getInt("current", 0), 0, this.dhikrs.size() - 1);
        // Hadith texts per dhikr key are optional; a missing or broken asset leaves them empty.
        try {
            InputStream stream = getAssets().open("tasbih_hadith.json");
            Intrinsics.checkNotNullExpressionValue(stream, "assets.open(\"tasbih_hadith.json\")");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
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
                // A key missing from the JSON yields an empty string, which paint treats the same
                // as no hadith and hides the body.
                this.hadith.put(dhikr.getKey(), Text.INSTANCE.clean(obj.optString(dhikr.getKey(), "")));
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
