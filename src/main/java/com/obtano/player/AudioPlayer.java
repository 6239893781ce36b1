/*
 * Plays one local audio file at a time through a single shared MediaPlayer and reports state and
 * progress to one Listener. play releases any previous player, then builds, prepares and starts a
 * new one. pause, resume and seekTo act on it only while the prepared flag is true, and toggle
 * chooses between them and play. The prepared flag, currentPath and the ticker Runnable are shared
 * by all of these. The ticker reposts itself on the main looper every 400 ms and stops once
 * prepared turns false, which completion, a failed start and stop all cause.
 */
package com.obtano.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.obtano.util.AppLog;
import com.obtano.util.WavTool;

import java.io.File;

/**
 * 极简音频播放器：封装 {@link MediaPlayer}，只播本地文件。
 *
 * <p>全部方法都在主线程调用；内部利用 Handler 做进度 tick（每 400ms 一次走 {@link Listener}）。
 * <p>同一时间只允许一份音频在播，切换时自动停掉上一段。
 */
public final class AudioPlayer {

    /**
     * onStateChanged gets the path bound at that moment, or an empty string after stop; onProgress
     * gets milliseconds, with duration 0 whenever the player is unprepared or reports no positive
     * duration.
     */
    public interface Listener {
        void onStateChanged(boolean playing, String path);
        void onProgress(long posMs, long durMs);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private String currentPath = "";
    private Listener listener;
    /**
     * True only from a successful start in play until completion, a failed start or stop; every
     * control method checks it before touching mp.
     */
    private boolean prepared;

    private static AudioPlayer instance;

    private AudioPlayer() {}

    /** 单例获取；主线程使用即可。 */
    public static synchronized AudioPlayer get() {
        if (instance == null) instance = new AudioPlayer();
        return instance;
    }

    public void setListener(Listener l) { this.listener = l; }

    /** Clears the listener only while it is still l, so a closing page leaves another page's. */
    public void clearListener(Listener l) { if (listener == l) listener = null; }

    /** 当前绑定的音频文件绝对路径，stop 之后返回空串。 */
    public String currentPath() { return currentPath; }

    public boolean isPlaying() {
        if (mp == null || !prepared) return false;
        // A player in an error state throws here, which is reported as not playing.
        try { return mp.isPlaying(); } catch (IllegalStateException e) { return false; }
    }

    /** 切换播放/暂停：同一首在播就暂停、已暂停就续播、没播过就重新 prepare。 */
    public void toggle(File wav) {
        if (wav == null || !wav.isFile()) return;
        // After completion prepared is false, so toggling the same file restarts it from the
        // beginning through play instead of resuming.
        if (wav.getAbsolutePath().equals(currentPath) && prepared) {
            if (isPlaying()) pause(); else resume();
        } else {
            play(wav);
        }
    }

    public void play(File wav) {
        if (wav == null || !wav.isFile()) return;
        // The ticker is removed before release because prepared may still be true, and a pending
        // tick would otherwise read a released player.
        stopTicker();
        releasePlayer();
        currentPath = wav.getAbsolutePath();
        prepared = false;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(currentPath);
            // prepare is synchronous, so this call blocks the calling thread until the file is
            // ready; any failure goes to the catch below.
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer player) {
                    // Clearing prepared turns later pause, resume and seekTo into no-ops and ends
                    // the tick chain.
                    prepared = false;
                    stopTicker();
                    if (listener != null) listener.onStateChanged(false, currentPath);
                }
            });
            mp.start();
            prepared = true;
            AppLog.i("AudioPlayer", "开始试听 " + wav.getName());
        } catch (Exception e) {
            AppLog.w("AudioPlayer", "播放失败 " + wav.getName() + "：" + e.getMessage());
            releasePlayer();
            prepared = false;
            // currentPath still holds the failed file here, so the listener can tell which file
            // failed, and a later stop still reports.
            if (listener != null) listener.onStateChanged(false, currentPath);
            return;
        }
        startTicker();
        if (listener != null) {
            listener.onStateChanged(true, currentPath);
            listener.onProgress(0, safeDuration());
        }
    }

    public void pause() {
        if (mp == null || !prepared) return;
        try { if (mp.isPlaying()) mp.pause(); } catch (IllegalStateException ignore) { return; }
        stopTicker();
        if (listener != null) listener.onStateChanged(false, currentPath);
    }

    public void resume() {
        if (mp == null || !prepared) return;
        try { mp.start(); } catch (IllegalStateException ignore) { return; }
        startTicker();
        if (listener != null) {
            listener.onStateChanged(true, currentPath);
            listener.onProgress(mp.getCurrentPosition(), safeDuration());
        }
    }

    public void stop() {
        // Only a call that actually unbinds something notifies the listener, so repeated stop
        // calls stay silent.
        boolean had = prepared || currentPath.length() > 0;
        stopTicker();
        releasePlayer();
        prepared = false;
        currentPath = "";
        if (had && listener != null) listener.onStateChanged(false, "");
    }

    /** 拖动进度条到 [0, 100] 百分比。 */
    public void seekTo(int percent) {
        if (mp == null || !prepared) return;
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        try {
            long dur = mp.getDuration();
            // The long product avoids int overflow; for example, dur 200000 ms at 37 percent seeks
            // to 74000 ms.
            if (dur > 0) mp.seekTo((int) (dur * percent / 100));
        } catch (IllegalStateException ignore) { return; }
        // The reported position is derived from the percent, not read back from the player.
        if (listener != null) listener.onProgress(percentToPos(percent), durOfCurrent());
    }

    private long durOfCurrent() { return safeDuration(); }

    private long percentToPos(int percent) {
        return safeDuration() * percent / 100;
    }

    private long safeDuration() {
        if (mp == null || !prepared) return 0;
        try { int d = mp.getDuration(); return d > 0 ? d : 0; }
        catch (IllegalStateException e) { return 0; }
    }

    private void startTicker() {
        // Removing first keeps at most one pending tick, so repeated resume calls don't speed up
        // the ticks.
        main.removeCallbacks(ticker);
        main.postDelayed(ticker, 400L);
    }

    private void stopTicker() { main.removeCallbacks(ticker); }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the chain.
            if (!prepared) return;
            long pos = 0, dur = 0;
            try {
                if (mp != null) {
                    pos = mp.getCurrentPosition();
                    dur = safeDuration();
                }
            } catch (IllegalStateException ignore) {}
            if (listener != null) listener.onProgress(pos, dur);
            main.postDelayed(this, 400L);
        }
    };

    private void releasePlayer() {
        if (mp == null) return;
        // Each step is guarded separately so that release is still reached when stop or reset
        // throws in the player's current state.
        try { mp.stop(); } catch (Exception ignore) {}
        try { mp.reset(); } catch (Exception ignore) {}
        try { mp.release(); } catch (Exception ignore) {}
        mp = null;
    }

    /** 把 ms 格式化为 m:ss 或 h:mm:ss。 */
    public static String clock(long ms) {
        // Negative input clamps to 0, giving "0:00". For example, 3725000 ms gives h=1, m=2, s=5,
        // formatted as "1:02:05", and 65000 ms gives "1:05".
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long h = s / 3600; s %= 3600;
        long m = s / 60;   s %= 60;
        if (h > 0) return h + ":" + pad(m) + ":" + pad(s);
        return m + ":" + pad(s);
    }

    private static String pad(long v) { return v < 10 ? "0" + v : Long.toString(v); }

    /** 读一份 WAV 的时长（直接用 WavTool.probe）并格式化。 */
    public static String durationOf(File wav) {
        return WavTool.humanDuration(WavTool.probe(wav).millis());
    }
}
