/*
 * Static helpers for Android views. They cover typed view lookup with optional click wiring and
 * HTML text that can embed drawable resources. They also show and hide views and the soft
 * keyboard, check orientation, and abbreviate large numbers with K/M/B/T suffixes.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import timber.log.Timber;

public final class ViewUtils {
  /**
   * Throwing here blocks instantiation even from within the package, where the package-private
   * constructor would otherwise be reachable.
   */
  ViewUtils() {
    throw new RuntimeException("ViewUtils is intended to be used statically");
  }

  public static <T extends View> T byId(Activity activity, int id) {
    // Unchecked cast: a wrong target type surfaces as ClassCastException at the caller's
    // assignment, not here.
    return (T)activity.findViewById(id);
  }

  public static <T extends View> T byId(View view, int id) {
    return (T)view.findViewById(id);
  }

  public static <T extends View> T byIdWithClick(Activity view, int id, View.OnClickListener listener) {
    T button = byId(view, id);
    if (button != null)
      button.setOnClickListener(listener);
    return button;
  }

  public static <T extends View> T byIdWithClick(View view, int id, View.OnClickListener listener) {
    T button = byId(view, id);
    if (button != null)
      button.setOnClickListener(listener);
    return button;
  }

  /**
   * The Integer arguments fill the resource's format placeholders before the HTML is parsed.
   */
  public static void fromHtml(final TextView view, final int resId, Integer... args) {
    fromHtml(view, view.getContext().getString(resId, (Object[])args));
  }

  public static void fromHtml(final TextView view, final String text) {
    fromHtml(view, text, Gravity.TOP);
  }

  public static void fromHtml(final TextView view, final String text, final int gravity) {
    // Image tags are resolved by treating the src attribute as a numeric drawable resource id,
    // e.g. <img src="2130837504"/>.
    view.setText(Html.fromHtml(text, new Html.ImageGetter() {
      @Override
      public Drawable getDrawable(String source) {
        Drawable drawable = null;
        try {
          // If parsing or lookup fails, the exception is caught before assignment, so null is
          // returned for that image.
          drawable = view.getContext().getResources().getDrawable(Integer.parseInt(source));
          if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            bitmapDrawable.setGravity(gravity);
          }

          // Extend the drawable's height by the font descent
          int heightOffset = 0;
          if (view.getPaint() != null) {
            heightOffset = view.getPaint().getFontMetricsInt().descent;
          }
          // The added descent keeps the image's bottom from being clipped by the line's descent
          // area.
          drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + heightOffset);
        } catch (Resources.NotFoundException e) {
          Timber.e(e, "Image not found. Check the ID.");
        } catch (NumberFormatException e) {
          Timber.e(e, "Source string not a valid resource ID.");
        }
        return drawable;
      }
    }, null));
  }

  /**
   * A single int argument resolves to the gravity overload above, not this one, because Java tries
   * non-varargs overloads first.
   */
  public static void fromHtml(final TextView view, final String text, final Integer... args) {
    fromHtml(view, String.format(text, (Object[])args));
  }

  public static int getTierImage(int tier) {
    // Only tiers 2, 3, 4 and 6 have their own medal; every other value, including 5 and 0, gets
    // the 1x medal.
    switch (tier) {
      case 2:
        return R.drawable.ic_2x_tier_medal;
      case 3:
        return R.drawable.ic_3x_tier_medal;
      case 4:
        return R.drawable.ic_4x_tier_medal;
      case 6:
        return R.drawable.ic_6x_tier_medal;
      default:
        return R.drawable.ic_1x_tier_medal;
    }
  }

  public static void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static boolean isPortrait(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  public static boolean isPortrait(View view) {
    return isPortrait(view.getContext());
}
  public static void placeholderToast(Context context, String placeholderText) {
    Toast.makeText(context, placeholderText, Toast.LENGTH_SHORT).show();
  }

  /**
   * Each range keeps three significant digits by flooring, not rounding. For example, 12345 falls
   * in the 10K-99.9K branch: floor(123.45)=123, then 12.3, giving "12.3K".
   */
  public static String roundDown3SigFigs(double num) {
    String jackpotText;
    String jackpotTextUnit;
    if (num < 1000.0) { // 0 - 999
      jackpotText = String.format("%.0f", num);
      jackpotTextUnit = ""; // No abbreviation
    } else if (num < 10000.0) { // ~ 1K - 9.99K
      jackpotText = String.format("%.2f", Math.floor(num / 10.0) / 100.0);
      jackpotTextUnit = "K";
    } else if (num < 100000.0) { // ~ 10K - 99.9K
      jackpotText = String.format("%.1f", Math.floor(num / 100.0) / 10.0);
      jackpotTextUnit = "K";
    } else if (num < 1000000.0) { // ~ 100K - 999K
      jackpotText = String.format("%.0f", Math.floor(num / 1000.0));
      jackpotTextUnit = "K";
    } else if (num < 10000000.0) { // 1M - 9.99M
      jackpotText = String.format("%.2f", Math.floor(num / 10000.0) / 100.0);
      jackpotTextUnit = "M";
    } else if (num < 100000000.0) { // ~ 10M - 99.9M
      jackpotText = String.format("%.1f", Math.floor(num / 100000.0) / 10.0);
      jackpotTextUnit = "M";
    } else if (num < 1000000000.0) { // ~ 100M - 999M
      jackpotText = String.format("%.0f", Math.floor(num / 1000000.0));
      jackpotTextUnit = "M";
    } else if (num < 10000000000.0) { // ~ 1B - 9.99B
      jackpotText = String.format("%.2f", Math.floor(num / 10000000.0) / 100.0);
      jackpotTextUnit = "B";
    } else if (num < 100000000000.0) { // ~ 10B - 99.9B
      jackpotText = String.format("%.1f", Math.floor(num / 100000000.0) / 10.0);
      jackpotTextUnit = "B";
    } else if (num < 1000000000000.0) { // ~ 100B - 999B
      jackpotText = String.format("%.0f", Math.floor(num / 1000000000.0));
      jackpotTextUnit = "B";
    } else { // 1T and above
      jackpotText = String.format("%.2f", Math.floor(num / 10000000000.0) / 100.0);
      jackpotTextUnit = "T";
    }
    // Remove extra decimals if necessary
    if (jackpotText.contains(".")) {
      if (jackpotText.endsWith(".00")) {
        jackpotText = jackpotText.substring(0, 1);
      } else if (jackpotText.endsWith(".0")) {
        jackpotText = jackpotText.substring(0, 2);
      } else if (jackpotText.endsWith("0")) {
        jackpotText = jackpotText.substring(0, 3);
      }
    }
    return jackpotText + jackpotTextUnit;
  }

  public static void show(View view, boolean show) {
    // GONE rather than INVISIBLE, so a hidden view also gives up its layout space; a null view is
    // ignored.
    int visibility = show ? View.VISIBLE : View.GONE;
    if (view != null)
      view.setVisibility(visibility);
  }

  public static void showKeyboard(View view) {
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // The flag 1 equals InputMethodManager.SHOW_IMPLICIT, a request that the system may decline.
      inputManager.showSoftInput(view, 1);
    }
  }

  /**
   * Provides empty before and after callbacks, so a subclass only implements onTextChanged.
   */
  public static abstract class TextChangedListener implements TextWatcher {
    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
  }
}
