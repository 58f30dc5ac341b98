package pl.pelritec.procertum.dialogs;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;

/**
 * Class JFCUtils
 *
 * Zbiór metod pomocniczych dla Swinga
 *      getInstance         - tworzy nowa instancje klasy<br>
 *      center              - wysrodkowuje na ekranie<br>
 *      loadImage           - pobiera obrazek (java.awt.Image)<br>
 *      getIconFromClassLoader - pobiera ikone z classloadera <br>
 *      getImage            - pobiera okreslona ikone<br>
 *      getImagePath        - pobiera url do obrazka<br>
 *      getComponentSize    - pobiera rozmiar komponentu<br>
 *      setComponentSize    - rozmiar komponentu na podana wartosc<br>
 *      setMinPrefSize      - ustawia minimalny i preferowany rozmiar komponentu<br>
 *      getFocusedGraphicsConfiguration - pobiera konfiguracje aktualnego okna<br>
 *      getUsableScreenBounds - pobiera rozmiar dostepnego obszaru
 */

public class JFCUtils
{
    private static Logger log = LoggerFactory.getLogger(JFCUtils.class);


    /**
     * Puts the component at the middle of the usable screen area, using a plain 640x480 size when
     * the screen cannot be queried.
     */
    public static void centerOnScreen(Component owner)
    {
	Dimension ds;
	try
	{
	    // The screen size is read inside a privileged block so the call can still work under a
	    // restricted security manager.
	    ds = (Dimension)AccessController.doPrivileged(new PrivilegedAction()
		{
		    public Object run()
		    {
			return getUsableScreenBounds().getSize();
		    }
		});
	}
	catch (AWTError err)
	{
	    ds = new Dimension(640, 480);
	}

	// A component larger than the screen is treated as screen-sized, so the computed corner never
	// goes negative for oversized windows.
	Dimension ownersize = getComponentSize(owner);
	if (ownersize.height > ds.height)
	{
	    ownersize.height = ds.height;
	}
	if (ownersize.width > ds.width)
	{
	    ownersize.width = ds.width;
	}

	owner.setLocation(ds.width / 2 - ownersize.width / 2, ds.height / 2 - ownersize.height / 2);
    }

    /**
     * Centers the component on its parent using the parent's location, without clamping to the
     * screen; a component with no parent is centered on the screen.
     */
    public static void center(Component owner)
    {
	Component parent = owner.getParent();
	if (parent != null)
	{
	    Dimension parentsize = getComponentSize(parent);
	    Dimension ownersize  = getComponentSize(owner);

	    owner.setLocation(parent.getLocation().x + (parentsize.width / 2 - ownersize.width / 2), parent.getLocation().y + (parentsize.height / 2 - ownersize.height / 2));
	}
	else
	{
	    centerOnScreen(owner);
	}
    }

    /**
     * Metoda centrująca podane okno względem komponentu nadrzędnego
     * Jeżeli okno ma przesłonić wyświetlane dane w taki sposób, aby
     * środek okna wypadał na środku komponentu nadrzędnego to należy
     * ustawić rozmiar komponentu nadrzędnego na ekranie, a następnie
     * rozmiar okna.
     *
     * @param owner     komponent nadrzędny
     * @param window    okno do wycentrowania
     */
    public static void centerOnParent(Component owner, Component window)
    {
    	log.trace("centerOnParent start");
    	// In an applet, or without an owner, the window is centered on the screen instead.
    	if ( owner != null && !SystemUtils.IS_APPLET )
    	{
    		log.trace("parent != null");
    		Dimension parentsize = getComponentSize(owner);
    		Dimension ownersize  = getComponentSize(window);

    		// ustalone które ekrany są dostępne
    		Rectangle screenBounds = getUsableScreenBounds(getFocusedGraphicsConfiguration());
    		Dimension screenSize = screenBounds.getSize();

    		log.trace("parentSize = " + parentsize.toString());
    		log.trace("parent location x = " + owner.getLocation().x + ", y = " + owner.getLocation().y);
    		log.trace("windowSize = " + ownersize.toString());
    		log.trace("window location x = " + window.getLocation().x + ", y = " + window.getLocation().y);
    		log.trace("screenSize = " + screenSize.toString());


    		// ustalenie potencjalnego punktu XY osi okna
    		int x = owner.getLocation().x + (parentsize.width / 2 - ownersize.width / 2);
    		int y = owner.getLocation().y + (parentsize.height / 2 - ownersize.height / 2);

    		log.trace("x = " + x + ", y = " + y);

    		// sprawdzenie czy po przesunięciu okno wychodzi poza granice ekranu
    		// wstecz
    		if (x + ownersize.width > screenBounds.x + screenSize.width)
    		{
    			x = screenBounds.x + screenSize.width - ownersize.width;
    		}
    		if (x < screenBounds.x)
    		{
    			x = screenBounds.x;
    		}
    		if (y + ownersize.height > screenBounds.y + screenSize.height)
    		{
    			y = screenBounds.y + screenSize.height - ownersize.height;
    		}
    		if (y < screenBounds.y)
    		{
    			y = screenBounds.y;
    		}
    		log.trace("x = " + x + ", y = " + y);
    		// przesunięcie okna na wyliczone wcześniej miejsce
    		window.setLocation(x, y);
    	}
    	else
    	{
    		log.trace("parent == null lub jestesmy w aplecie");
    		centerOnScreen(window);
    	}
    	log.trace("centerOnParent end");
    }

    /**
     * Metoda wyznaczająca położenie okna przesuniętego kaskadowo
     * względem okna, w którym znajduje się żądany komponent
     *
     * @param owner     komponent do którego są liczone współrzędne
     * @param backX     wartość do przesunięcia okna w osi OX
     * @param backY     wartość do przesunięcia okna w osi OY
     *
     * @return      punkt lewego górnego rogu okna względem komponentu Component
     */
    public static Point getCascadeLocation(Component owner, Integer backX, Integer backY)
    {

    	int x = 0;
    	int y = 0;

    	// komponent aktualnie aktywnego okna
    	Component panel = SwingUtilities.getRoot(owner);
    	// punkt lewego, górnego rogu okna
    	Point p = panel.getLocation();
    	// ustalone które ekrany są dostępne
    	Rectangle screenBounds = getUsableScreenBounds(getFocusedGraphicsConfiguration());
    	Dimension screenSize = screenBounds.getSize();
    	// wielkość rodzica okna
    	Dimension ownerSize = panel.getSize();

    	// sprawdzenie czy po przesunięciu okno wychodzi poza granice ekranu
    	if (ownerSize.width + backX.intValue() + p.x > screenBounds.x + screenSize.width)
    	{
    		x = screenBounds.x + screenSize.width - ownerSize.width;
    	}
    	else
    	{
    		// Left of the screen the offset is dropped and the window is placed at the left edge.
    		if (p.x < screenBounds.x)
    		{
    			x = screenBounds.x;
    		}
    		else
    		{
    			x = p.x + backX.intValue();
    		}
    	}
    	if (ownerSize.height + backY.intValue() + p.y > screenBounds.y + screenSize.height)
    	{
    		y = screenBounds.y + screenSize.height - ownerSize.height;
    		y = y - 60;
    	}
    	else
    	{
    		y = p.y + backY.intValue();
    	}

    	return new Point(x, y);
    }

    /**
     * A missing resource gives an empty image instead of null, so callers never get null back.
     */
    public static Image loadImage(String path)
    {
    	log.debug("Wczytywanie obrazka: " + path);

    	URL url = JFCUtils.class.getClassLoader().getResource(path);
    	Image img = null;

    	if (url != null)
    	{
    		log.debug("Wczytywanie obrazka z URL: {}", url);

    		img = Toolkit.getDefaultToolkit().createImage(url);

    		log.debug("Wczytano obrazek: " + path);
    	}
    	else
    	{
    		log.warn("Nie udało się wczytać obrazka: {}", path);
    		img = Toolkit.getDefaultToolkit().createImage(new byte[0]);
    	}

    	return img;
    }

    /**
     * A missing resource gives an empty icon instead of null.
     */
    public static ImageIcon loadImageIcon(String path)
    {

    	log.debug("Wczytywanie ikony: " + path);

    	URL url = JFCUtils.class.getClassLoader().getResource(path);
    	ImageIcon icon = null;

    	if (url != null)
    	{
    		log.debug("Wczytywanie ikony z URL: {}", url);

    		icon = new ImageIcon(url);

    		log.debug("Wczytano ikonę: " + path);
    	}
    	else
    	{
    		log.warn("Nie udało się wczytać ikony: " + path);
    		icon = new ImageIcon();
    	}

    	return icon;
    }

    /**
     * Pobiera ImageIcon
     * @param imgFile Plik graficzny.
     * @return ImageIcon Obrazek
     */
    public static ImageIcon getImage(String imgFile)
    {

    	URL url = getImagePath(imgFile);
    	if (url != null)
    	{
    		return new ImageIcon(url);
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Tworzy nową instancję klasy
     */
    public static JFCUtils getInstance()
    {
    	return new JFCUtils();
    }

    public ImageIcon getIconFromClassLoader(String path)
    {

    	InputStream is = null;
    	ImageIcon icon = null;

    	try
    	{
    		is = getClass().getClassLoader().getResourceAsStream(path);

    		// jesli InputStream z pliku jest rózny od null to ładuje obrazek
    		if (is != null)
    		{
    			// The whole stream is read into memory; the stream is not closed here, and null is
    			// returned when the resource is missing.
    			icon = new ImageIcon(IOUtils.toByteArray(is));
    		}
    	}
    	catch (IOException io)
    	{
    		log.error("", io);
    	}

    	return icon;
    }

    /**
     * Zwraca url do obrazka
     * @param name - nazwa obrazka
     * @return Obrazek
     */
    public static URL getImagePath(String name)
    {

    	URL url = null;

    	try
    	{
    		url = new File(name).toURI().toURL();
    	}
    	catch (MalformedURLException e)
    	{
    		log.error("", e);
    	}

    	return url;
    }

    /**
     * Pobiera rozmiar komponentu.
     * @param c Komponent.
     * @return Dimension rozmiar komponentu.
     */
    public static Dimension getComponentSize(Component c)
    {

    	if (c == null)
    	{
    		throw new IllegalArgumentException("Component is null");
    	}

    	Dimension d = c.getSize();
    	if (d.width != 0 && d.height != 0)
    	{
    		return d;
    	}

    	d = c.getPreferredSize();
    	if (d.width != 0 && d.height != 0)
    	{
    		return d;
    	}

    	d = c.getMinimumSize();
    	if (d.width != 0 && d.height != 0)
    	{
    		return d;
    	}

    	d = c.getMaximumSize();
    	if (d.width != 0 && d.height != 0)
    	{
    		return d;
    	}

    	return d;
    }

    /*
     * Rozmiar komponentu ustawiony na podana wartosc
     */
    public static void setComponentSize(Component c, Dimension d)
    {
    	if (c == null)
    	{
    		throw new IllegalArgumentException("Component is null");
    	}
    	// All four sizes are set to the same value, so layout managers cannot stretch or shrink
    	// the component.
    	c.setPreferredSize(d);
    	c.setMinimumSize(d);
    	c.setMaximumSize(d);
    	c.setSize(d);
    }

    /*
     * Minimalny i preferowany rozmiar komponentu ustawiony na podana
     * wartosc.
     */
    public static void setMinPrefSize(Component c, int width, int height)
    {
    	setMinPrefSize(c, new Dimension(width, height));
    }

    /*
     * Minimalny i preferowany rozmiar komponentu ustawiony na podana
     * wartosc.
     */
    public static void setMinPrefSize(Component c, Dimension dim)
    {
    	c.setMinimumSize(dim);
    	c.setPreferredSize(dim);
    }

    /*
     * Minimalny, maksymalny i preferowany rozmiar komponentu ustawiony na podana
     * wartosc.
     */
    public static void setMinMaxPrefSize(Component c, Dimension dim)
    {
    	c.setMinimumSize(dim);
    	c.setMaximumSize(dim);
    	c.setPreferredSize(dim);
    }

    /*
     * Configurations for the focused graphics device
     */
    private static GraphicsConfiguration getFocusedGraphicsConfiguration()
    {
    	KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    	Component c = kfm.getFocusOwner();

    	if (c != null)
    	{
    		Window w = SwingUtilities.getWindowAncestor(c);
    		if (w != null)
    		{
    			return w.getGraphicsConfiguration();
    		}
    	}

    	return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    /*
     * Usable display 'window' bounds for the focused graphics device.
     */
    public static Rectangle getUsableScreenBounds()
    {
    	return getUsableScreenBounds(getFocusedGraphicsConfiguration());
    }

    /*
     * Usable display 'window' bounds for the graphics device. That gives you a
     * bounds fully visible by user on the screen.
     * @return Rectangle, containing device bounds.
     * @see GraphicsConfiguration#getBounds()
     * @see Toolkit#getScreenInsets(GraphicsConfiguration)
     */
    public static Rectangle getUsableScreenBounds(GraphicsConfiguration gc)
    {
    	// bez podanej konfiguracji uzywamy domyslnej konfiguracji ekranu
    	if (gc == null)
    	{
    		gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    	}
    	Rectangle retValue = new Rectangle(gc.getBounds());
    	String sInsets = System.getProperty("netbeans.screen.insets");
    	if (sInsets != null)
    	{
    		// The property holds four numbers, top, left, bottom and right, split by commas or
    		// spaces. For example, "10,0,40,0" on a 1080-high screen gives y 10 and height 1080 -
    		// (10 + 40) = 1030. Any other token count leaves the full screen bounds.
    		StringTokenizer st = new StringTokenizer(sInsets, ", ");
    		if (st.countTokens() == 4)
    		{
    			try
    			{
    				// A bad number stops parsing partway, so fields already assigned stay changed.
    				retValue.y      = Integer.parseInt(st.nextToken());
    				retValue.x      = Integer.parseInt(st.nextToken());
    				retValue.height -= retValue.y + Integer.parseInt(st.nextToken());
    				retValue.width  -= retValue.x + Integer.parseInt(st.nextToken());
    			}
    			catch (NumberFormatException nfe)
    			{
    				log.warn("", nfe);
    			}
    		}
    		return retValue;
    	}
    	sInsets = System.getProperty("netbeans.taskbar.height"); // NOI18N
    	if (sInsets != null)
    	{
    		// The property value is used as the name of another system property holding the
    		// height, and 0 is used when that property is missing.
    		retValue.height -= Integer.getInteger(sInsets, 0).intValue();
    		return retValue;
    	}

    	// compute adjusted width & height
    	try
    	{
    		// ask toolkit for insets
    		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    		// adjust y bound
    		retValue.y += screenInsets.top;
    		// adjust x bound
    		retValue.x += screenInsets.left;
    		// adjust height bound
    		retValue.height -= (screenInsets.top + screenInsets.bottom);
    		// adjust width bound
    		retValue.width -= (screenInsets.left + screenInsets.right);
    	}
    	catch (Exception ex)
    	{
    		log.warn("", ex);
    	}

    	return retValue;
   }
}
