/*
 * Shows an X.509 certificate chain in a tree and asks the user to accept it once, accept it
 * always, or reject it. The content provider uses the dialog as the tree input. Its single top
 * node is the last certificate in the array, and each certificate at index i has the one at i-1 as
 * its only child, so the tree runs down to chain[0]. Selecting a node puts that certificate's
 * toString output into the details text. okPressed turns the chosen radio button into a number
 * that acceptCertificate returns.
 */
package com.galroto.ee.tracker.ui.dialogs;

import com.galroto.ee.tracker.ui.Messages;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class TrustCertificateDialog extends Dialog {

	private X509Certificate[] chain;
	private String authType;
	private Button acceptOnceButton;
	private Button acceptAlwaysButton;
	private Button rejectButton;
	private TreeViewer treeViewer;
	private Text detailsText;

	// this field stores the user's decision with respect to accepting the
	// supplied
	// certificate chain
	private int accept;

	public TrustCertificateDialog(Shell parent, X509Certificate[] chain,
			String authType) {
		super(parent);

		this.chain = chain;
		this.authType = authType;

		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.TrustCertificateDialog_0);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group acceptGroup = new Group(composite, SWT.NONE);
		acceptGroup.setText(Messages.TrustCertificateDialog_1);
		GridLayout acceptLayout = new GridLayout();
		acceptLayout.numColumns = 1;
		acceptGroup.setLayout(acceptLayout);
		acceptGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		acceptOnceButton = new Button(acceptGroup, SWT.RADIO);
		acceptOnceButton.setText(Messages.TrustCertificateDialog_2);
		// Accept once is preselected, so confirming without a change yields 0.
		acceptOnceButton.setSelection(true);
		acceptAlwaysButton = new Button(acceptGroup, SWT.RADIO);
		acceptAlwaysButton.setText(Messages.TrustCertificateDialog_3);
		rejectButton = new Button(acceptGroup, SWT.RADIO);
		rejectButton.setText(Messages.TrustCertificateDialog_4);

		Group detailsGroup = new Group(composite, SWT.NONE);
		detailsGroup.setText(Messages.TrustCertificateDialog_5);
		GridLayout detailsLayout = new GridLayout();
		detailsLayout.numColumns = 1;
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		treeViewer = new TreeViewer(detailsGroup);
		treeViewer.setLabelProvider(new CertificateLabelProvider());
		treeViewer.setContentProvider(new CertificateContentProvider());
		// Hash lookup maps elements to tree items through the certificates' equals and hashCode.
		treeViewer.setUseHashlookup(true);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 50;
		data.widthHint = 500;
		treeViewer.getControl().setLayoutData(data);

		// The input is the dialog itself, which getChildren answers with the last certificate in
		// the chain.
		treeViewer.setInput(this);
		treeViewer.expandAll();
		// Expanding first creates the item for the deepest node, chain[0], so the selection can be
		// applied to it.
		treeViewer.setSelection(getSelection(chain[0]));
		// The listener is added after the initial selection because detailsText does not exist yet
		// at that point; that is also why its text is set directly below.
		treeViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection) treeViewer
								.getSelection();
						if (selection.isEmpty()) {
							detailsText.setText(""); //$NON-NLS-1$
						} else {
							X509Certificate certificate = (X509Certificate) selection
									.getFirstElement();
							detailsText.setText(certificate.toString());
						}
					}
				});

		detailsText = new Text(detailsGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);

		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		data.widthHint = 500;
		detailsText.setLayoutData(data);
		// Fills the details for chain[0] to match the initial tree selection.
		detailsText.setText(chain[0].toString());
		return composite;
	}

	@Override
	protected void okPressed() {
		// Exactly one radio button in the group is selected, so one branch always sets accept.
		if (acceptOnceButton.getSelection()) {
			accept = 0;
		} else if (acceptAlwaysButton.getSelection()) {
			accept = 1;
		} else if (rejectButton.getSelection()) {
			accept = 2;
		}
		super.okPressed();
	}

	public int acceptCertificate() {
		return accept;
	}

	/**
	 * Wraps one object as a single-element, never-empty structured selection for the viewer.
	 */
	private ISelection getSelection(final Object object) {
		ISelection selection = new IStructuredSelection() {
			public boolean isEmpty() {
				return false;
			}

			public List toList() {
				List list = new ArrayList();
				list.add(object);
				return list;
			}

			public Object[] toArray() {
				return toList().toArray();
			}

			public int size() {
				return 1;
			}

			public Iterator iterator() {
				return toList().iterator();
			}

			public Object getFirstElement() {
				return object;
			}
		};
		return selection;
	}

	/**
	 * A certificate counts as root when its issuer and subject names are identical strings,
	 * meaning it is self-issued.
	 */
	private boolean isRoot(X509Certificate certificate) {
		return certificate.getIssuerDN().toString().equals(
				certificate.getSubjectDN().toString());
	}

	/**
	 * Takes the text between the first '=' and the first ','. Example: "CN=example, O=Org" has '='
	 * at index 2 and ',' at 10, giving substring(3, 10), which is "example". A DN without '=' is
	 * shown whole.
	 */
	private String getCertificateName(X509Certificate certificate) {
		String name = null;
		String subjectDN = certificate.getSubjectDN().toString();
		int index = subjectDN.indexOf("="); //$NON-NLS-1$
		if (index != -1) {
			int commaIndex = subjectDN.indexOf(","); //$NON-NLS-1$
			if (commaIndex == -1) {
				name = subjectDN.substring(index + 1);
			} else {
				name = subjectDN.substring(index + 1, commaIndex);
			}
		}
		if (name == null) {
			name = subjectDN;
		}
		return name;
	}

	class CertificateLabelProvider extends LabelProvider {
		/**
		 * Always returns null, so tree nodes show no icon.
		 */
		public Image getImage(Object element) {
			X509Certificate certificate = (X509Certificate) element;
			isRoot(certificate);
			return null;
		}

		public String getText(Object element) {
			X509Certificate certificate = (X509Certificate) element;
			return getCertificateName(certificate);
		}
	}

	class CertificateContentProvider extends WorkbenchContentProvider {
		/**
		 * Non-certificate input yields the last certificate in the chain. A certificate at index i
		 * yields chain[i-1]. A certificate not found in the chain yields an empty array.
		 */
		public Object[] getChildren(Object element) {
			Object[] children = null;
			if (element instanceof X509Certificate) {
				for (int i = 0; i < chain.length; i++) {
					if (chain[i].equals(element)) {
						children = new Object[1];
						children[0] = chain[i - 1];
						break;
					}
				}
			} else {
				children = new Object[1];
				children[0] = chain[chain.length - 1];
			}
			if (children == null) {
				children = new Object[0];
			}
			return children;
		}

		/**
		 * Top-level elements use the same rule as children, so the input maps to the single top
		 * node.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public boolean hasChildren(Object element) {
			X509Certificate certificate = (X509Certificate) element;
			// chain[0] is the only leaf, so it alone shows no expand arrow.
			return !certificate.equals(chain[0]);
		}
	}
}
