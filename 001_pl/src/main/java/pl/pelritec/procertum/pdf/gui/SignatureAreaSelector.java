package pl.pelritec.procertum.pdf.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

/**
 * Panel wyboru miejsca wizualizacji podpisu w dokumencie PDF: wybor strony i zaznaczenie myszka
 * prostokata na obrysie strony (w proporcjach strony dokumentu).
 */
public class SignatureAreaSelector extends JPanel {

    private static final long serialVersionUID = 1L;
    /** wysokosc obrysu strony na ekranie w pikselach */
    private static final int PAGE_VIEW_HEIGHT = 560;

    /**
     * Value, minimum, maximum and step are 1 until a document is loaded and the maximum is raised
     * to its page count.
     */
    private final SpinnerNumberModel pageModel = new SpinnerNumberModel(1, 1, 1, 1);
    private final PageView pageView = new PageView();
    /**
     * A4 in PDF points (595 x 842) is used until a document is read.
     */
    private Rectangle[] pageSizes = new Rectangle[] {new Rectangle(595, 842)};
    private String signerCommonName = "";
    /** zaznaczenie we wspolrzednych ekranu (x1, y1, x2, y2) lub null */
    private int[] selection;

    public SignatureAreaSelector() {
        super(new BorderLayout(5, 5));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Strona:"));
        JSpinner pageSpinner = new JSpinner(pageModel);
        pageSpinner.addChangeListener(e -> {
            // The selection is in screen pixels at the previous page's scale, so it is dropped
            // when the page changes.
            selection = null;
            pageView.revalidate();
            pageView.repaint();
        });
        top.add(pageSpinner);
        top.add(new JLabel("Zaznacz myszką miejsce podpisu na stronie."));
        add(top, BorderLayout.NORTH);
        add(pageView, BorderLayout.CENTER);
    }

    public void setSignerCommonName(String signerCommonName) {
        this.signerCommonName = null == signerCommonName ? "" : signerCommonName;
    }

    /**
     * Wczytuje rozmiary stron dokumentu. Gdy dokumentu nie da sie odczytac, pozostaje jedna strona A4.
     */
    public void setSelectedDocument(InputStream document) {
        try {
            PdfReader reader = new PdfReader(document);
            pageSizes = new Rectangle[reader.getNumberOfPages()];
            for (int i = 0; i < pageSizes.length; i++) {
                pageSizes[i] = reader.getPageSize(i + 1);
            }
        } catch (IOException e) {
            // Any read error falls back to a single A4 page.
            pageSizes = new Rectangle[] {new Rectangle(595, 842)};
        }
        // The maximum is raised or lowered first, then the value is reset to 1, so the page is
        // always within the new page count.
        pageModel.setMaximum(pageSizes.length);
        pageModel.setValue(1);
        selection = null;
        pageView.revalidate();
        repaint();
    }

    public int getSelectedPageNo() {
        return pageModel.getNumber().intValue();
    }

    private Rectangle currentPage() {
        return pageSizes[getSelectedPageNo() - 1];
    }

    private double scale() {
        // Float division, so the page always fills 560 pixels of height. For A4: 560 / 842 ≈
        // 0.665, so 595 points become about 395 pixels wide.
        return PAGE_VIEW_HEIGHT / currentPage().getHeight();
    }

    /**
     * @return zaznaczony prostokat we wspolrzednych strony PDF (poczatek w lewym dolnym rogu) lub
     *         null gdy nic nie zaznaczono
     */
    public Rectangle getSelectedArea() {
        // A plain click gives a zero-width or zero-height selection, which counts as no selection.
        if (null == selection || selection[0] == selection[2] || selection[1] == selection[3]) {
            return null;
        }
        double s = scale();
        Rectangle page = currentPage();
        // Screen x runs the same way as PDF x, so dividing by the scale is enough.
        float llx = (float) (Math.min(selection[0], selection[2]) / s);
        float urx = (float) (Math.max(selection[0], selection[2]) / s);
        // Screen y grows downward and PDF y grows upward, so y is flipped. On A4, a selection from
        // 100 to 200 pixels gives ury ≈ 842 - 150.4 = 691.6 and lly ≈ 842 - 300.7 = 541.3.
        float ury = page.getHeight() - (float) (Math.min(selection[1], selection[3]) / s);
        float lly = page.getHeight() - (float) (Math.max(selection[1], selection[3]) / s);
        return new Rectangle(llx, lly, urx, ury);
    }

    /**
     * @return obraz wizualizacji podpisu (nazwa podpisujacego) o proporcjach zaznaczenia lub null
     *         gdy nic nie zaznaczono
     */
    public BufferedImage getSelectedImage() {
        Rectangle area = getSelectedArea();
        // Without a signer name there is nothing to draw, so the result is null.
        if (null == area || signerCommonName.isEmpty()) {
            return null;
        }
        // Twice the area's size in points, at least 1 pixel. A 100 x 40 area gives a 200 x 80
        // image.
        int w = Math.max(1, Math.round(area.getWidth() * 2));
        int h = Math.max(1, Math.round(area.getHeight() * 2));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        // Inset by 1 so the 2-pixel stroke stays inside the image.
        g.drawRect(1, 1, w - 3, h - 3);
        // The starting size is a quarter of the height, but never below 8. An 80-pixel-high image
        // starts at 20.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, h / 4));
        // Shrinks one point at a time until the name fits with 5 pixels free on each side. It
        // stops at 8 even if the name still does not fit.
        while (font.getSize() > 8 && g.getFontMetrics(font).stringWidth(signerCommonName) > w - 10) {
            font = font.deriveFont((float) font.getSize() - 1);
        }
        g.setFont(font);
        // The baseline is set to (h + ascent) / 2, which centres the text vertically.
        g.drawString(signerCommonName, 5, (h + g.getFontMetrics().getAscent()) / 2);
        g.dispose();
        return image;
    }

    /** Obrys strony z zaznaczeniem */
    private class PageView extends JPanel {

        private static final long serialVersionUID = 1L;

        PageView() {
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A press starts a new zero-size selection, and dragging moves only its second
                    // corner.
                    selection = new int[] {clampX(e.getX()), clampY(e.getY()), clampX(e.getX()), clampY(e.getY())};
                    repaint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (null != selection) {
                        selection[2] = clampX(e.getX());
                        selection[3] = clampY(e.getY());
                        repaint();
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private int clampX(int x) {
            // Clamping keeps both corners inside the page outline, so the area never extends past
            // the page.
            return Math.max(0, Math.min(x, (int) (currentPage().getWidth() * scale())));
        }

        private int clampY(int y) {
            return Math.max(0, Math.min(y, PAGE_VIEW_HEIGHT));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension((int) (currentPage().getWidth() * scale()) + 1, PAGE_VIEW_HEIGHT + 1);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int w = (int) (currentPage().getWidth() * scale());
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, PAGE_VIEW_HEIGHT);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, w, PAGE_VIEW_HEIGHT);
            if (null != selection) {
                int x = Math.min(selection[0], selection[2]);
                int y = Math.min(selection[1], selection[3]);
                g.setColor(new Color(0, 0, 255, 60));
                g.fillRect(x, y, Math.abs(selection[2] - selection[0]), Math.abs(selection[3] - selection[1]));
                g.setColor(Color.BLUE);
                g.drawRect(x, y, Math.abs(selection[2] - selection[0]), Math.abs(selection[3] - selection[1]));
            }
        }
    }
}
