/*
 * Static helpers for colour ints. Theme attributes are resolved to colours through the Material
 * components library, and colours are blended, composited, tested or faded through androidx
 * ColorUtils. blendViewColors chains these steps: it resolves both attributes on a view, then
 * passes them to blendColors, which hands off to compositeColors.
 */
package colorutil;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ColorUtils {

    /**
     * Scales the foreground's own alpha by ratio, then composites the result over the background.
     * For an opaque foreground and ratio 0.4, the alpha becomes round(255 × 0.4) = 102. Ratio is
     * not clamped, so keep it within 0 to 1 to keep the alpha within 0 to 255.
     */
    public static int blendColors(int backgroundColor, int foregroundColor, float ratio) {
        int alpha = Math.round(Color.alpha(foregroundColor) * ratio);
        int adjustedColor = androidx.core.graphics.ColorUtils.setAlphaComponent(foregroundColor, alpha);
        return compositeColors(backgroundColor, adjustedColor);
    }

    public static int blendViewColors(View view, @AttrRes int backgroundAttr, @AttrRes int foregroundAttr, float ratio) {
        return blendColors(
            resolveViewColor(view, backgroundAttr),
            resolveViewColor(view, foregroundAttr),
            ratio
        );
    }

    public static int compositeColors(@ColorInt int backgroundColor, @ColorInt int foregroundColor) {
        // androidx takes the foreground first, so the arguments are swapped here to keep this
        // method's background-first order.
        return androidx.core.graphics.ColorUtils.compositeColors(foregroundColor, backgroundColor);
    }

    public static int resolveColorAttr(Context context, @AttrRes int attr, @ColorInt int fallback) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attr);
        // A null result means the attribute did not resolve in the context's theme, and the
        // caller's fallback is returned.
        return typedValue != null ? typedValue.data : fallback;
    }

    public static int resolveNamedColor(Context context, @AttrRes int attr, String fallbackValue) {
        return MaterialColors.getColor(context, attr, fallbackValue);
    }

    public static int resolveViewColor(View view, @AttrRes int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int resolveViewColorOr(View view, @AttrRes int attr, @ColorInt int fallback) {
        return resolveColorAttr(view.getContext(), attr, fallback);
    }

    public static boolean isLightColor(@ColorInt int color) {
        return color != Color.TRANSPARENT && androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int withAlpha(@ColorInt int color, int alpha) {
        // Multiplies the existing alpha rather than replacing it. With integer division, a colour
        // with alpha 128 and an alpha argument of 128 gets 128 × 128 / 255 = 64.
        int alphaChannel = Color.alpha(color) * alpha / 255;
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alphaChannel);
    }
}
