package com.galroto.ee;

import com.galroto.ee.model.DocumentReviewQuery;

import org.eclipse.swt.graphics.Image;

/**
 * A query of the user's document reviews (assigned to or created by the
 * user); double-clicking it shows them on the user's page in the web browser.
 */
public class DocumentReviewQuerySite extends AbstractSourceForgeSite implements IQuerySite {

	private final DocumentReviewQuery query;

	private final int sequence;

	public DocumentReviewQuerySite(String text, DocumentReviewQuery query, int sequence) {
		this.query = query;
		this.sequence = sequence;
		setText(text);
	}

	public DocumentReviewQuery getQuery() {
		return query;
	}

	public int getSequence() {
		return sequence;
	}

	public boolean hasChildren() {
		return false;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_DOCUMENT_REVIEW_QUERY);
	}

	public String getSiteUrl() {
		String url = getConnectionUrl();
		return (url.endsWith("/") ? url : url + "/") + "sf/sfmain/do/myPage"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Queries are listed in their sequence.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof IQuerySite) {
			return sequence - ((IQuerySite) compareToObject).getSequence();
		}
		return super.compareTo(compareToObject);
	}
}
