/*
 * Holds one ad's cid, counter, click link and optional m-ad info, and subclasses supply the
 * displayed item through getItem. A null mAdInfo marks a plain ad that clickAd opens by its link.
 */
package torvozo.android.sdk;

public abstract class Banner {

	private String cid;
	private String cntr;
	private String link;
	private MAdInfo mAdInfo;
	
	public Banner(String cntr, String cid, String link){
		this.cid = cid;
		this.cntr = cntr;
		setLink(link);
		this.mAdInfo = null;
	}
	
	/**
	 * Takes cid before cntr, the reverse of the three-argument constructor.
	 */
	public Banner(String cid, String cntr, String link, MAdInfo mAdInfo){
		this.cid = cid;
		this.cntr = cntr;
		this.link = link;
		setmAdInfo(mAdInfo);
	}
	
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCntr() {
		return cntr;
	}

	public void setCntr(String cntr) {
		this.cntr = cntr;
	}
	
	public abstract Object getItem();
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getLink() {
		return link;
	}
	
	protected void setmAdInfo(MAdInfo mAdInfo) {
		this.mAdInfo = mAdInfo;
	}
	
	protected MAdInfo getmAdInfo() {
		return mAdInfo;
	}
}
