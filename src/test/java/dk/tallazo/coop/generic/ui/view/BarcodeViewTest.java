/*
 * Draws BarcodeView for a known EAN-13 number on a Robolectric canvas, then rebuilds the bar
 * pattern from the recorded lines. It compares the result with the expected modules plus nine
 * blank modules on each side.
 */
package dk.tallazo.coop.generic.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Arrays;

import dk.tallazo.coop.generic.Host;

/** BarcodeView with the app's native EAN-13 encoder. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeViewTest {

    /** 5901234123457: start guard, 9 0 1 2 3 4 in L G G L L G (first digit 5), centre, 1 2 3 4 5 7 in R, end guard. */
    private static final String MODULES = "101" + "0001011" + "0100111" + "0110011" + "0010011" + "0111101" + "0011101"
            + "01010" + "1100110" + "1101100" + "1000010" + "1011100" + "1001110" + "1000100" + "101";

    @Test
    public void aKnownNumberIsDrawnAsItsModules() {
        BarcodeView view = new BarcodeView(Host.app());
        view.setLayoutParams(new ViewGroup.LayoutParams(250, 100));
        view.setCode("5901234123457");
        view.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 250, 100);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // 250 px give modules of 2.2 px after 1 px of centring.
        char[] modules = new char[113];
        Arrays.fill(modules, '0');
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            // Each drawn line marks one dark module, and modules never drawn stay '0'. A line's x,
            // less the offset and divided by the module width, gives its index: a line at x = 20.8
            // lands on (20.8 - 1) / 2.2 = 9, the first guard bar.
            modules[Math.round((drawn.getDrawnLine(i).startX - 1) / 2.2f)] = '1';
        }
        assertEquals("000000000" + MODULES + "000000000", new String(modules));
    }
}
