/*
 * A Banner whose item is ad text fixed at construction.
 */
package torvozo.android.sdk;

public class TxtBanner extends Banner {

	private String text;

	public TxtBanner(String cntr, String cid, String link, String text) {
		super(cntr, cid, link);
		this.text = text;
	}

	public String getItem() {
		return text;
	}
}
