/*
 * Shows a certification path as a chain of nested nodes, with the top issuer uppermost and the end
 * certificate as the deepest leaf, each carrying a status icon and status text. setCert asks the
 * shared store manager for the path, falls back to a single node when none is found, and rebuilds
 * the JTree inside the panel. The CertificationPath constructor builds from the given path
 * directly. Selection events map the chosen node back to its certificate in the path and notify an
 * optional callback.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.CertificateInfoHelpers;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class CertificateTree extends JPanel implements TreeSelectionListener {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateTree.class);
    
    private CertificationPath certificationPath;
    
    protected JTree tree;
    
    private String selectedNode;
    
    private X509Certificate selectedCertificate;
    private X509Certificate currentCertificate;
    
    private CertSelectionCallback selectionCallback;
    
    /**
     * Holds the exception from the last failed path lookup in setCert; while it is set, status
     * texts report it and the callback is not invoked.
     */
    private Exception buildPathError = null;
    
    /**
     * Status icons are loaded once per class and shared by every instance.
     */
    private static Icon warningIcon = null;
    private static Icon errorIcon = null;
    private static Icon certIcon = null;
    private static Icon qualifiedCertIcon = null;
    
    private ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    
    static {
        initIcons();
    }

    /**
     * Tworzy nowy komponent drzewa dla wybranego certyfikatu. Drzewo zawiera kompletną ścieżke certyfikacji do roota.
     * 
     * @param cert
     *            - certyfikat, dla którego zbudowane zostanie drzewo hierarchii
     * @param callback
     *            - obiekt z metodą wywoływaną przy zmianie zaznaczonego węzła (może być <code>null</code>)
     */
    public CertificateTree(X509Certificate cert, CertSelectionCallback callback) {
        super(new BorderLayout());
        this.selectionCallback = callback;

        // Builds the first tree; tree is still null here, so nothing is removed beforehand.
        setCert(cert);
    }    
    
    /**
     * Tworzy nowy komponent drzewa dla wybranej ścieżki certyfikacji.
     * 
     * @param certPath
     */
    public CertificateTree(CertificationPath certPath) {
        super(new BorderLayout());
        this.certificationPath = certPath;
        
        // No lookup happens in this constructor, so buildPathError stays null and the given path
        // alone decides each node's status.
        tree = createTree(buildPathNodes(certPath));
        
        add(new JScrollPane(tree),BorderLayout.CENTER);
    }
    
    private JTree createTree(InfoTreeNode root){
        JTree tree = new JTree(root);
        // A toggle count of -1 together with the collapse veto below keeps rows expanded, so the
        // last row stays the end certificate for getEndCertStatusString.
        tree.setToggleClickCount(-1);
        DefaultTreeSelectionModel tsm = new DefaultTreeSelectionModel();
        tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(tsm);

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                // brak reakcji
            }
            
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // Every collapse request is refused, so the user cannot fold the chain.
                throw new ExpandVetoException(event);
            }
        });

        //Listen for when the selection changes.
        tree.addTreeSelectionListener(this);

        tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        tree.setRootVisible(false);
        tree.setFocusable(false);

        // getRowCount is re-read on each pass, so rows that appear after expanding a level are
        // expanded too; a three-certificate chain ends with rows 0 to 2 all open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }

        tree.setCellRenderer(new TreeNodeRenderer());
        tree.setShowsRootHandles(false);
        return tree;
    }

    private static void initIcons() {
        warningIcon = JFCUtils.getInstance().getIconFromClassLoader(
                "pl/pelritec/procertum/resources/images/cert_warning_mini.png");
        errorIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
        certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        qualifiedCertIcon = JFCUtils.getInstance().getIconFromClassLoader(
                "pl/pelritec/procertum/resources/images/cert_mini_q.png");
    }
    
    
    /**
     * 
     * @return ścieżka certyfikacji dla certyfikatu, który był wybrany przy tworzeniu komponentu
     */
    public CertificationPath getPath() {
        return certificationPath;
    }

    /**
     * 
     * @param path ścieżka certyfikacji
     */
    public void setPath(CertificationPath path) {
        certificationPath = path;
    }

    
    /**
     * 
     * @return certyfikat wybrany do budowy drzewa
     */
    public X509Certificate getCert() {
        return currentCertificate;
    }
    
    /**
     * 
     * @param cert certyfikat, dla którego budowane jest drzewo
     */
    public void setCert(X509Certificate cert) {
        // Replaces the whole tree: old components are removed, a path is looked up for a non-null
        // certificate, and a fresh JTree is added; a null certificate yields a tree with no rows.
        this.currentCertificate = cert;
        InfoTreeNode root = null;
        Icon statusIcon = null;
        if (tree != null) {
            removeAll();
        }
        if (this.currentCertificate != null) {
            // Results from any earlier certificate are reset before the new lookup.
            certificationPath = null;
            buildPathError = null;
            try {
                // On failure certificationPath stays null, so only the new certificate itself is
                // shown.
                certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(currentCertificate);
            } catch (Exception e) {
                logger.error("Błąd podczas budowania ścieżki certyfikacji", e);
                // buildPathError is reset on the next setCert call, so a failure affects only
                // this certificate's status text and callbacks.
                buildPathError = e;
            }

            // The date check and icon chosen here are used only by the single-node fallback; a
            // found path recomputes status per certificate.
            boolean endCertDateValid = CertificateInfoHelpers.certDateValid(cert);

            if (!endCertDateValid) {
                statusIcon = errorIcon;
            } else {
                // A date-valid certificate without a path still gets a warning icon, since its
                // issuers could not be checked.
                statusIcon = warningIcon;
            }

            if (certificationPath == null) {
                String statusText;
                // certValid is passed as false, so without a stored error the text becomes certBad
                // or issuerCertBad, never buildPathSuccess.
                statusText = buildStatusMessage(endCertDateValid, false, buildPathError);
                
                root = createCertificateRoot(currentCertificate, statusIcon, statusText);
            } else {
                root = buildPathNodes(certificationPath);
            }
        }
        
        tree = createTree(root);
        
        add(new JScrollPane(tree),BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public Exception getBuildPathError() {
        return buildPathError;
    }

    /**
     * 
     * @return String text zaznaczonego na drzewie węzła (najczęściej nazwa zaznaczonego certyfikatu)
     */
    public String getSelectedNode() {
        return selectedNode;
    }

    
    /**
     * 
     * @return X509Certificate zaznaczonego na drzewie certyfikatu
     */
    public X509Certificate getSelectedCertificate() {
        return selectedCertificate;
    }
    
    
    /**
     * Walks the path from its last element (the top issuer) down to index 0 (the end certificate),
     * hanging each node under the previous one. Example: in the path [end, intermediate, root]
     * with the root expired, the root gets errorIcon and certBad. Then intermediateValid turns
     * false, so the intermediate and end nodes get warningIcon and, if their own dates are valid,
     * issuerCertBad.
     */
    private InfoTreeNode buildPathNodes(CertificationPath certPath) {

        InfoTreeNode currentNode = new InfoTreeNode("Path");

        InfoTreeNode workingNode = currentNode;
        if (certPath != null) {
            Vector certs = certPath.getPath();
            boolean intermediateValid = true;
            for (int i = certs.size() - 1; i > -1; i--) {
                // certValid is false once any issuer above this node is invalid or out of date.
                boolean certValid = intermediateValid;
                X509Certificate currentCert = (X509Certificate) certs.get(i);
                boolean certDateValid = CertificateInfoHelpers.certDateValid(currentCert);

                Icon statusIcon = null;

                if (intermediateValid == false) {
                    statusIcon = warningIcon;
                } else if(certDateValid == false) {
                    statusIcon = errorIcon;
                } else {
                    // The path of currentCertificate is looked up again for each valid node; a
                    // PKIException leaves endCertQ false, so the plain certificate icon is used.
                    boolean endCertQ = false;
                    UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();
                    try {
                        CertificationPath path = manager.getCertificationPath(currentCertificate);
                        endCertQ = path.isQualified();
                    } catch (PKIException e) {
                    }
                    if (endCertQ) {
                        statusIcon = qualifiedCertIcon;
                    } else {
                        statusIcon = certIcon;
                    }
                }
                // Validity only passes downwards: once it is false, every later, lower node gets
                // the warning icon.
                intermediateValid = certValid && certDateValid;

                String statusText;
                statusText = buildStatusMessage(certDateValid, certValid, buildPathError);

                workingNode = addCertificateNode(currentCert, workingNode, statusIcon, statusText);
                
            }
        }
        return currentNode;
    }

    /**
     * A stored path-building error overrides both flags and appends the exception message on a new
     * line; otherwise an out-of-date certificate takes precedence over a bad issuer.
     */
    private String buildStatusMessage(boolean certDateValid, boolean certValid, Exception buildPathError2) {
        String result = "";
        if (getBuildPathError() != null) {
            result = messages.getString("buildPathError");
            result += "\n" + getBuildPathError().getMessage();
        } else {
            if (!certDateValid) {
                result = messages.getString("certBad");
            } else {
                if (!certValid) {
                    result = messages.getString("issuerCertBad");
                } else {
                    result = messages.getString("buildPathSuccess");
                }
            }
        }
        return result;
    }

    /**
     * Returns the new node so the caller can hang the next certificate beneath it.
     */
    private InfoTreeNode addCertificateNode(X509Certificate cert, InfoTreeNode parent, Icon certIcon, String statusMessage) {
        String nick = CertificateInfoUtil.getSubjectFriendlyName(cert);
        InfoTreeNode child = new InfoTreeNode(nick);
        child.setIcon(certIcon);
        child.setStatusText(statusMessage);
        parent.add(child);
        return child;
    }
    
    /**
     * Used when no path exists: a hidden Path root with one certificate node, the same shape as a
     * one-element chain.
     */
    private InfoTreeNode createCertificateRoot(X509Certificate cert, Icon certIcon, String statusMessage) {
        InfoTreeNode root = new InfoTreeNode("Path");
        String nick = CertificateInfoUtil.getSubjectFriendlyName(cert);
        InfoTreeNode child = new InfoTreeNode(nick);
        child.setIcon(certIcon);
        child.setStatusText(statusMessage);
        root.add(child);
        return root;
    }

    //Required by TreeSelectionListener interface.
    public void valueChanged(TreeSelectionEvent e) {
        if (tree.getLastSelectedPathComponent() != null) {
            // select fires for any selected node, and deselect follows when that node is the
            // tree's own certificate, so selecting the end certificate triggers both in turn.
            if (selectionCallback != null && buildPathError == null) {
                selectionCallback.select();
            }

            selectedNode = tree.getLastSelectedPathComponent().toString();
            
            // getDepth counts levels below the node, which in a chain equals the path index: for
            // [end, intermediate, root] the root node has depth 2 and maps to get(2), and the end
            // certificate has depth 0 and maps to get(0).
            int depth = ((InfoTreeNode) tree.getLastSelectedPathComponent()).getDepth();
            // Without a path, selectedCertificate keeps its previous value.
            if (certificationPath != null) 
                selectedCertificate = (X509Certificate) certificationPath.getPath().get(depth);
        
            if (selectionCallback != null && buildPathError == null && selectedCertificate != null
                    && selectedCertificate.equals(currentCertificate)) {
                selectionCallback.deselect();
            }
        }
    }
    
    /**
     * Returns the status of the last row, which in the expanded chain is the end certificate;
     * returns null when the tree has no rows.
     */
    public String getEndCertStatusString() {
        String result = null;
        if (tree.getRowCount() == 0)
            return result;
        result = ((InfoTreeNode) tree.getPathForRow(tree.getRowCount() - 1).getLastPathComponent()).getStatusText();
        return result;
    }
    
    /**
     * Returns the selected node's status text, or null when the tree has no rows.
     */
    public String getSelectedCertStatusString() {
        String result = null;

        if (tree.getRowCount() == 0)
            return result;

        result = ((InfoTreeNode) tree.getSelectionPath().getLastPathComponent()).getStatusText();

        return result;
	}

    /**
     * Notified from valueChanged only while no path-building error is stored.
     */
    public interface CertSelectionCallback{
        public void select();
        public void deselect();
    }
}
