/*
 * Shows the discount card and, for a signed-in profile, a CODE_128 barcode of its discount code
 * sized to the card; otherwise a message whose tap moves the activity's ViewPager one page on.
 * Work that needs the card's measured size waits for a global layout listener, which picks the
 * card image and draws the barcode once the card has a width. The fragment listens to RestClient
 * for profile updates and logout, and either event rebuilds its view by detaching and re-attaching
 * it, which runs onViewCreated and the layout listener again. The barcode and the code it encodes
 * live in static fields shared by all instances.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class DiscountFragment extends Fragment implements RestClient.ProfileUpdatingListener, RestClient.LogoutListener,
        View.OnClickListener {

    private static final double DEVIATION = 0.25;

    private ImageView cardView;
    private ImageView barcodeView;
    private ImageView infoButton;
    private TextView registrationReference;
    private TextView codeView;

    /**
     * Static, so the barcode is made once per discount code and reused by later instances, and it
     * keeps the size of the first layout. It is dropped on logout, and another account's code is
     * drawn anew.
     */
    private static Bitmap barcodeBitmap = null;
    private static String barcodeCode = null;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so root layout attributes that need a parent are not applied;
        // the lint warning for that is suppressed above.
        return inflater.inflate(R.layout.discount_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This instance is added as a listener here, once; MainActivity removes it when it is
        // destroyed.
        RestClient.getInstance().addProfileUpdatingListener(this);
        RestClient.getInstance().addLogoutListener(this);

        cardView = (ImageView) view.findViewById(R.id.card);
        barcodeView = (ImageView) view.findViewById(R.id.barcode);
        infoButton = (ImageView) view.findViewById(R.id.info_button);
        registrationReference = (TextView) view.findViewById(R.id.card_message);
        codeView = (TextView) view.findViewById(R.id.code);

        infoButton.setOnClickListener(this);

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first call may come before the card is measured; setting a drawable can
                // request another layout, which calls this listener again.
                if (cardView.getDrawable() == null) {
                    setCardViewDrawable();
                }

                // Width 0 means the card is not measured yet, so the listener stays registered.
                // Once a width exists the barcode is drawn and the listener removed, so later
                // layout changes do not redraw it.
                if (cardView.getWidth() != 0) {
                    drawBarcode();
                    removeOnGlobalLayoutListener(cardView, this);
                }
            }
        };

        cardView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @SuppressWarnings("deprecation")
    private void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * The image is picked by measured height: 350 gives card_320px, 500 gives card_480px, 800
     * gives card_720px, and 900 or more gives card_1080px. A height of 0 falls in the first band.
     */
    private void setCardViewDrawable() {
        int cardViewHeight = cardView.getHeight();
        if (cardViewHeight < 400) {
            cardView.setImageDrawable(getResources().getDrawable(R.drawable.card_320px));
        } else if (cardViewHeight < 600) {
            cardView.setImageDrawable(getResources().getDrawable(R.drawable.card_480px));
        } else if (cardViewHeight < 900) {
            cardView.setImageDrawable(getResources().getDrawable(R.drawable.card_720px));
        } else {
            cardView.setImageDrawable(getResources().getDrawable(R.drawable.card_1080px));
        }
    }

    private void drawBarcode() {
        if (Profile.getInstance().isSignedIn()) {
            barcodeView.setVisibility(View.VISIBLE);
            codeView.setVisibility(View.VISIBLE);
            registrationReference.setVisibility(View.GONE);

            int marginDp = 16;
            int barcodeMarginPx;
            int barcodeWidth;
            int barcodeHeight;

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts 16 dp to pixels rounded to nearest: at density 2.0 that is 16 * 2 + 0.5 =
            // 32.5, so 32 px.
            barcodeMarginPx = (int)(marginDp * displayMetrics.density + 0.5);
            // A 720 px card gives 720 - 64 = 656 px of barcode width and 656 / 3 = 218 px of
            // height.
            barcodeWidth = cardView.getWidth() - barcodeMarginPx * 2;
            barcodeHeight = barcodeWidth / 3;

            // The barcode is rebuilt when none is cached or the profile's discount code differs
            // from the one encoded; TextUtils.equals treats two nulls as equal.
            if (barcodeBitmap == null || !TextUtils.equals(barcodeCode, Profile.getInstance().getDiscount())) {
                // Cleared first, so a failed encoding leaves no bitmap; the block below is then
                // skipped and the next call tries again.
                barcodeBitmap = null;
                barcodeCode = Profile.getInstance().getDiscount();
                try {
                    barcodeBitmap = generateBarcode(barcodeCode,
                            BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
                } catch (Exception e) {
                    e.printStackTrace();

                    barcodeView.setVisibility(View.GONE);
                    codeView.setVisibility(View.GONE);

                    registrationReference.setVisibility(View.VISIBLE);
                    registrationReference.getLayoutParams().width = cardView.getWidth();
                    registrationReference.setText(R.string.card_message_reauthorization);
                    registrationReference.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RestClient.getInstance().logout();

                            ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    });
                }
            }

            if (barcodeBitmap != null) {
                // The view takes the size computed for the current card, even when the cached
                // bitmap was made for another width.
                barcodeView.getLayoutParams().width = barcodeWidth;
                barcodeView.getLayoutParams().height = barcodeHeight;
                barcodeView.setImageBitmap(barcodeBitmap);

                codeView.setText(Profile.getInstance().getDiscount());
            }

        } else {
            barcodeView.setVisibility(View.GONE);
            codeView.setVisibility(View.GONE);
            registrationReference.setVisibility(View.VISIBLE);

            registrationReference.getLayoutParams().width = cardView.getWidth();
            registrationReference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });
        }
    }

    /**
     * Returns a bitmap with the leading blank columns of the encoded code cut from both sides and
     * the height rescaled to keep the requested height-to-width ratio. Throws whatever the encoder
     * throws.
     */
    private Bitmap generateBarcode(String content, BarcodeFormat format, int width, int height)
            throws WriterException, IllegalArgumentException {

        int trimmedWidth = 0;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // MARGIN 0 removes the quiet zone, so only the centering padding added by the encoder
        // remains around the bars.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);

        Writer writer = new MultiFormatWriter();
        // A one-dimensional code is the same in every row, so a matrix one row high is enough; it
        // is read back at row 0 only.
        BitMatrix bitMatrix = writer.encode(content, format, width, 1, hints);
        // Count the leading blank columns; the same width is trimmed from both sides
        while (!bitMatrix.get(trimmedWidth, 0)) {
            ++trimmedWidth;
        }

        ++trimmedWidth;
        float ratio = (float) height / width;
        // With a requested 656 x 218 and a trimmedWidth of 11 after the increment above, the
        // bitmap becomes 634 px wide and (int)(0.3323 * 634) = 210 px high.
        width = width - trimmedWidth * 2;
        height = (int)(ratio * width);

        // RGB_565 has no alpha channel and uses two bytes per pixel, enough for black and white
        // bars.
        Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(barcodeBitmap);
        Paint paint = new Paint();
        // Anti-aliasing is off so each one-pixel column stays pure black or white and the bar
        // edges stay sharp.
        paint.setAntiAlias(false);

        for (int i = 0; i < width; ++i) {
            // Column i of the bitmap takes matrix column i + trimmedWidth, so the cut blank
            // columns are skipped.
            paint.setColor(bitMatrix.get(i + trimmedWidth, 0) ? Color.BLACK : Color.WHITE);
            canvas.drawLine(i, 0, i, height, paint);
        }

        return barcodeBitmap;
    }

    @Override
    public void onProfileUpdatingResponse(boolean isSuccessful, int... errorCodes) {
        // The view is rebuilt whether or not the update succeeded.
        updateFragment();
    }

    @Override
    public void onLogoutResponse(boolean isSuccessful, int... errorCodes) {
        // Dropping the shared bitmap forces the next drawBarcode to encode anew.
        barcodeBitmap = null;
        updateFragment();
    }

    private void updateFragment() {
        // Callbacks can arrive while the fragment is not added to an activity, when there is no
        // fragment manager to rebuild it with.
        if (isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Detach and attach destroy and recreate the view; commitAllowingStateLoss lets this
            // run after the activity saved its state, at the price of the change not being
            // restored from that state.
            ft.detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the info button is registered with this listener.
        if (v == infoButton) {
            ((MainActivity)getActivity()).showAppInfoDialog();
        }
    }
}
