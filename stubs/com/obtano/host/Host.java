/*
 * STAND-IN for the parts of a phone that Robolectric (this app's host here) leaves to the caller:
 * install puts the stand-in TTS engine into the package manager as the system default engine,
 * registers the stand-in documents provider on a folder, and lets MediaPlayer learn each WAV's
 * real duration from its header. pump does what Android would do between two user actions: it
 * starts the services the app asked for (ExportService) and runs the main looper. waitUntil pumps
 * until a condition holds. Used by the start runner and by the tests, never by the app.
 */
package com.obtano.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.obtano.export.ExportService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    /** Something to wait for. */
    public interface Condition {
        boolean met();
    }

    private static ServiceController<ExportService> export;
    private static int startId;

    /** The host's part of installing the engine, the documents provider and the media player. */
    public static void install(File storage) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = StandInTtsEngine.PACKAGE;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = StandInTtsEngine.PACKAGE;
        pi.applicationInfo.nonLocalizedLabel = StandInTtsEngine.LABEL;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName engine = new ComponentName(StandInTtsEngine.PACKAGE, StandInTtsEngine.PACKAGE + ".EngineService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", StandInTtsEngine.PACKAGE);

        storage.mkdirs();
        StandInDocumentsProvider.base = storage;
        ProviderInfo info = new ProviderInfo();
        info.authority = StandInDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(StandInDocumentsProvider.class).create(info);

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo(wavMillis(new File(path)), 0);
            }
        });
        export = null;
    }

    /** The tree Uri the system folder picker hands back for the stand-in storage. */
    public static Uri pickedTree() {
        return DocumentsContract.buildTreeDocumentUri(StandInDocumentsProvider.AUTHORITY, StandInDocumentsProvider.ROOT_ID);
    }

    /** Starts the services the app asked for, then lets 10 ms pass on the main looper. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = i.getComponent();
            if (cn == null || !ExportService.class.getName().equals(cn.getClassName())) continue;
            if (export == null || shadowOf(export.get()).isStoppedBySelf()) {
                export = Robolectric.buildService(ExportService.class, i).create();
            }
            export.withIntent(i).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Pumps until the condition holds, the main looper's clock following real time; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, Condition c) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (c.met()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads the duration a player would find in a PCM WAV header (fmt, then data). */
    static int wavMillis(File f) {
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                byte[] b = new byte[(int) Math.min(f.length(), 4096)];
                raf.readFully(b);
                int rate = 0, blockAlign = 0;
                for (int p = 12; p + 8 <= b.length; ) {
                    String id = new String(b, p, 4, "US-ASCII");
                    long size = (b[p + 4] & 0xffL) | (b[p + 5] & 0xffL) << 8 | (b[p + 6] & 0xffL) << 16 | (b[p + 7] & 0xffL) << 24;
                    if (id.equals("fmt ")) {
                        rate = (b[p + 12] & 0xff) | (b[p + 13] & 0xff) << 8 | (b[p + 14] & 0xff) << 16;
                        blockAlign = (b[p + 20] & 0xff) | (b[p + 21] & 0xff) << 8;
                    } else if (id.equals("data")) {
                        return rate == 0 || blockAlign == 0 ? 0 : (int) (size / blockAlign * 1000 / rate);
                    }
                    p += (int) (8 + size + (size & 1));
                }
                return 0;
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
