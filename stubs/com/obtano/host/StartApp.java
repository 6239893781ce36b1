/*
 * STAND-IN for Android starting the app: the README's start command runs this class under
 * Robolectric, which creates App from the manifest and then the launcher MainActivity, as a phone
 * does. It writes what the screen shows to target/screens/shelf.png. Given a book file
 * (-Dbook=/path/to/book.txt|.md|.epub), it taps 导入, answers the file picker with that file as a
 * phone's picker would, waits for the import and writes target/screens/shelf-with-book.png.
 * Its name does not end in Test, so the plain test run leaves it out.
 */
package com.obtano.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.obtano.R;
import com.obtano.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.install(new File("target/stand-in-storage"));
        final MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump();
        System.out.println("书架已打开 → " + screenshot(shelf, "shelf.png"));

        String book = System.getProperty("book", "");
        if (book.length() == 0) return;
        File file = new File(book).getAbsoluteFile();
        shelf.findViewById(R.id.btn_import).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(shelf).getNextStartedActivityForResult();
        shadowOf(shelf).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.waitUntil("the import", 60000, new Host.Condition() {
            @Override public boolean met() {
                return shelf.findViewById(R.id.import_bar).getVisibility() != View.VISIBLE;
            }
        });
        // The shelf counts each book's exported chapters on a thread of its own.
        Host.waitUntil("the shelf scan", 2000, new Host.Condition() {
            long since = System.currentTimeMillis();
            @Override public boolean met() { return System.currentTimeMillis() - since > 300; }
        });
        int books = ((ListView) shelf.findViewById(R.id.list_books)).getAdapter().getCount();
        System.out.println("导入 " + file + " 后书架上有 " + books + " 本书 → " + screenshot(shelf, "shelf-with-book.png"));
    }

    /** Draws the whole window, action bar included, into target/screens/name. */
    static String screenshot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens", name);
        out.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(out);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        return out.getPath();
    }
}
