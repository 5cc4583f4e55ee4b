package com.lanravo.util;

import android.graphics.Typeface;
import android.text.Spanned;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.model.Tournament;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import static org.junit.Assert.assertEquals;

/**
 * A Z fee (versus screen, results screen, stream rows: the skz_*_z fee strings) shows the Z symbol
 * for its "Z", drawn in the symbol font from the assets.
 */
public class FontManagerTest extends ServerTestCase {

    @Test
    public void theZOfAZFeeBecomesTheZSymbolInTheSymbolFont() {
        createUserAndLogIn();
        Tournament duel = call(Tournament.class, callback -> api.api().getTournament("z-duel", callback));
        VersusFragment versus = VersusFragment.newInstance(duel, null);
        versus.show(activity.getSupportFragmentManager(), "vs");
        idle();

        Spanned fee = (Spanned) ((TextView) versus.getDialog().findViewById(R.id.skz_game_fee)).getText();
        // "Entry: 50 " is ten chars, so the symbol, a surrogate pair, takes indices 10 and 11 and
        // the span ends at 12.
        assertEquals("Entry: 50 \uD83C\uDD69", fee.toString());
        FontManager.AssetTypefaceSpan[] fonts = fee.getSpans(0, fee.length(), FontManager.AssetTypefaceSpan.class);
        // The rest of the text has no font span.
        assertEquals(1, fonts.length);
        // Both chars of the symbol's surrogate pair, and only they, are in the symbol font.
        assertEquals(10, fee.getSpanStart(fonts[0]));
        assertEquals(12, fee.getSpanEnd(fonts[0]));
        Typeface symbol = fonts[0].getTypeface();
        // Robolectric's shadow keeps the asset path as the typeface's family name.
        assertEquals("fonts/symbola.otf", ((ShadowTypeface) Shadow.extract(symbol)).getFontDescription().getFamilyName());
    }
}
