/*
 * Hosts the main screen as a swipeable pager of four tab fragments, held in a fixed array whose
 * slots match the position constants and titled from string resources. On creation it installs
 * itself as the process-wide uncaught exception handler. Stored preferences decide whether it
 * opens registration or shows the terms dialog, and the tab strip reports page changes back here.
 * Profile fragments call setActionSaveVisible and setActionSaveEnable to set two flags, which
 * onCreateOptionsMenu reads each time the menu is invalidated. Leaving a page with unsaved profile
 * edits raises a save-or-discard dialog, and tab switches and resumes ask the shared REST client
 * to refresh data.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.GcmManager;
import ua.com.melvavan.adonis.net.RestClient;

/**
 * Main screen of the app holding its tabs
 *
 */
public class MainActivity extends BaseActivity
                          implements Thread.UncaughtExceptionHandler, ViewPager.OnPageChangeListener {
    /* Indexes of app main screen tabs */
    private static final int ORDERS_FRAGMENT_POSITION = 0;
    private static final int ABOUT_CLINIC_FRAGMENT_POSITION = 1;
    private static final int DISCOUNT_FRAGMENT_POSITION = 2;
    private static final int PROFILE_ROOT_FRAGMENT_POSITION = 3;

    /**
     * Static handle assigned in onCreate, so it always points at the most recently created
     * instance of this activity.
     */
    private static ActionBarActivity instance;
    /**
     * Slots are indexed by the position constants; instantiateItem overwrites them with the
     * instances the pager actually uses, so later reads see restored fragments rather than these
     * initial ones.
     */
    private final Fragment[] fragments = new Fragment[] { new OrdersFragment(), new AboutClinicFragment(),
            new DiscountFragment(), new ProfileRootFragment() };
    /**
     * Resolved through the application object when the activity is constructed, before onCreate;
     * getCount returns this array's length, so it must stay the same size as fragments.
     */
    private final String[] tabs = new String[] { App.get().getResources().getString(R.string.orders_tab_name),
            App.get().getResources().getString(R.string.about_clinic_tab_name),
            App.get().getResources().getString(R.string.discount_tab_name),
            App.get().getResources().getString(R.string.profile_tab_name) };
    /**
     * Handler that was the default before this activity replaced it; the crash handler forwards to
     * it and onDestroy reinstates it.
     */
    private Thread.UncaughtExceptionHandler defaultUeh;
    private Menu menu;
    /**
     * Save item state is rebuilt from these flags in onCreateOptionsMenu, so it survives every
     * invalidateOptionsMenu call.
     */
    private boolean isActionSaveVisible = false;
    private boolean isActionSaveEnable = false;
    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;
    private AppPreferences preferences = AppPreferences.getInstance();
    /**
     * Prevents a second unsaved-profile dialog while one is open; either dialog button clears it.
     */
    private boolean isSaveDialogShown = false;


    /**
     * Returns current application activity instance
     * @return current application activity instance
     */
    public static ActionBarActivity getInstance() {
        return instance;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.instance = this;

        // The previous handler is captured before the replacement so uncaughtException can still
        // hand the crash on after writing its file.
        defaultUeh = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // A pending verification starts registration on top of this screen, while this activity
        // goes on setting itself up underneath.
        boolean waitingForVerification = preferences.get(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false);
        if (waitingForVerification)
            startActivity(new Intent(App.get(), RegistrationActivity.class));

        // The flag defaults to true when never stored, so the terms dialog appears once and the
        // flag is cleared right after showing it.
        boolean isFirstLaunch = preferences.get(AppPreferences.FIRST_LAUNCH_KEY, true);
        if (isFirstLaunch) {
            showAppInfoDialog();
            preferences.put(AppPreferences.FIRST_LAUNCH_KEY, false);
        }

        setContentView(R.layout.main_activity);
        Theme.getInstance().apply(this);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
        ab.setLogo(R.drawable.logo);

        // init profile singleton
        Profile.getInstance();

        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override public CharSequence getPageTitle(int position) {
                return tabs[position];
            }

            @Override public Fragment getItem(int position) {
                return fragments[position];
            }

            // Fragments that the pager restores after the activity is recreated take their slots.
            @Override public Object instantiateItem(ViewGroup container, int position) {
                // Without this write-back, fragments[position] could refer to an instance the
                // pager never displays, and saving or updateFragment would act on the wrong
                // object.
                return fragments[position] = (Fragment) super.instantiateItem(container, position);
            }

            @Override public int getCount() {
                return tabs.length;
            }
        };
        pager.setAdapter(pagerAdapter);

        // Page changes are registered on the strip, which forwards them from the pager it was
        // bound to; this local shadows the tabs title field for the rest of onCreate.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(this);

        // The launching intent may carry toast text; intents delivered later arrive through
        // onNewIntent and take the same path.
        processIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground refreshes profile and orders and lets the messaging
        // manager renew its token if it decides that is needed.
        RestClient.getInstance().updateProfile();
        RestClient.getInstance().updateOrders();
        GcmManager.getInstance().updateTokenIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The previous handler comes back unless a later screen has taken its place, and the tabs
        // stop listening to the shared REST client.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(defaultUeh);
        }
        for (Fragment fragment : fragments) {
            RestClient.getInstance().removeListener(fragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        // Extras may be absent, so the toast key is read only when a bundle exists; a missing or
        // null value shows nothing.
        Bundle bundle = intent.getExtras();
        String text = bundle != null ? bundle.getString("toast") : null;

        if (text != null)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the terms of use and discount conditions in a dialog with a single confirm button;
     * onCreate calls it on first launch.
     */
    public void showAppInfoDialog() {
        String title = "Условия использования приложения «ALTEMA»";
        String content = "Установив это приложение и введя свои персональные данные Вы даете согласие сети Медицинской " +
                "группы компаний «ALTEMA» (Медицинский центр ЧВУЗ «Академия Алтема» и ООО " +
                "«Клиника« Алтема Мед») на сбор и обработку Ваших персональных данных:" +
                " фамилии, имени, отчества, телефона, e-mail и информации о состоянии Вашего здоровья.\n" +
                "Загрузка приложения «ALTEMA» на Ваше устройство предоставляет Вам право пользования 5% скидкой на " +
                "любые услуги сети Медицинской группы компаний «ALTEMA».\n" +
                "Условием использования 5% скидки является предъявление загруженного приложения «ALTEMA» на Ваше " +
                "устройство с персональным цифровым номером дисконтной карты кассиру сети " +
                "Медицинской группы компаний «ALTEMA»\n" +
                "Скидка 5% по дисконтной программе действует на постоянной основе при условии предъявления цифровой " +
                "дисконтной карты в приложении на кассе.\n" +
                "Скидка 5% по дисконтной программе не суммируется с другими акционными предложениями и не является " +
                "дополнительно скидкой к пакетам.";

        new MaterialDialog.Builder(this)
            .title(title)
            .content(content)
            .positiveText("ОК")
            .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mane, menu);

        MenuItem actionSave = menu.findItem(R.id.action_save);

        // The menu is kept for onKeyUp and for the unsaved-profile dialog, which both look items
        // up later.
        this.menu = menu;
        actionSave.setVisible(isActionSaveVisible);
        actionSave.setEnabled(isActionSaveEnable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            result = true;
        } else if (id == R.id.action_save) {
            RestClient.getInstance().uploadProfile();
            setActionSaveEnable(false);

            // The profile tab may not have been built yet, so the root fragment and its child slot
            // are both null-checked before editing is turned off.
            ProfileRootFragment profileRootFragment = (ProfileRootFragment) fragments[PROFILE_ROOT_FRAGMENT_POSITION];
            ProfileFragment profileFragment = null;
            if (profileRootFragment != null)
                profileFragment = (ProfileFragment) profileRootFragment.getChildren()[ProfileRootFragment.PROFILE_FRAGMENT_POSITION];
            if (profileFragment != null)
                profileFragment.setEditable(false);

            result = true;
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean result;

        // Only a key-up of the menu key is consumed, by opening the overflow item; every other key
        // goes to default handling.
        if (event.getAction() == KeyEvent.ACTION_UP)
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    menu.performIdentifierAction(R.id.overflow_menu, 0);
                    result = true;
                    break;
                default:
                    result = super.onKeyUp(keyCode, event);
            }
        else
            result = super.onKeyUp(keyCode, event);

        return result;
    }

    /**
     * Callback used by profile fragments to show or hide save menu item according
     * to editable fields state
     * @param isVisible whether save menu item should be visible
     */
    public void setActionSaveVisible(boolean isVisible) {
        // A request to show the save item while another tab is current does not show it. Instead,
        // pending profile edits are dropped and the profile tab is rebuilt. E.g. on the orders tab
        // (position 0) with isVisible true, the edits are reset. Every other request sets
        // visibility and enabled state together.
        if (isVisible && this.pager.getCurrentItem() != PROFILE_ROOT_FRAGMENT_POSITION) {
            Profile.getInstance().resetLatestChanges();
            updateFragment(PROFILE_ROOT_FRAGMENT_POSITION);
        } else {
            isActionSaveVisible = isVisible;
            isActionSaveEnable = isVisible;
            invalidateOptionsMenu();
        }
    }

    /**
     * Changes only the enabled state; visibility stays as setActionSaveVisible last left it.
     */
    public void setActionSaveEnable(boolean isEnable) {
        isActionSaveEnable = isEnable;
        invalidateOptionsMenu();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // The timestamp names each crash file so files sort by time, e.g. a crash at 14:05:09
            // produces a name ending in _14-05-09.stacktrace in the app's external files
            // directory.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            Date date = Calendar.getInstance().getTime();
            String datetime = sdf.format(date);

            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            String filepath = App.get().getExternalFilesDir(null) + "/" + datetime + ".stacktrace";

            BufferedWriter bos = new BufferedWriter(new FileWriter(filepath));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The previous handler is reinstated before delegating, so this activity is no longer the
        // default handler once the crash is forwarded.
        Thread.setDefaultUncaughtExceptionHandler(defaultUeh);
        defaultUeh.uncaughtException(thread, exception);
    }

    @Override
    public void onPageSelected(int position) {
        // The keyboard is closed on every tab change so it does not stay over the newly shown
        // page.
        hideKeyboard();

        // A visible save item on page change means the profile has unsaved edits. The dialog
        // cannot be dismissed without choosing, and the save item is hidden at once, before the
        // user answers.
        if (isActionSaveVisible && !isSaveDialogShown) {
            isSaveDialogShown = true;
            new MaterialDialog.Builder(this)
                    .title("Сохранение профиля")
                    .content("В профиле имеются несохранённые данные. Вы хотите их сохранить?")
                    .positiveText("СОХРАНИТЬ")
                    .negativeText("ОТМЕНА")
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Reuses the menu handler so this path uploads the profile and locks
                            // the form exactly like the toolbar button.
                            MenuItem actionSave = menu.findItem(R.id.action_save);
                            onOptionsItemSelected(actionSave);
                            isSaveDialogShown = false;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Discarding drops the edits and rebuilds the profile tab so its views
                            // are recreated without them.
                            Profile.getInstance().resetLatestChanges();
                            isSaveDialogShown = false;
                            updateFragment(PROFILE_ROOT_FRAGMENT_POSITION);
                        }
                    })
                    .show();

            setActionSaveVisible(false);
        }

        // Orders, discount and profile tabs refresh their data on selection; the about tab
        // (position 1) sends no request.
        switch (position) {
            case ORDERS_FRAGMENT_POSITION:
                RestClient.getInstance().updateOrders();
                break;
            case DISCOUNT_FRAGMENT_POSITION:
                RestClient.getInstance().updateProfile();
                break;
            case PROFILE_ROOT_FRAGMENT_POSITION:
                RestClient.getInstance().updateProfile();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @SuppressWarnings("deprecation")
    private void updateFragment(int position) {
        // Detaching and reattaching in one transaction recreates the fragment's view while keeping
        // the same instance; a fragment that is not added is left alone.
        Fragment fragment = pagerAdapter.getItem(position);
        if (fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(fragment);
            fragmentTransaction.attach(fragment);
            fragmentTransaction.commit();
        }
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
