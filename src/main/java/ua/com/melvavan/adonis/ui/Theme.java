/*
 * Singleton helper that an activity calls from onCreate. It registers a layout listener that sets
 * AppTheme on the activity, and it tints the platform overscroll glow and edge drawables with the
 * theme's colorPrimary.
 */
package ua.com.melvavan.adonis.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import ua.com.melvavan.adonis.R;

public class Theme {
    private static final Theme INSTANCE = new Theme();

    private Theme() {}

    public static Theme getInstance() {
        return INSTANCE;
    }

    public void apply(final Activity activity) {
        View view = activity.getWindow().getDecorView().getRootView();
        ViewTreeObserver vto = view.getViewTreeObserver();
        // The listener is never removed, so setTheme runs on every global layout of the window,
        // not just the first.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setTheme(R.style.AppTheme);
            }
        });

        setOverscrollColor(activity);
    }

    private void setOverscrollColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        // With a multiply of 0 and an add of colorPrimary, each pixel's RGB becomes that colour
        // while its alpha is kept, so the glow keeps its shape in the primary colour.
        ColorFilter mainFilter = new LightingColorFilter(0x000000, typedValue.data);

        // getIdentifier returns 0 when the platform has no drawable by that name, and the tint for
        // that drawable is then skipped.
        int resId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (resId != 0) {
            Drawable drawable = context.getResources().getDrawable(resId);
            drawable.setColorFilter(mainFilter);
        }

        resId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (resId != 0) {
            Drawable drawable = context.getResources().getDrawable(resId);
            drawable.setColorFilter(mainFilter);
        }
    }
}
