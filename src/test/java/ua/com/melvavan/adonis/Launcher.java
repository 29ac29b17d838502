package ua.com.melvavan.adonis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ua.com.melvavan.adonis.app.App;

/**
 * Starts the app in Robolectric as the launcher would, with the clinic server replacement running:
 * the Application and the launcher activity named by the manifest are created, started, resumed
 * and made visible. The screen is drawn into target/screen.png, and its texts are printed.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        // The intent is the one the manifest's launcher entry yields, so changing the launcher
        // activity needs no change here.
        Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts, resumes and shows the activity, as a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the work already posted to the main looper, such as delivered answers, before the
        // screen is drawn.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        System.out.println("Texts shown: " + TestSupport.texts(screen));
        // A dialog has its own window, so its texts are not under the activity's decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + TestSupport.texts(dialog.getWindow().getDecorView()));
        }
    }
}
