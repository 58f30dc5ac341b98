/*
 * Draws tree rows with the icon stored on each InfoTreeNode. Without one, it looks up the node's
 * display name in a Hashtable held in the tree's JTree.icons client property, and otherwise keeps
 * the default look.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class TreeNodeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -1429420909423371784L;

	public TreeNodeRenderer() {
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		
		// The superclass sets the text and default icons first, so the icons set below override
		// them; every value passed in must be an InfoTreeNode.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		setFocusable(false);
        Icon icon = ((InfoTreeNode) value).getIcon();
        if(icon == null){
        	Hashtable icons = (Hashtable)tree.getClientProperty("JTree.icons");
        	String nodeName = ((InfoTreeNode)value).getDisplayName();
        	if(icons != null && nodeName != null){
        		Icon retIcon = (Icon)icons.get(nodeName);
        		if(retIcon != null){
        			setIcon(retIcon);
        			setDisabledIcon(retIcon);    			
        		}
        	}
        }else{
        	setIcon(icon);
        	setDisabledIcon(icon);        	
        }

		
		return this;
	}
}
