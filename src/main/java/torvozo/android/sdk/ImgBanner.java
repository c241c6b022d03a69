/*
 * A Banner whose item is a Bitmap, which stays null until setAd stores one.
 */
package torvozo.android.sdk;

import android.graphics.Bitmap;

public class ImgBanner extends Banner {

	private Bitmap ad;

	public ImgBanner(String cntr, String cid, String link) {
		super(cntr, cid, link);
	}

	public Bitmap getItem() {
		return ad;
	}

	public void setAd(Bitmap ad) {
		this.ad = ad;
	}
}
