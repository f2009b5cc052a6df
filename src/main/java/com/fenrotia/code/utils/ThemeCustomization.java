/*
 * Recolors Android views from theme colors kept in string preferences read through DataHandler,
 * and loads a header logo. Each public method reads one or two preference keys and, when a value
 * is present, parses it with Color.parseColor. It then applies the color as a background, text
 * color, image tint, text span or radio/switch tint list. Container methods touch only direct
 * children of the given ViewGroup, never grandchildren. The header logo is fetched with Glide on a
 * background request, then trimmed by TrimBitmap and set on the UI thread. A missing or empty
 * preference leaves the view as it was, and a stored string that Color.parseColor cannot read
 * throws IllegalArgumentException.
 */
package com.fenrotia.code.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenrotia.code.CRMActivity;
import com.fenrotia.code.CaptureActivity;
import com.fenrotia.code.ChainWayScannerActivity;
import com.fenrotia.code.EventsActivity;
import com.fenrotia.code.HelpActivity;
import com.fenrotia.code.HomeActivity;
import com.fenrotia.code.LookUpActivity;
import com.fenrotia.code.OfflineSellActivity;
import com.fenrotia.code.R;
import com.fenrotia.code.SellActivity;
import com.fenrotia.code.SellFinalActivity;
import com.fenrotia.code.SettingsActivity;
import com.fenrotia.code.StatsActivity;

public class ThemeCustomization {

    /**
     * Preference keys; every key except SP_HDR_LOGO holds a color string that Color.parseColor
     * must accept, such as "#RRGGBB" or "#AARRGGBB", and SP_HDR_LOGO holds the model string handed
     * to Glide.load.
     */
    public static final String SP_BUTTON_CANCEL_COLOR = "btn_cancel_color";
    public static final String SP_BUTTON_STD_COLOR = "btn_std_color";
    public static final String SP_BUTTON_ALT_COLOR = "btn_alt_color";
    public static final String SP_HDR_FONT_COLOR = "hdr_font_color";
    public static final String SP_HDR_BGD_COLOR = "hdr_bgd_color";
    public static final String SP_HDR_LOGO = "hdr_logo";
    public static final String SP_NAV_BG_COLOR = "nav_bg_color";
    public static final String SP_NAV_FONT_COLOR = "nav_font_color";
    public static final String SP_NAV_ICON_COLOR = "nav_icon_color";
    public static final String SP_NAV_ICON_COLOR_ACTIVE = "nav_icon_color_active";
    public static final String SP_BODY_ICON_COLOR = "body_icon_color";
    public static final String SP_BODY_ICON_COLOR_ACTIVE = "body_icon_color_active";
    public static final String SP_BODY_HIGHLIGHT_COLOR = "body_highlight_color";

    /**
     * Tints the side-menu icon of the current screen with the active icon color, replacing any
     * inactive tint set on it earlier.
     */
    private static void setSideMenuNavIconActive(ImageView img) {
        if (img != null) {
            String color = DataHandler.getStringPreferences(SP_NAV_ICON_COLOR_ACTIVE);
            if (!TextUtils.isEmpty(color)) {
                img.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Themes the side menu in three passes: background, then text and icon colors for direct
     * children, then the active-screen icon, so the last pass overrides the inactive tint on that
     * one icon.
     */
    public static void setSideMenuTheme(Activity activity, ViewGroup vg) {
        if (vg != null) {
            String color = DataHandler.getStringPreferences(SP_NAV_BG_COLOR);
            if (!TextUtils.isEmpty(color)) {
                int colorValue = Color.parseColor(color);
                vg.setBackgroundColor(colorValue);
            }

            String fontColor = DataHandler.getStringPreferences(SP_NAV_FONT_COLOR);
            if (!TextUtils.isEmpty(fontColor)) {
                int fontColorValue = Color.parseColor(fontColor);
                // The inactive icon tint is applied only inside this loop, so when no nav font
                // color is stored the icons keep their layout colors even if SP_NAV_ICON_COLOR is
                // set.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (vg.getChildAt(i) instanceof TextView) {
                        TextView tv = (TextView) vg.getChildAt(i);
                        tv.setTextColor(fontColorValue);
                    } else if (vg.getChildAt(i) instanceof ImageView) {
                        ImageView iv = (ImageView) vg.getChildAt(i);
                        // Read again for every ImageView child; a menu with five icons reads this
                        // preference five times.
                        String iconColor = DataHandler.getStringPreferences(SP_NAV_ICON_COLOR);
                        if (!TextUtils.isEmpty(iconColor)) {
                            int iconColorValue = Color.parseColor(iconColor);
                            iv.setColorFilter(iconColorValue, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
            // The activity's runtime class picks which menu icon is marked active; several screens
            // share one icon, such as both scanner activities sharing scan_icon_menu and the three
            // sell activities sharing sell_icon_menu. Other activities get no active icon.
            if (activity instanceof HomeActivity) {
                // The id is looked up in the whole activity, not only in vg, so the icon may live
                // outside the container passed in; a null result is ignored by
                // setSideMenuNavIconActive.
                ImageView homeIcon = activity.findViewById(R.id.home_icon_menu);
                setSideMenuNavIconActive(homeIcon);
            } else if (activity instanceof EventsActivity) {
                ImageView eventsIcon = activity.findViewById(R.id.event_icon_menu);
                setSideMenuNavIconActive(eventsIcon);
            } else if (activity instanceof StatsActivity) {
                ImageView statsIcon = activity.findViewById(R.id.stat_icon_menu);
                setSideMenuNavIconActive(statsIcon);
            } else if (activity instanceof CRMActivity) {
                ImageView crmIcon = activity.findViewById(R.id.crm_icon_menu);
                setSideMenuNavIconActive(crmIcon);
            } else if (activity instanceof LookUpActivity) {
                ImageView lookUpIcon = activity.findViewById(R.id.lookup_icon_menu);
                setSideMenuNavIconActive(lookUpIcon);
            } else if (activity instanceof CaptureActivity || activity instanceof ChainWayScannerActivity) {
                ImageView scanIcon = activity.findViewById(R.id.scan_icon_menu);
                setSideMenuNavIconActive(scanIcon);
            } else if (activity instanceof OfflineSellActivity || activity instanceof SellActivity || activity instanceof SellFinalActivity) {
                ImageView sellIcon = activity.findViewById(R.id.sell_icon_menu);
                setSideMenuNavIconActive(sellIcon);
            } else if (activity instanceof SettingsActivity) {
                ImageView setupIcon = activity.findViewById(R.id.setup_icon_menu);
                setSideMenuNavIconActive(setupIcon);
            } else if (activity instanceof HelpActivity) {
                ImageView helpIcon = activity.findViewById(R.id.help_icon_menu);
                setSideMenuNavIconActive(helpIcon);
            }
        }
    }

    /**
     * Tints the header menu icon with the header font color and replaces the header logo with the
     * image named by SP_HDR_LOGO; activity must be non-null, while either missing view is skipped.
     */
    public static void setHeaderMenu(Activity activity) {
        String hdrFontColor = DataHandler.getStringPreferences(SP_HDR_FONT_COLOR);
        ImageView menuIcon = activity.findViewById(R.id.ivHeaderIcon);
        if (!TextUtils.isEmpty(hdrFontColor) && menuIcon != null) {
            menuIcon.setColorFilter(Color.parseColor(hdrFontColor), PorterDuff.Mode.SRC_IN);
        }

        ImageView logoIcon = activity.findViewById(R.id.ivHeaderLogo);
        String hdrHeaderLogo = DataHandler.getStringPreferences(SP_HDR_LOGO);
        if (!TextUtils.isEmpty(hdrHeaderLogo) && logoIcon != null) {
            // Clears the layout's logo first, so the header shows no logo until the download
            // finishes, and shows none at all if it fails.
            logoIcon.setImageResource(0);
            // submit() starts the request without a view target, so the listener is the only path
            // by which the image reaches logoIcon.
            Glide.with(activity)
                    .asBitmap()
                    .load(hdrHeaderLogo).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself; the logo stays
                            // cleared.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            new BitmapDrawable(activity.getResources(), resource);
                            // The callback is not assumed to run on the main thread, so the view
                            // update is posted there with runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logoIcon.setImageBitmap(TrimBitmap(resource));
                                }
                            });
                            // Returning true tells Glide the result is handled, so it does not
                            // pass the bitmap on to the submit() target.
                            return true;
                        }
                    }).submit();
        }
    }

    /**
     * Sets the header background and then colors the header's direct TextView children with the
     * header font color; a null vg skips both steps.
     */
    public static void setHeaderBackground(ViewGroup vg) {
        if (vg != null) {
            String color = DataHandler.getStringPreferences(SP_HDR_BGD_COLOR);
            if (!TextUtils.isEmpty(color)) {
                int colorValue = Color.parseColor(color);
                vg.setBackgroundColor(colorValue);
            }
        }

        String fontColor = DataHandler.getStringPreferences(SP_HDR_FONT_COLOR);
        if (vg != null && !TextUtils.isEmpty(fontColor)) {
            int fontColorValue = Color.parseColor(fontColor);
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) instanceof TextView) {
                    TextView tv = (TextView) vg.getChildAt(i);
                    tv.setTextColor(fontColorValue);
                }
            }
        }
    }

    /**
     * Sets the background of each direct TextView child, which includes Button and other TextView
     * subclasses; non-text children are skipped and vg must be non-null when a color is stored.
     */
    public static void setButtonColor(ViewGroup vg, String color) {
        if (!TextUtils.isEmpty(color)) {
            int c = Color.parseColor(color);
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) instanceof TextView) {
                    TextView tv = (TextView) vg.getChildAt(i);
                    tv.setBackgroundColor(c);
                }
            }
        }
    }

    /**
     * Colors the view itself rather than its children. Java picks the overload from the static
     * type, so a ViewGroup passed through a View variable lands here.
     */
    public static void setButtonColor(View vg, String color) {
        if (!TextUtils.isEmpty(color)) {
            vg.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * The Std, Alt and Cancel helpers below differ only in the preference key they read; each pair
     * follows the same View versus ViewGroup overload choice as setButtonColor.
     */
    public static void setButtonStdColor(ViewGroup vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR));
    }

    public static void setButtonStdColor(View vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR));
    }

    public static void setButtonAltColor(ViewGroup vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_ALT_COLOR));
    }

    public static void setButtonAltColor(View vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_ALT_COLOR));
    }

    public static void setButtonCancelColor(ViewGroup vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_CANCEL_COLOR));
    }

    public static void setButtonCancelColor(View vg) {
        setButtonColor(vg, DataHandler.getStringPreferences(SP_BUTTON_CANCEL_COLOR));
    }

    /**
     * Inactive body icon tint; setBodyIconColorActive is the same with the active key, and callers
     * switch between them to show state.
     */
    public static void setBodyIconColor(ImageView iv) {
        String color = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR);
        if (!TextUtils.isEmpty(color)) {
            iv.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setBodyIconColorActive(ImageView iv) {
        String color = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR_ACTIVE);
        if (!TextUtils.isEmpty(color)) {
            iv.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the container's own background, not its children's.
     */
    public static void setBodyHighlightColor(ViewGroup vg) {
        String color = DataHandler.getStringPreferences(SP_BODY_HIGHLIGHT_COLOR);
        if (!TextUtils.isEmpty(color)) {
            vg.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Look-up rows reuse the button colors but apply them as text color and icon tint on direct
     * children, through updateLookUpRowColor; a null vg is ignored.
     */
    public static void setLookUpStdColor(ViewGroup vg) {
        if (vg != null) {
            String color = DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR);
            if (!TextUtils.isEmpty(color)) {
                int colorValue = Color.parseColor(color);
                updateLookUpRowColor(vg, colorValue);
            }
        }
    }

    public static void setLookUpAltColor(ViewGroup vg) {
        if (vg != null) {
            String color = DataHandler.getStringPreferences(SP_BUTTON_ALT_COLOR);
            if (!TextUtils.isEmpty(color)) {
                int colorValue = Color.parseColor(color);
                updateLookUpRowColor(vg, colorValue);
            }
        }
    }

    public static void setLookUpCancelColor(ViewGroup vg) {
        if (vg != null) {
            String color = DataHandler.getStringPreferences(SP_BUTTON_CANCEL_COLOR);
            if (!TextUtils.isEmpty(color)) {
                int colorValue = Color.parseColor(color);
                updateLookUpRowColor(vg, colorValue);
            }
        }
    }

    /**
     * Single-view form: an ImageView is tinted, a TextView gets a text color, and any other view
     * type is left unchanged.
     */
    public static void setLookUpStdColor(View vg) {
        String color = DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR);
        if (!TextUtils.isEmpty(color)) {
            int colorValue = Color.parseColor(color);
            if (vg instanceof ImageView) {
                ImageView iv = (ImageView) vg;
                iv.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
            } else if (vg instanceof TextView) {
                TextView tv = (TextView) vg;
                tv.setTextColor(colorValue);
            }
        }
    }

    public static void setStdColor(ViewGroup vg) {
        String color = DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR);
        if (!TextUtils.isEmpty(color)) {
            vg.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Colors the whole length of termsAndCond starting at index 0 of sb, so termsAndCond must be
     * no longer than sb or setSpan throws IndexOutOfBoundsException.
     */
    public static void setSpannableStdColor(Spannable sb, String termsAndCond) {
        String color = DataHandler.getStringPreferences(SP_BUTTON_STD_COLOR);
        if (!TextUtils.isEmpty(color)) {
            int colorValue = Color.parseColor(color);
            // Flags 0 are passed as the span flags argument.
            sb.setSpan(new ForegroundColorSpan(colorValue), 0, termsAndCond.length(), 0);
        }
    }

    public static void setLookUpAltColor(ImageView vg) {
        String color = DataHandler.getStringPreferences(SP_BUTTON_ALT_COLOR);
        if (!TextUtils.isEmpty(color)) {
            vg.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setLookUpCancelColor(ImageView vg) {
        String color = DataHandler.getStringPreferences(SP_BUTTON_CANCEL_COLOR);
        if (!TextUtils.isEmpty(color)) {
            vg.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shared by the three ViewGroup look-up setters; only direct TextView and ImageView children
     * change, and nested layouts inside the row keep their colors.
     */
    private static void updateLookUpRowColor(ViewGroup vg, int colorValue) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof TextView) {
                TextView tv = (TextView) vg.getChildAt(i);
                tv.setTextColor(colorValue);
            } else if (vg.getChildAt(i) instanceof ImageView) {
                ImageView iv = (ImageView) vg.getChildAt(i);
                iv.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void setBodyHighlightColor(ImageView img) {
        String color = DataHandler.getStringPreferences(SP_BODY_HIGHLIGHT_COLOR);
        if (!TextUtils.isEmpty(color)) {
            img.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the active or inactive body icon color from the checked state at call time, so it has
     * to be called again after the button is checked or unchecked to keep the color in step.
     */
    public static void setBodyColorRadioButton(Context activity, androidx.appcompat.widget.AppCompatRadioButton appCompatRadioButton) {
        if (appCompatRadioButton.isChecked()) {
            String bodyIconColorActive = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR_ACTIVE);
            if (!TextUtils.isEmpty(bodyIconColorActive)) {
                setRadioButtonActiveColor(appCompatRadioButton, Color.parseColor(bodyIconColorActive));
            }
        } else {
            String bodyIconColor = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR);
            if (!TextUtils.isEmpty(bodyIconColor)) {
                setRadioButtonInActiveColor(appCompatRadioButton, Color.parseColor(bodyIconColor));
            }
        }
    }

    /**
     * Colors both the label and the radio circle. API 21 and later use the platform tint list;
     * older versions use AppCompat's support tint setter, which is why the RestrictedApi lint
     * check is suppressed.
     */
    @SuppressLint("RestrictedApi")
    private static void setRadioButtonActiveColor(androidx.appcompat.widget.AppCompatRadioButton appCompatRadioButton, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatRadioButton.setTextColor(color);
            appCompatRadioButton.setButtonTintList(ColorStateList.valueOf(color));
        } else {
            appCompatRadioButton.setTextColor(color);
            // compatibility code
            appCompatRadioButton.setSupportButtonTintList(ColorStateList.valueOf(color));
        }
    }

    @SuppressLint("RestrictedApi")
    private static void setRadioButtonInActiveColor(androidx.appcompat.widget.AppCompatRadioButton appCompatRadioButton, int color) {
        // Same steps as setRadioButtonActiveColor; the caller decides which color is passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatRadioButton.setTextColor(color);
            appCompatRadioButton.setButtonTintList(ColorStateList.valueOf(color));
        } else {
            appCompatRadioButton.setTextColor(color);
            appCompatRadioButton.setSupportButtonTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Builds one track tint list covering disabled, checked and every other state.
     */
    public static void setBodyColorSwitch(Context activity, SwitchCompat switchCompat) {
        String inActive = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR);
        String active = DataHandler.getStringPreferences(SP_BODY_ICON_COLOR_ACTIVE);
        if (!TextUtils.isEmpty(active) && !TextUtils.isEmpty(inActive)) {
            // ColorStateList takes the first state set that matches: a disabled switch is white
            // even when checked, an enabled checked switch gets the active color, and the empty
            // set matches everything else, so an enabled unchecked switch gets the inactive color.
            switchCompat.setTrackTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            Color.WHITE,
                            Color.parseColor(active),
                            Color.parseColor(inActive)
                    }
            ));

            // The thumb stays white in every state. The track and thumb are only themed when both
            // the active and the inactive color are stored.
            switchCompat.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    // Crops the fully transparent border off the bitmap.
    public static Bitmap TrimBitmap(Bitmap bmp) {
        // Finds the bounds of content by scanning inward from each edge; a pixel counts as content
        // when its packed ARGB int is nonzero.
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        // Bounds start at 0, and each outer loop stops as soon as its bound becomes nonzero.
        int smallX = 0;
        int largeX = 0;
        int smallY = 0;
        int largeY = 0;

        //TRIM WIDTH - LEFT
        for (int i = 0; i < imgWidth && smallX == 0; i++) {
            // A column is content when any of its pixels is nonzero; the first such column from
            // the left sets smallX.
            for (int j = 0; j < imgHeight; j++) {
                if (bmp.getPixel(i, j) != 0) {
                    smallX = i;
                    break;
                }
            }
        }

        //TRIM WIDTH - RIGHT
        for (int i = imgWidth - 1; i >= 0 && largeX == 0; i--) {
            // Same scan from the right edge; the first column with content sets largeX.
            for (int j = 0; j < imgHeight; j++) {
                if (bmp.getPixel(i, j) != 0) {
                    largeX = i;
                    break;
                }
            }
        }

        //TRIM HEIGHT - TOP
        for (int i = 0; i < imgHeight && smallY == 0; i++) {
            // Rows scanned from the top; the first row with content sets smallY.
            for (int j = 0; j < imgWidth; j++) {
                if (bmp.getPixel(j, i) != 0) {
                    smallY = i;
                    break;
                }
            }
        }

        //TRIM HEIGHT - BOTTOM
        for (int i = imgHeight - 1; i >= 0 && largeY == 0; i--) {
            // Rows scanned from the bottom; the first row with content sets largeY.
            for (int j = 0; j < imgWidth; j++) {
                if (bmp.getPixel(j, i) != 0) {
                    largeY = i;
                    break;
                }
            }
        }

        // Width and height are the differences of the bounds: content in columns 2 to 6 and rows 3
        // to 7 of a 10x10 bitmap gives a 4x4 crop whose top-left corner is at (2,3).
        return Bitmap.createBitmap(bmp, smallX, smallY, largeX - smallX, largeY - smallY);
    }
}
