/*
 * Builds a screen that lists each reciter offering ayah-by-ayah audio, shows how many ayahs and
 * bytes of that reciter are stored, and offers buttons to download everything, download or delete
 * a single surah, or clear the reciter. onCreate loads per-surah ayah counts and lays out a fixed
 * header, then build fills a scrolling container with one card per reciter. Each card adds a
 * refresh callback to refreshers. Download progress arrives from a ReciterDownloads listener,
 * registered in onResume and removed in onPause, and from the single-surah background thread; both
 * post to the main-thread handler, which runs every callback. build discards and recreates all
 * cards and callbacks, so it is called again after deletions to update the stored-size summary.
 */
package com.ralvovia.video;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/** شاشة تنزيل التلاوة على الموبايل — لكل قارئ متاح بوضع (الآية بالآية):
 * زر تنزيل كل الآيات (يكمّل من حيث وقف) + إيقاف + مسح، وشريط تقدم، ومساحة محفوظة فعلياً. */
public final class DownloadsActivity extends Activity {

    private Reciters reciters;
    /**
     * Holds ayah counts per surah, where index i is surah number i+1; it is passed whole to
     * ReciterDownloads.start and fed to ArraysKt.sum for the full-reciter figures.
     */
    int[] counts;
    private LinearLayout container;
    private TextView summary;
    /**
     * Bound to the main looper so that callbacks raised on worker threads can touch views safely.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one callback per visible card; build empties it before recreating the cards, so
     * callbacks for removed cards are not kept.
     */
    final ArrayList<Function0<Unit>> refreshers = new ArrayList<>();
    private Function0<Unit> listener;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Themes.INSTANCE.apply(this);
        reciters = new Reciters(getAssets());
        // A surah that CollectionsKt.getOrNull does not yield for index i is stored with a count of 0 instead of
        // failing.
        counts = new int[114];
        for (int i = 0; i < 114; i++) {
            List<QuranData.Surah> ss = new QuranData(getAssets()).getSurahs();
            QuranData.Surah s = CollectionsKt.getOrNull(ss, i);
            counts[i] = s != null ? s.getAyahCount() : 0;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Themes.INSTANCE.color(this, R.attr.cBg));
        root.setPadding(dp(14), dp(20), dp(14), dp(14));

        TextView back = new TextView(this);
        back.setText("‹ رجوع");
        back.setTextSize(15f);
        back.setTextColor(Themes.INSTANCE.color(this, R.attr.cInk));
        back.setPadding(dp(6), dp(6), dp(6), dp(10));
        back.setClickable(true);
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView title = new TextView(this);
        title.setText("تنزيل التلاوة");
        title.setTextSize(22f);
        title.setTextColor(Themes.INSTANCE.color(this, R.attr.cInk));
        title.setPadding(dp(4), 0, dp(4), dp(4));
        root.addView(title);

        TextView note = new TextView(this);
        note.setTextSize(12f);
        note.setTextColor(Themes.INSTANCE.color(this, R.attr.cDim));
        note.setPadding(dp(4), 0, dp(4), dp(10));
        summary = note;
        root.addView(note);

        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(container);
        // Full width and height 0 with weight 1 let the list take all vertical space
        // left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        build();
    }

    private void build() {
        container.removeAllViews();
        refreshers.clear();
        ArrayList<Reciters.Reciter> ayah = new ArrayList<>();
        // Only reciters that report ayah-by-ayah audio get a card and count toward the summary.
        for (Reciters.Reciter r : reciters.getList()) if (r.getAyahByAyah()) ayah.add(r);
        for (Reciters.Reciter r : ayah) container.addView(row(r));
        long total = 0;
        // The stored total is summed only here, so actions that delete files call build again for
        // the summary to change.
        for (Reciters.Reciter r : ayah) total += ReciterDownloads.INSTANCE.bytesOnDisk(this, r);
        summary.setText("المحفوظ على الموبايل: " + megabytes(total) + " · "
                + Arabic.INSTANCE.num(ayah.size()) + " قارئ متاح للتنزيل");
    }

    /**
     * Truncates toward zero; at density 2.0, dp(14) gives 28 pixels and at 1.5 it gives 21.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /** يقرّي الحجم إلى رقم لطيف ("٣٨٠ ميجا") */
    String megabytes(long bytes) {
        // Divides by 1,048,576 and rounds to a whole number; Locale.US keeps ASCII digits, e.g.
        // 398,458,880 bytes gives "380 ميجا".
        return String.format(Locale.US, "%.0f", bytes / (1024.0 * 1024.0)) + " ميجا";
    }

    private void pickSurah(Reciters.Reciter r) {
        final List<QuranData.Surah> surahs = new QuranData(getAssets()).getSurahs();
        final String[] items = new String[surahs.size()];
        for (int i = 0; i < surahs.size(); i++) {
            QuranData.Surah s = surahs.get(i);
            items[i] = Arabic.INSTANCE.num(s.getNumber()) + ". " + s.getName() + "  (" + Arabic.INSTANCE.num(s.getAyahCount()) + " آية)";
        }
        new AlertDialog.Builder(this).setTitle("سورة من " + r.getName())
                .setItems(items, (d, i) -> {
                    QuranData.Surah sel = surahs.get(i);
                    final AyahCache cache = new AyahCache(this);
                    // Counts ayahs 1 through the surah's count that the cache already reports as
                    // ready for this reciter's folder.
                    int have = 0;
                    for (int a = 1; a <= sel.getAyahCount(); a++)
                        if (cache.isReady(r.getFolder(), sel.getNumber(), a)) have++;
                    // Estimates 90 KiB per ayah, e.g. 286 ayahs give 26,357,760 bytes, shown as
                    // "25 ميجا".
                    long bytes = (long) sel.getAyahCount() * 90 * 1024;
                    new AlertDialog.Builder(this).setTitle(sel.getName())
                            .setMessage("هينزل " + Arabic.INSTANCE.num(sel.getAyahCount()) + " آية، حوالي " + megabytes(bytes)
                                    + ".\nالمحفوظ منه دلوقتي: " + Arabic.INSTANCE.num(have) + " آية.")
                            .setPositiveButton("نزّل", (dd, w) -> {
                                // ensure runs on a new thread, off the main thread; each progress
                                // step and the final completion post a pass over refreshers to the
                                // handler, because views may only be changed on the main thread.
                                new Thread(() -> {
                                    cache.ensure(r.getFolder(), sel.getNumber(), 1, sel.getAyahCount(),
                                            (a, t) -> {
                                                handler.post(() -> { for (Function0<Unit> fn : refreshers) fn.invoke(); });
                                                return Unit.INSTANCE;
                                            });
                                    handler.post(() -> { for (Function0<Unit> fn : refreshers) fn.invoke(); });
                                }).start();
                            })
                            .setNeutralButton("امسح السورة", (dd, w) -> {
                                // Deletes each ayah file of the surah and ignores whether delete
                                // succeeded; the refresh and build that follow then show the new
                                // counts and total.
                                for (int a = 1; a <= sel.getAyahCount(); a++)
                                    cache.fileFor(r.getFolder(), sel.getNumber(), a).delete();
                                for (Function0<Unit> fn : refreshers) fn.invoke();
                                build();
                            })
                            .setNegativeButton("إلغاء", null).show();
                }).show();
    }

    private View row(final Reciters.Reciter r) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView name = new TextView(this);
        name.setText(r.getName());
        name.setTextSize(16f);
        name.setTextColor(Themes.INSTANCE.color(this, R.attr.cInk));
        card.addView(name);

        TextView en = new TextView(this);
        en.setText(r.getEnglish());
        en.setTextSize(11f);
        en.setTextColor(Themes.INSTANCE.color(this, R.attr.cDim));
        card.addView(en);

        final TextView info = new TextView(this);
        info.setTextSize(12f);
        info.setTextColor(Themes.INSTANCE.color(this, R.attr.cDim));
        info.setPadding(0, dp(6), 0, 0);
        card.addView(info);

        // Horizontal bar on a 0–100 scale, hidden until a full-reciter download is running.
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(10));
        lp.topMargin = dp(8);
        card.addView(bar, lp);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(8), 0, 0);

        final TextView dl = new TextView(this);
        dl.setText("نزّل القارئ");
        dl.setTextSize(13f); dl.setGravity(Gravity.CENTER);
        dl.setTextColor(Themes.INSTANCE.color(this, R.attr.cAccent));
        dl.setBackgroundResource(R.drawable.pill_outline);
        dl.setPadding(dp(12), dp(8), dp(12), dp(8));
        dl.setClickable(true);

        final TextView clear = new TextView(this);
        clear.setText("مسح"); clear.setTextSize(13f); clear.setGravity(Gravity.CENTER);
        clear.setTextColor(Themes.INSTANCE.color(this, R.attr.cDim));
        clear.setPadding(dp(14), dp(8), dp(14), dp(8)); clear.setClickable(true);

        // سورة واحدة بس بدل قارئ كامل دفعة واحدة
        final TextView oneSurah = new TextView(this);
        oneSurah.setText("سورة واحدة");
        oneSurah.setTextSize(13f); oneSurah.setGravity(Gravity.CENTER);
        oneSurah.setTextColor(Themes.INSTANCE.color(this, R.attr.cAccent));
        oneSurah.setPadding(dp(14), dp(8), dp(14), dp(8));
        oneSurah.setClickable(true);
        actions.addView(dl);
        // The start margins space the buttons in right-to-left order.
        LinearLayout.LayoutParams osp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); osp.setMarginStart(dp(6));
        actions.addView(oneSurah, osp);
        oneSurah.setOnClickListener(vv -> pickSurah(r));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); cp.setMarginStart(dp(8));
        actions.addView(clear, cp);
        card.addView(actions);

        // Reads the reciter's download state, stored ayah count and bytes, and updates the info
        // line, progress bar and download button; the figure after the slash is derived from
        // counts by ArraysKt.sum.
        final Function0<Unit> refresh = () -> {
            ReciterDownloads.State st = ReciterDownloads.INSTANCE.state(r.getKey());
            int have = ReciterDownloads.INSTANCE.ayahCount(DownloadsActivity.this, r);
            long bytes = ReciterDownloads.INSTANCE.bytesOnDisk(DownloadsActivity.this, r);
            info.setText(Arabic.INSTANCE.num(have) + " / " + Arabic.INSTANCE.num(ArraysKt.sum(counts))
                    + " آية · " + megabytes(bytes));
            if (st.getRunning()) {
                bar.setVisibility(View.VISIBLE);
                // A total of 0 shows 0% and avoids dividing by zero; otherwise integer math
                // applies, e.g. have 3118 of total 6236 gives 50.
                int pct = st.getTotal() > 0 ? (have * 100 / st.getTotal()) : 0;
                bar.setProgress(pct);
                dl.setText("بيحمّل…");
                dl.setAlpha(0.6f);
            } else {
                bar.setVisibility(View.GONE);
                // The button reads complete once the stored count reaches the figure derived from
                // counts; otherwise it invites a download again.
                dl.setText(have >= ArraysKt.sum(counts) ? "متكامل ✓" : "نزّل القارئ");
                dl.setAlpha(1f);
            }
            return Unit.INSTANCE;
        };
        refreshers.add(refresh);
        // Runs once right away so the card shows current figures before any progress event
        // arrives.
        refresh.invoke();

        dl.setOnClickListener(v -> {
            ReciterDownloads dm = ReciterDownloads.INSTANCE;
            // The same button works as a stop control while a download for this reciter is
            // running.
            if (dm.state(r.getKey()).getRunning()) {
                dm.stop(r.getKey()); refresh.invoke(); return;
            }
            // Uses the same 90 KiB-per-ayah estimate as the single-surah dialog, applied to the
            // whole reciter.
            long need = (long) ArraysKt.sum(counts) * 90 * 1024;
            new AlertDialog.Builder(this).setTitle(r.getName())
                    .setMessage("هينزل كل آيات القارئ ده على الموبايل، حوالي " + megabytes(need)
                            + ". التنزيل بيكمّل من حيث وقف، وتقدر تمسحه في أي وقت.")
                    .setPositiveButton("نزّل", (d, w) -> { ReciterDownloads.INSTANCE.start(this, r, counts); refresh.invoke(); })
                    .setNegativeButton("إلغاء", null).show();
        });
        clear.setOnClickListener(v -> {
            // Stops any running download for this reciter before its files are cleared, then
            // refreshes the card and rebuilds the list so the summary total drops.
            ReciterDownloads.INSTANCE.stop(r.getKey());
            ReciterDownloads.INSTANCE.clear(DownloadsActivity.this, r);
            refresh.invoke();
            build();
        });

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.bottomMargin = dp(10);
        card.setLayoutParams(clp);
        return card;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh listener is created on each resume and removed in onPause, so no events reach
        // the screen while it is paused; posting through the handler keeps view updates on the
        // main thread whichever thread calls it.
        listener = () -> {
            handler.post(() -> { for (Function0<Unit> fn : refreshers) fn.invoke(); });
            return Unit.INSTANCE;
        };
        ReciterDownloads.INSTANCE.addListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ReciterDownloads.INSTANCE.removeListener(listener);
    }
}
