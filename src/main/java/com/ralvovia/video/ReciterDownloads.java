/*
 * Tracks and drives per-reciter downloads of ayah audio into filesDir/ayah/<folder>. Each reciter
 * key maps to one shared State whose volatile fields are written by a background thread and read
 * by callers. Every change is announced to the registered listeners, which take no arguments and
 * must read the State themselves. start launches a worker thread that goes surah by surah through
 * AyahCache.ensure. stop sets a flag the worker checks after each ayah, and clear deletes the
 * folder and resets progress. Progress is measured by counting .mp3 files on disk.
 */
package com.ralvovia.video;


import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

public final class ReciterDownloads {
    public static final ReciterDownloads INSTANCE = new ReciterDownloads();

    private ReciterDownloads() {}

    public static final class State {
        private volatile boolean running;
        private volatile boolean stopped;
        private volatile int total;
        private volatile int done;

        public boolean getRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean getStopped() {
            return stopped;
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getDone() {
            return done;
        }

        public void setDone(int done) {
            this.done = done;
        }
    }

    private static final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);

    /**
     * Get-or-create. With putIfAbsent, two callers racing on the same key both end up holding the
     * same State.
     */
    public final State state(String key) {
        State s = states.get(key);
        if (s == null) {
            s = new State();
            State prev = states.putIfAbsent(key, s);
            if (prev != null) s = prev;
        }
        return s;
    }

    /**
     * A concurrent set, so listeners can be added or removed while a notification is iterating.
     * Adding the same listener twice keeps one copy.
     */
    private static final ConcurrentHashMap.KeySetView<Function0<Unit>, Boolean> listeners = ConcurrentHashMap.newKeySet();
    public final void addListener(Function0<Unit> l) { listeners.add(l); }
    public final void removeListener(Function0<Unit> l) { listeners.remove(l); }
    /**
     * An exception from one listener is swallowed so the remaining listeners still run.
     */
    final void notifyAllListeners(){ for (Function0<Unit> l : listeners) try{ l.invoke(); }catch(Exception ignored){} }

    public final int ayahCount(Context ctx, Reciters.Reciter r) {
        File dir = new File(new File(ctx.getFilesDir(), "ayah"), r.getFolder());
        // A missing folder makes listFiles return null, which counts as 0.
        File[] files = dir.listFiles(f -> f.getName().endsWith(".mp3"));
        return files == null ? 0 : files.length;
    }
    public final long bytesOnDisk(Context ctx, Reciters.Reciter r) {
        long s = 0; File dir = new File(new File(ctx.getFilesDir(), "ayah"), r.getFolder());
        // Sums every top-level entry in the folder, not only .mp3 files.
        File[] f = dir.listFiles(); if (f != null) for (File x : f) s += x.length();
        return s;
    }

    public final void start(Context ctx, Reciters.Reciter r, int[] surahAyahCounts){
        // A key that is already running is ignored. The fields are set before the thread starts,
        // so listeners see running with done at 0.
        State st = state(r.getKey()); if (st.getRunning()) return;
        st.setRunning(true); st.setStopped(false); st.setTotal(ArraysKt.sum(surahAyahCounts)); st.setDone(0); notifyAllListeners();

        Context app = ctx.getApplicationContext();
        AyahCache cache = new AyahCache(app);
        final AtomicBoolean cancel = new AtomicBoolean(false);

        new Thread(() -> {
            try{
                for(int s=1;s<=114 && !cancel.get() && !st.getStopped(); s++){
                    // Surahs beyond the end of the array get 0 and are skipped. For example, a
                    // 10-element array covers only surahs 1 to 10.
                    int cnt = (s-1>=0 && s-1<=ArraysKt.getLastIndex(surahAyahCounts)) ? surahAyahCounts[s-1] : 0;
                    if(cnt<=0) continue;
                    // done is recounted from the folder on each callback, so files fetched in
                    // earlier runs are included. A stop ends the worker after the current ayah.
                    cache.ensure(r.getFolder(), s, 1, cnt, (done,total)->{ if (st.getStopped()) throw new java.util.concurrent.CancellationException(); st.setDone(ReciterDownloads.INSTANCE.ayahCount(app,r)); notifyAllListeners(); return Unit.INSTANCE; });
                }
            } catch(Exception ignored){} finally{
                // Runs after normal completion, after a stop and after an exception, so running is
                // always cleared and done reflects the disk.
                st.setDone(ReciterDownloads.INSTANCE.ayahCount(app,r));
                st.setRunning(false); notifyAllListeners();
            }
        }).start();
    }

    public final void stop(String key){
        // Only the stopped flag is set here. The worker sees it after its current ayah and clears
        // running as it ends, so a start before then is ignored and no second worker runs.
        State st = state(key); st.setStopped(true); notifyAllListeners();
    }
    public final void clear(Context ctx, Reciters.Reciter r){
        // Passes the reciter folder to FilesKt.deleteRecursively and then resets done to 0. The stopped flag is left
        // unchanged, and running is left to a worker still ending.
        FilesKt.deleteRecursively(new File(new File(ctx.getFilesDir(), "ayah"), r.getFolder()));
        State st = state(r.getKey()); st.setDone(0); notifyAllListeners();
    }
}
