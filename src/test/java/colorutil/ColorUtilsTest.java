/*
 * Checks ColorUtils' channel arithmetic with fixed colours, and resolves theme attributes through
 * a themed application context and a view built on it.
 */
package colorutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalrotix.nemonicscan.R;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void colorsBlendAndScaleTheirAlpha() {
        // Halfway between 255 and 0 is 127.5, and the expected 127 shows the fraction is dropped.
        assertEquals(Color.rgb(127, 127, 127), ColorUtils.blendColors(Color.WHITE, Color.BLACK, 0.5f));
        // An opaque foreground hides the background entirely, so red wins.
        assertEquals(Color.RED, ColorUtils.compositeColors(Color.BLUE, Color.RED));
        // The alpha 0xc8 = 200 is scaled by 128/256 to 100 = 0x64, and the RGB channels are left
        // untouched.
        assertEquals(0x64ff0000, ColorUtils.withAlpha(0xc8ff0000, 128));
        assertTrue(ColorUtils.isLightColor(Color.WHITE));
        assertFalse(ColorUtils.isLightColor(Color.TRANSPARENT));
        assertFalse(ColorUtils.isLightColor(Color.BLACK));
    }

    @Test
    public void themeAttributesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme must be set before resolving, or colorAccent would not come from AppTheme.
        context.setTheme(R.style.AppTheme);
        int mango = context.getResources().getColor(R.color.scan_common_mango);
        assertEquals(mango, ColorUtils.resolveColorAttr(context, R.attr.colorAccent, Color.BLACK));
        assertEquals(mango, ColorUtils.resolveNamedColor(context, R.attr.colorAccent, "colorAccent"));
        View view = new View(context);
        assertEquals(mango, ColorUtils.resolveViewColor(view, R.attr.colorAccent));
        // cardBackgroundColor is not resolved from this theme, so the given fallback comes back.
        assertEquals(Color.BLUE, ColorUtils.resolveViewColorOr(view, R.attr.cardBackgroundColor, Color.BLUE));
    }
}
