/*
 * Displays signatures as a tree: top-level nodes are signatures, with their counter-signatures
 * nested beneath them and one numbered node per annotation. setSignatures rebuilds the JTree from
 * the list while reusing one selection model, whose mode decides single or multiple selection.
 * Each selection event recomputes the selected signatures and certificates under a lock and hands
 * a copy to the optional callback. The select and clear methods only log when the list is null or
 * empty.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Komponent drzewa do wyświetlania podpisów.
 */
public class SignatureTree extends JPanel implements TreeSelectionListener {

    private static final Logger logger = LoggerFactory.getLogger(SignatureTree.class);

    private List<SignatureInfo> signatures;
    /**
     * Guarded by its own monitor in valueChanged and getSelectedSignatures; selectedCertificates
     * is filled in the same pass and the same order.
     */
    private final List<SignatureInfo> selectedSignatures = new ArrayList<SignatureInfo>();
    private List<X509Certificate> selectedCertificates = new ArrayList<X509Certificate>();

    private JTree tree;

    private SignatureSelectionCallback selectionCallback;

    private static Icon certIcon = null;
    private static Icon qualifiedCertIcon = null;
    private static Icon counterIcon = null;
    private static Icon annotationIcon = null;

    /**
     * One model outlives every rebuilt JTree, so the chosen selection mode survives setSignatures.
     */
    private TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();

    private ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    static {
        initIcons();
    }

    /**
     * Tworzy komponent drzewa do wyświetlania listy obiektów <code>SignatureInfo</code>.
     * 
     * @param signatures
     *            lista obiektów <code>SignatureInfo</code>.
     * @param callback
     *            callback wyboru podpisu (może być <code>null</code>).
     */
    public SignatureTree(List<SignatureInfo> signatures, SignatureSelectionCallback callback) {
        super(new BorderLayout());
        this.selectionCallback = callback;
        // A fresh DefaultTreeSelectionModel starts in discontiguous mode, so this call really
        // switches to single selection before the first tree is built.
        setMultipleSelectionAllowed(false);
        setSignatures(signatures);
    }

    /**
     * Tworzy komponent drzewa do wyświetlania listy obiektów <code>SignatureInfo</code>.
     */
    public SignatureTree() {
        this(null, null);
    }

    private static void initIcons() {
        certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        qualifiedCertIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
        counterIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/counter.png");
        annotationIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/annotation.png");
    }

    public List<SignatureInfo> getSignatures() {
        return signatures;
    }

    /**
     * 
     * @return lista obiektów <code>SignatureInfo</code> zaznaczonych na drzewie
     */
    public List<SignatureInfo> getSelectedSignatures() {
        // Returns a copy taken under the lock, so callers never see the list change during
        // valueChanged.
        synchronized (selectedSignatures) {
            return new ArrayList<SignatureInfo>(selectedSignatures);
        }
    }

    /**
     * 
     * @return lista certyfikatów wybranych na drzewie
     */
    public List<X509Certificate> getSelectedCertificates() {
        // Also returned as a copy, but without taking the lock.
        return new ArrayList<X509Certificate>(selectedCertificates);
    }

    /**
     * Jeśli drzewo nie pozwala na zaznaczanie wielu węzłów, to zwraca zaznaczony certyfikat. W przeciwnym wypadku zwraca <code>null</code>.
     * 
     * @return certyfikat wybrany na drzewie
     */
    public X509Certificate getSelectedCertificate() {
        // With multiple selection on, this returns null even when exactly one certificate is
        // selected.
        if (!isMultipleSelectionAllowed() && selectedCertificates.size() == 1)
            return selectedCertificates.get(0);
        else
            return null;
    }

    /**
     * Ustawia listę obiektów <code>SignatureInfo</code>, która będzie prezentowana na drzewie.
     * 
     * @param signatures
     *            lista obiektów <code>SignatureInfo</code>.
     */
    public void setSignatures(List<SignatureInfo> signatures) {

        // A null list is accepted; the tree then holds only the hidden root and has no rows.
        this.signatures = signatures;
        // Both selection lists are cleared here; they are refreshed on the next selection event.
        selectedSignatures.clear();
        selectedCertificates.clear();

        if (tree != null) {
            // Detaching the shared model from the old tree stops that tree from forwarding the
            // model's events before its components are removed.
            tree.setSelectionModel(null);
            removeAll();
        }

        InfoTreeNode root = buildSignatureNodes(signatures);
        tree = new JTree(root);

        tree.setSelectionModel(selectionModel);
        tree.addTreeSelectionListener(this);

        tree.setRootVisible(false);
        tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // The row count grows while expanding, so every level, including nested
        // counter-signatures, ends up open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        DefaultTreeCellRenderer renderer = new TreeNodeRenderer();
        tree.setCellRenderer(renderer);
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        add(scrollPane, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Zaznacza na drzewie pierwszy podpis.
     */
    public void selectFirstSignature() {
        if (signatures != null && signatures.size() > 0) {
            tree.clearSelection();
            // Row 0 is the first signature because the CounterSignatures root is hidden.
            tree.setSelectionRow(0);
        } else {
            logger.debug("Lista podpisów jest pusta.");
        }
    }

    /**
     * Zaznacza na drzewie wszystkie podpisy z listy.
     */
    public void selectAllSignatures() {
        if (signatures != null && signatures.size() > 0) {
            if (isMultipleSelectionAllowed()) {
                tree.clearSelection();

                // Selects every visible row, including counter-signature and annotation rows;
                // annotation rows are later dropped in valueChanged because they carry no
                // SignatureInfo.
                int rows[] = new int[tree.getRowCount()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = i;
                }
                tree.setSelectionRows(rows);
            } else {
                logger.warn("Nie jest dozwolone zaznaczanie wielu podpisów");
                // In single mode the request falls back to selecting only the first signature.
                selectFirstSignature();
            }
        } else {
            logger.debug("Lista podpisów jest pusta.");
        }
    }

    /**
     * Odznacza wszystkie podpisy na drzewie.
     */
    public void clearSelection() {
        if (signatures != null && signatures.size() > 0) {
            tree.clearSelection();
        } else {
            logger.debug("Lista podpisów jest pusta.");
        }
    }

    /**
     * Umożliwia włączenie/wyłączenie drzewa.
     * 
     * @param enabled
     *            wartość <code>true</code> włącza, wartość <code>false</code> wyłącza drzewo.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
    }

    /**
     * Ustawia callback wyboru podpisu.
     * 
     * @param callback
     */
    public void setSignatureSelectionCallback(SignatureSelectionCallback callback) {
        this.selectionCallback = callback;
    }

    /**
     * Builds a hidden CounterSignatures root with one child per signature and recurses into
     * counter-signatures. The qualified icon needs both a qualified path and a qualified
     * certificate; a PKIException or CertificateException is logged and leaves the plain icon.
     */
    private InfoTreeNode buildSignatureNodes(List<SignatureInfo> signatures) {
        InfoTreeNode currentNode = new InfoTreeNode("CounterSignatures");
        if (signatures != null) {
            for (SignatureInfo signature : signatures) {
                InfoTreeNode signatureNode = createSignatureNode(signature);
                boolean endCertQ = false;

                UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();
                try {
                    CertificationPath path = manager.getCertificationPath(signature.getCertificate());
                    endCertQ = path.isQualified() && CertificateUsage.isQualified(signature.getCertificate());
                } catch (PKIException e) {
                    logger.error("", e);
                } catch (CertificateException e) {
                    logger.error("", e);
                }
                Icon icon = null;
                if (endCertQ) {
                    icon = SignatureTree.qualifiedCertIcon;
                } else {
                    icon = certIcon;
                }
                signatureNode.setIcon(icon);
                if (signature.getCounterSignatures().size() > 0) {
                    InfoTreeNode counterSigNodes = buildSignatureNodes(signature.getCounterSignatures());
                    InfoTreeNode child;
                    // add moves each child out of the temporary root, so getNextNode on that root
                    // keeps returning its new first child until the root is empty. Each moved
                    // counter-signature gets counterIcon in place of the certificate icon set by
                    // the recursive call; deeper levels already received it there.
                    while ((child = (InfoTreeNode) counterSigNodes.getNextNode()) != null) {
                        child.setIcon(SignatureTree.counterIcon);
                        signatureNode.add(child);
                    }
                }
                
                if(signature.getAnnotations().size() > 0) {
                    for (int i = 0; i < signature.getAnnotations().size(); i++) {
                        // Annotation nodes are numbered from 1, so the third shows the bundle text
                        // followed by 3; they hold no SignatureInfo.
                        InfoTreeNode annotNode = new InfoTreeNode(messages.getString("SignatureTree.annotation") + " " + (i + 1));
                        annotNode.setIcon(annotationIcon);
                        
                        signatureNode.add(annotNode);
                    }
                }
                
                currentNode.add(signatureNode);
            }

        }
        return currentNode;
    }

    private InfoTreeNode createSignatureNode(SignatureInfo si) {
        // The node keeps its SignatureInfo, which valueChanged uses to tell signatures from
        // annotations.
        return new InfoTreeNode(CertificateInfoUtil.getSubjectFriendlyName(si.getCertificate()), si);
    }

    // Required by TreeSelectionListener interface.
    public void valueChanged(TreeSelectionEvent e) {
        synchronized (selectedSignatures) {
            // Both lists are rebuilt from all selected paths on every event rather than updated
            // incrementally.
            selectedSignatures.clear();
            selectedCertificates.clear();

            if (tree.getLastSelectedPathComponent() != null) {
                TreePath[] selectedPaths = tree.getSelectionPaths();
                for (int i = 0; i < selectedPaths.length; i++) {
                    InfoTreeNode node = (InfoTreeNode) selectedPaths[i].getLastPathComponent();
                    // Annotation nodes carry no SignatureInfo, so they are skipped.
                    if (node.getSignatureInfo() == null)
                        continue;
                    selectedSignatures.add(node.getSignatureInfo());
                    selectedCertificates.add(node.getSignatureInfo().getCertificate());
                }
            }

            // The callback runs while the lock is held, and it also fires with an empty list when
            // the selection is cleared.
            if (selectionCallback != null)
                selectionCallback.handle(getSelectedSignatures());
        }
    }

    public void setMultipleSelectionAllowed(boolean isMultipleSelectionAllowed) {
        // Nothing changes when the requested mode already holds; otherwise the mode is set on the
        // shared model, and the current tree, if any, is pointed at it again.
        if (isMultipleSelectionAllowed == isMultipleSelectionAllowed())
            return;

        if (isMultipleSelectionAllowed) {
            selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        } else {
            selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        if (null != tree)
            tree.setSelectionModel(selectionModel);
    }

    public boolean isMultipleSelectionAllowed() {
        // Any mode other than single selection counts as multiple.
        return TreeSelectionModel.SINGLE_TREE_SELECTION != selectionModel.getSelectionMode();
    }

    /**
     * Receives a copy of the selected signatures after every selection event.
     */
    public interface SignatureSelectionCallback {
        public void handle(List<SignatureInfo> selectedSignatures);
    }
}
