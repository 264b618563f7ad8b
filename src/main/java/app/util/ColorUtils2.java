/*
 * Colour helpers that work on packed ARGB ints: lightening, darkness tests, alpha replacement and
 * hex formatting, plus a screen-size check. The two cached alpha converters share argbCache.
 * Repeated calls with the same colour and alpha return the stored int instead of rebuilding it.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;

import java.util.Hashtable;

import selmevia.timetracker.AppUtils;

public class ColorUtils2
{
    // Keyed by the colour and the alpha asked for, so each alpha gets its own entry.
    public static Hashtable<Long,Integer> argbCache = new Hashtable<>();
    public static final float ALPHA_FACTOR = 0.2f;

    public static int resolveColor(int color) {
        return AppUtils.adjustColor(color);
    }

    public static int lighten(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Adds 255 × 0.2 = 51 to each channel, caps it at 255, and forces full opacity. For
        // example, (100, 220, 30) becomes (151, 255, 81).
        r = (int) Math.min(255.0, r + 255.0 * ALPHA_FACTOR);
        g = (int) Math.min(255.0, g + 255.0 * ALPHA_FACTOR);
        b = (int) Math.min(255.0, b + 255.0 * ALPHA_FACTOR);
        return Color.argb(255, r, g, b);
    }

    public static boolean isDark(int color) {
        double luminance = 0d;
        long r = (color >> 16) & 0xFF;
        long g = (color >> 8) & 0xFF;
        long b = color & 0xFF;
        // Weights the channels by the Rec. 709 luma coefficients on a 0–255 scale and calls
        // anything under 64 dark. Pure blue scores about 18 and is dark; pure green scores about
        // 182 and is not.
        luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return luminance < 64;
    }

    public static int toAlphaCached(int color, int alpha) {
        // The colour fills the upper bits and alpha the low eight. Alpha must therefore stay
        // within 0–255, or it would overlap the colour's bits and collide with another entry's
        // key.
        long key = ((long) color << 8) | alpha;
        if (argbCache.containsKey(key)) {
            return argbCache.get(key);
        }
        // Drops the input's own alpha before the requested alpha is applied.
        long rgb = color & 0xffffff;
        int red = (int) (rgb >> 16) & 0xff;
        int green = (int) (rgb >> 8) & 0xff;
        int blue = (int) (rgb & 0xff);
        int argb = Color.argb(alpha, red, green, blue);
        argbCache.put(key, argb);
        return argb;
    }

    public boolean isLight(int color)
    {
        return !(1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5);
    }

    public static int replaceAlpha(int color, int newAlpha)
    {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        return Color.argb(newAlpha, red, green , blue);
    }

    public static int withAlpha(@ColorInt int color, @FloatRange(from = 0f, to = 1f) double alpha)
    {
        // The fraction is truncated, not rounded: 0.5 gives alpha 127.
        return Color.argb((int) (alpha*255), (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    public static String toHexString(@ColorInt int argb)
    {
        // Masks off alpha and prints six uppercase hex digits, so 0x80FF8800 gives #FF8800.
        // toHexCode below does the same.
        return String.format("#%06X", (0xFFFFFF & argb));
    }

    public static int toTranslucentCached(@ColorInt int rgb)
    {
        // Uses the same key layout as toAlphaCached with alpha fixed at 168, so toAlphaCached(c,
        // 168) and this method share one cache entry.
        long key = ((long) rgb << 8) | 168;
        if (argbCache.containsKey(key))
        {
            return argbCache.get(key);
        }
        long maskedRgb=rgb & 0xffffff;
        int red = (int) (maskedRgb >> 16) & 0xff;
        int green = (int) (maskedRgb >> 8) & 0xff;
        int blue = (int) (maskedRgb & 0xff);
        final int argb=Color.argb(168,red,green,blue);
        argbCache.put(key,argb);
        return argb;
    }

    public static String toHexCode(@ColorInt int rgb)
    {
        return String.format("#%06X", (0xFFFFFF & rgb));
    }

    public static boolean isLargeScreen(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits, so large and xlarge screens pass while normal and small ones
        // don't.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


}
