/*
 * Checks MainActivity start-up and its uncaught exception handling. The first test checks the tab
 * titles, that the terms dialog appears on the first start and not on a second, the toast passed
 * in through an extra, and the overflow menu item that opens AboutActivity. The second test checks
 * that the activity installs itself as the default uncaught exception handler, hands a crash on to
 * the handler it replaced and restores that handler. It also checks that the crash is written to a
 * .stacktrace file.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTabsTermsOnceToastAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Collects the texts of the tab strip, in order.
        List<String> tabs = TestSupport.texts(activity.findViewById(R.id.tabs));
        assertEquals(Arrays.asList("Заявки", "О клинике", "Скидка", "Профиль"), tabs);
        // The terms dialog is a MaterialDialog and is open right after the first start.
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertTrue(terms.getTitleView().getText().toString().startsWith("Условия использования"));

        Intent intent = new Intent(App.get(), MainActivity.class).putExtra("toast", "Привет");
        MainActivity second = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The second start shows no new dialog, so the latest dialog is still the first one: the
        // terms are shown only once.
        assertSame(terms, ShadowDialog.getLatestDialog());
        // The "toast" extra is shown as a toast on start.
        assertEquals("Привет", ShadowToast.getTextOfLatestToast());

        second.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The popup is opened through the main looper, so the looper is run before the popup is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow overflow = shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(overflow.isShowing());
        ListView items = (ListView) overflow.getContentView();
        // The overflow menu holds a single item.
        assertEquals(Arrays.asList("О приложении"), TestSupport.texts(overflow.getContentView()));
        View about = items.getChildAt(0);
        items.performItemClick(about, 0, items.getItemIdAtPosition(0));
        // The item click is expected to start AboutActivity.
        Intent started = shadowOf(second).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void crashIsWrittenToStacktraceFileAndHandedOn() {
        // A one-element array is used because the lambda can only capture an effectively final
        // variable and must still record the exception.
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn[0] = exception);
        // Read back right after it is set, so previous is the exact handler the activity should
        // restore.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Recreated, as on rotation: the new screen hands on to the previous handler.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // Even after a recreate, the activity is the installed handler.
        assertSame(activity, Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("сбой");
        // Calling the handler directly stands for a crash, without throwing on the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        // Handling the crash puts the previous handler back as the default.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        // A closed screen gives the handler back.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        // Only the single crash above was handled, so exactly one .stacktrace file is expected in
        // the external files directory.
        File[] files = App.get().getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, files.length);
    }
}
