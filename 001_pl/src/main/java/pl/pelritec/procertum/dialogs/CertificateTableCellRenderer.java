/*
 * Draws each table cell as DefaultTableCellRenderer text inside an empty border with configurable
 * margins. In view column 0 it also shows the row's mini certificate icon when the table model is
 * a CertificateStoreTableModel. Other columns clear the icon, because one renderer component is
 * reused to paint every cell.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renderer komorki tabeli certyfikatów
 *
 */
public class CertificateTableCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Border widths in pixels, passed in this order to BorderFactory.createEmptyBorder for every
     * cell.
     */
    int topMargin;
    int leftMargin;
    int bottomMargin;
    int rightMargin;
    
    public CertificateTableCellRenderer() {
        this.topMargin = 3;
        this.leftMargin =3;
        this.bottomMargin=3;
        this.rightMargin =3;        
    }
 
    public CertificateTableCellRenderer(int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;        
    }

    /**     
     *
     * @param table
     * @param value
     * @param isSelected
     * @param hasFocus
     * @param row
     * @param column
     * 
     * @return
     */
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,            
            int row, int column)
    {
        // The superclass sets the text and the selection colors first, and its border is then
        // replaced by the margin border.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        //border
        setBorder(BorderFactory.createEmptyBorder(topMargin, leftMargin, bottomMargin, rightMargin));
        //ikonka
        
        if(column == 0)
        {            
            // For any other model type column 0 keeps whatever icon was set last, since only
            // non-zero columns clear it.
            TableModel model = table.getModel();
            if (model instanceof CertificateStoreTableModel)
            {                                            
                CertificateStoreTableModel certificateStoreTableModel = (CertificateStoreTableModel) model; 
                // row is the view row, which matches the model's visible-row index only while the
                // JTable does no sorting or filtering of its own.
                setIcon(certificateStoreTableModel.getCertificateMiniIconAt(row));
            }
        }
        else
        {
            setIcon(null);
        }        
        return this;
    }
}
