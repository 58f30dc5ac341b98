/*
 * Tree node that adds an optional icon, label, SignatureInfo and status text to a
 * DefaultMutableTreeNode; the tree panels set these values and the renderer reads the icon and
 * display name.
 */
package pl.pelritec.procertum.dialogs.trees;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import pl.pelritec.procertum.SignatureInfo;

class InfoTreeNode extends DefaultMutableTreeNode {
	
	protected Icon icon;
	protected String label;
	private SignatureInfo signatureInfo;
	private String statusText;

	public InfoTreeNode(String name, SignatureInfo si) {
		super(name);
		setSignatureInfo(si);
	}

	public SignatureInfo getSignatureInfo() {
		return signatureInfo;
	}

	public void setSignatureInfo(SignatureInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

		
	public InfoTreeNode() {
		this(null);
	}
	
    /**
     * Nodes built through this constructor allow children and start with no icon.
     */
    public InfoTreeNode(Object userObject) {
    	this(userObject, true, null);
    }
    
    public InfoTreeNode(Object userObject, boolean allowsChildren, Icon icon) {
    	super(userObject, allowsChildren);
	    this.icon = icon;
    }
    
    public void setIcon(Icon icon){
    	this.icon = icon;
    }
    
    public Icon getIcon(){
    	return icon;
    }
    /**
     * Gets the display name of the icon, or null if it doesn't have a name 
     */
    public String getDisplayName() {
    	
    	// An explicit label takes precedence; otherwise the text after the last dot of the user
    	// object's string is returned, so a.b.Folder gives Folder, and a name without a dot gives
    	// null.
    	if(this.label != null){
    		return this.label;
    	}
    	String resultName = null;
		
    	String nodeObject = userObject.toString();
		int index = nodeObject.lastIndexOf(".");
		if (index != -1) {
			resultName = nodeObject.substring(index + 1);
		}
		return resultName;
	}
    
    public void setLabel(String label){
    	this.label = label;
    }
    
    public void setStatusText(String statusText){
    	this.statusText = statusText;
    }
    
    public String getStatusText(){
    	return statusText;
    }
    
}
