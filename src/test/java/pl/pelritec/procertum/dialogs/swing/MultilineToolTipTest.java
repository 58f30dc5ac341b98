/*
 * On the Swing event thread, paints a MultilineToolTip holding a two-line text into one image. It
 * paints only the tooltip's text area child, at the same offset over the tooltip background, into
 * a second image. The two images must match pixel for pixel inside the insets, so nothing but the
 * text area may draw text.
 */
package pl.pelritec.procertum.dialogs.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Only the text area draws the tip text; the tooltip itself paints no second copy under it. */
public class MultilineToolTipTest {

    @Test
    public void textIsPaintedOnce() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MultilineToolTip tip = new MultilineToolTip();
            tip.setTipText("Wystawca: CN=Test CA\nWazny do: 2030-01-01");
            Dimension size = tip.getPreferredSize();
            tip.setSize(size);
            // setSize alone does not place children; doLayout runs the BorderLayout, and only then
            // do the text area's getX and getY used below hold its real offset.
            tip.doLayout();
            BufferedImage whole = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = whole.createGraphics();
            tip.paint(g);
            g.dispose();
            Component text = tip.getComponent(0);
            BufferedImage textOnly = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            g = textOnly.createGraphics();
            // The background fill matches what the tooltip paints under its child, so any text the
            // tooltip UI draws itself shows up as differing pixels.
            g.setColor(tip.getBackground());
            g.fillRect(0, 0, size.width, size.height);
            g.translate(text.getX(), text.getY());
            text.paint(g);
            g.dispose();
            Insets insets = tip.getInsets();
            // Only pixels inside the insets are compared, because the border is painted by the
            // tooltip alone and is missing from the text-only image.
            for (int x = insets.left; x < size.width - insets.right; x++) {
                for (int y = insets.top; y < size.height - insets.bottom; y++) {
                    assertEquals("pixel " + x + "," + y, textOnly.getRGB(x, y), whole.getRGB(x, y));
                }
            }
        });
    }
}
