/*
 * Shows a dialog with a tab of JVM system properties and, when a map of library names to minimum
 * versions is given, a first tab that checks those libraries. Both tabs get their models from
 * SystemDialogTableModelFactory. The constructor builds the components and then calls
 * setLibrariesList, which replaces the library model and adds or removes its tab. Escape or the
 * close button disposes the dialog. The copy button writes both tables to the system clipboard as
 * plain text, and Tab in either table moves focus out of the table.
 */
package pl.pelritec.swing.system.dialogs;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.util.SwingUtilities;

/**
 * Okno Java Properties oraz zgodność wymaganych bibliotek DLL 
 *
 */

/**
 * Przykład użycia:
 * 
 * // tworzenie mapy <nazwa biblioteki, wymagana minimalna wersja> <br>
 * Map<String, DLLVersion> map =new HashMap<String, DLLVersion>(); <br>
 * map.put("version.dll", new DLLVersion("1.1.1.1")); <br>
 * 
 * // uruchomienie dialogu, biblioteki będą sprawdzane automatycznie <br>
 * SystemPropertiesDialog dialog = new SystemPropertiesDialog(this, map); <br>
 * dialog.setLocationRelativeTo(this); <br>
 * dialog.setVisible(true); <br>
 * 
 * // uruchomienie dialogu bez sprawdzania bibliotek<br>
 * SystemPropertiesDialog dialog = new SystemPropertiesDialog(this); <br>
 * dialog.setLocationRelativeTo(this); <br>
 * dialog.setVisible(true); <br>
 */
public class SystemPropertiesDialog extends JDialog {//NOPMD

	private static final long serialVersionUID = -6481187596102637260L;
	/**
	 * Private and never reassigned, because setLibrariesList works on its own parameter, so
	 * initComponents always builds the first library model from this empty map.
	 */
	private Map<String, DLLVersion> libraryList = Collections.emptyMap();
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonsPanel;
    private JButton closeButton;
    private JButton copyToClipboardButton;
    private JScrollPane javaPropertiesScrollPane;
    private JTable javaPropertiesTable;
    private JScrollPane librariesScrollPane;
    private JTable librariesTable;
    private JTabbedPane tabbedPane;
    // End of variables declaration//GEN-END:variables
    
    /**
     * Utworzenie nowego okna bez listy DLL
     * @param parent okno nadrzędne java.awt.Frame, może być nullem
     */
    public SystemPropertiesDialog(Frame parent) {
		// Passes a null map, so setLibrariesList leaves out the libraries tab and only the
		// properties tab appears.
		this(parent, true, null);
	}
    
    /**
     * Utworzenie nowego okna wraz z listą DLL
     * @param parent okno nadrzędne java.awt.Frame, może być nullem
     * @param libraryList lista bibliotek
     */
    public SystemPropertiesDialog(Frame parent,	Map<String, DLLVersion> libraryList) {
		this(parent, true, libraryList);
	}
    
	/**
     * Utworzenie instancji okna
	 * @param parent okno nadrzędne java.awt.Frame, może być nullem
     * @param modal czy okno ma być modalne
     * @param libraryList lista bibliotek
	 */
	public SystemPropertiesDialog(Frame parent, boolean modal, Map<String, DLLVersion> libraryList) {
		// initComponents must run before setLibrariesList, which uses tabbedPane and
		// librariesTable. Making closeButton the default button lets Enter close the dialog.
		super(parent, modal);
	    initComponents();
	    setLibrariesList(libraryList);
		SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);
	    getRootPane().setDefaultButton(closeButton);
	}
	

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        librariesScrollPane = new JScrollPane();
        // Painting the viewport in the table background colour makes the empty area below the last
        // row match the rows.
        librariesScrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
        librariesTable = new JTable();
        tabbedPane = new JTabbedPane();
        javaPropertiesScrollPane = new JScrollPane();
        javaPropertiesScrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
        javaPropertiesTable = new JTable();
        buttonsPanel = new JPanel();
        closeButton = new JButton();
        copyToClipboardButton = new JButton();

        librariesScrollPane.setName("librariesScrollPane"); // NOI18N
        librariesScrollPane.setOpaque(false);

        // The libraryList field is still the empty map here, so this model starts empty, and
        // setLibrariesList installs the real one right after initComponents returns.
        librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(libraryList));
        // Zero spacing together with hidden grid lines draws the rows without gaps between cells.
        librariesTable.setIntercellSpacing(new Dimension(0, 0));
        librariesTable.setName("librariesTable"); // NOI18N
        librariesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        librariesTable.setShowHorizontalLines(false);
        librariesTable.setShowVerticalLines(false);
        librariesTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                librariesTableKeyPressed(evt);
            }
        });
        // librariesScrollPane is not added to tabbedPane here; setLibrariesList inserts it as the
        // first tab only when there are libraries to show.
        librariesScrollPane.setViewportView(librariesTable);
        
        librariesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
        
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle"); // NOI18N
        setTitle(bundle.getString("SystemPropertiesDialog.title")); // NOI18N
        setName("Form"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        tabbedPane.setName("tabbedPane"); // NOI18N

        javaPropertiesScrollPane.setName("javaPropertiesScrollPane"); // NOI18N

        // The properties model is built once, so it reflects the system properties as they are
        // when the dialog is created.
        javaPropertiesTable.setModel(SystemDialogTableModelFactory.propertiesModel());
        javaPropertiesTable.setIntercellSpacing(new Dimension(0, 0));
        javaPropertiesTable.setName("javaPropertiesTable"); // NOI18N
        javaPropertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        javaPropertiesTable.setShowHorizontalLines(false);
        javaPropertiesTable.setShowVerticalLines(false);
        // A keystroke on a cell passes focus to the cell editor, but the model's cells are not
        // editable, so no edit starts.
        javaPropertiesTable.setSurrendersFocusOnKeystroke(true);
        javaPropertiesTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                javaPropertiesTableKeyPressed(evt);
            }
        });
        javaPropertiesScrollPane.setViewportView(javaPropertiesTable);

        javaPropertiesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
        
        // Only the properties tab is added at build time; it becomes index 0 when there is no
        // libraries tab.
        tabbedPane.addTab(bundle.getString("SystemPropertiesDialog.javaPropertiesScrollPane.TabConstraints.tabTitle"), javaPropertiesScrollPane); // NOI18N

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        // The tabbed pane takes grid row 0 and all extra space in both directions, so it grows
        // with the dialog while the buttons keep their height.
        getContentPane().add(tabbedPane, gridBagConstraints);

        buttonsPanel.setName("buttonsPanel"); // NOI18N
        buttonsPanel.setLayout(new GridBagLayout());

        closeButton.setText(bundle.getString("SystemPropertiesDialog.closeButton.text")); // NOI18N
        closeButton.setMaximumSize(new Dimension(100, 23));
        closeButton.setMinimumSize(new Dimension(80, 23));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.setPreferredSize(new Dimension(80, 23));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        // The close button sits in column 1 with weightx 1 and anchor EAST, which pushes it to the
        // right edge, while the copy button stays at column 0 on the left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        buttonsPanel.add(closeButton, gridBagConstraints);

        copyToClipboardButton.setText(bundle.getString("SystemPropertiesDialog.copyToClipboardButton.text")); // NOI18N
        copyToClipboardButton.setMaximumSize(new Dimension(165, 23));
        copyToClipboardButton.setMinimumSize(new Dimension(145, 23));
        copyToClipboardButton.setName("copyToClipboardButton"); // NOI18N
        copyToClipboardButton.setPreferredSize(new Dimension(145, 23));
        copyToClipboardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copyToClipboardButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        buttonsPanel.add(copyToClipboardButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        // The buttons panel in row 1 stretches only horizontally, with a 10-pixel margin all
        // around.
        getContentPane().add(buttonsPanel, gridBagConstraints);

        // pack sizes the dialog to the preferred sizes of the tables and buttons set above.
        pack();
	    }// </editor-fold>//GEN-END:initComponents
    
    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed


    private void copyToClipboardButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_copyToClipboardButtonActionPerformed
                                                                        
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String toClipBoard = bundle.getString("SystemPropertiesDialog.title") + "\n\n";
        
        if(librariesTable.getModel().getRowCount() != 0){
            toClipBoard = toClipBoard + bundle.getString("SystemPropertiesDialog.librariesScrollPane.TabConstraints.tabTitle") + ":\n";  
            for (int i = 0; i < librariesTable.getModel().getRowCount(); i++) {
            	toClipBoard = toClipBoard +
                librariesTable.getModel().getValueAt(i, 0) + " = " +  
                librariesTable.getModel().getValueAt(i, 1) + " " +  
                "(" +
                librariesTable.getModel().getValueAt(i, 2) +
                ")\n";
            }
            toClipBoard = toClipBoard + "\n";            
        }
        
        toClipBoard = toClipBoard + bundle.getString("SystemPropertiesDialog.javaPropertiesScrollPane.TabConstraints.tabTitle") + ":\n";        
        for (int i = 0; i < javaPropertiesTable.getModel().getRowCount(); i++) {
        	toClipBoard = toClipBoard +
            javaPropertiesTable.getModel().getValueAt(i, 0) + " = " +  
            javaPropertiesTable.getModel().getValueAt(i, 1) +
            "\n";
        }
        StringSelection contents = new StringSelection(toClipBoard);
        // Passing a null owner means the dialog is not told when another program replaces the
        // clipboard contents.
        clipboard.setContents(contents, null);            
    }//GEN-LAST:event_copyToClipboardButtonActionPerformed

    private void javaPropertiesTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_javaPropertiesTableKeyPressed
        // Catches Tab, which JTable would otherwise use to move between cells, and passes the
        // event to SwingUtilities.transferFocusAndConsume so focus leaves the table.
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            SwingUtilities.transferFocusAndConsume(evt);
        }
    }//GEN-LAST:event_javaPropertiesTableKeyPressed

    private void librariesTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_librariesTableKeyPressed
        // Same Tab handling as the properties table, for the libraries table.
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            SwingUtilities.transferFocusAndConsume(evt);
        }
    }//GEN-LAST:event_librariesTableKeyPressed
    
    
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					// If the system look and feel cannot be set, the exception is ignored and the
					// default look and feel stays.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) { //NOPMD
				}
				
				String data[] = {"version.dll", "kernel32.dll", "wow32.dll", "WMVENCOD.DLL", "crypto3CSP.dll", "winver.exe", "asdfasdf.dll"};
		    	Map map = new HashMap<String, DLLVersion>();
				for(int i = 0; i < data.length; i++) {
					map.put(data[i], new DLLVersion("1.1.1.1"));
				}
		    	SystemPropertiesDialog dialog = new SystemPropertiesDialog(null, map);
            	dialog.pack();
            	dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

				// The two-argument constructor makes the dialog modal, so setVisible blocks until
				// it is closed and the JVM only exits after that.
				System.exit(0);

			}
		});
	}
	
	/**
	 * Ustawia listę bibliotek oraz aktualizuje w związku z tym GUI okna (pokazuje lub ukrywa zakładkę z bibliotekami) 
	 * i wskazuje aktywną zakładkę z bibliotekami 
	 * @param libraryList lista bibliotek
	 */
	public void setLibrariesList(Map<String, DLLVersion> libraryList) {
		// A null map and an empty map are handled the same way. Removing the tab does nothing if
		// it was never added.
		if (libraryList == null || libraryList.isEmpty() == true) {
			tabbedPane.remove(librariesScrollPane);
			// Resetting to an empty model clears earlier rows, so the copy action, which checks
			// the row count, leaves out the libraries section.
			librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(Collections.<String, DLLVersion>emptyMap()));
		}
		else {
			librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(libraryList));
			if (tabbedPane.isAncestorOf(librariesScrollPane) == false) {				
				// add uses the component's name as the tab title, so setTitleAt replaces it with
				// the localized title.
				tabbedPane.add(librariesScrollPane, 0);
				tabbedPane.setTitleAt(0, bundle.getString("SystemPropertiesDialog.librariesScrollPane.TabConstraints.tabTitle"));
			}			
		}
		// Selects the libraries tab when it exists, and otherwise the properties tab, which is
		// then at index 0.
		tabbedPane.setSelectedIndex(0);
	}

}
