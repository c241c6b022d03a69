/*
 * Holds the nine string values of an mAd, set once in the constructor and read back through
 * getters with no setters. No value is checked, so any of them may be null.
 */
package torvozo.android.sdk;

public class MAdInfo {

	private String mtype;
	private String mtitle;
	private String mmsg;
	private String mmtype;
	private String mmurl;
	private String murl;
	private String mcall;
	private String msmsto;
	private String msmsmsg;

	/**
	 * All parameters are Strings, so the compiler cannot catch two swapped arguments. The order
	 * matches the field order and the extra keys the test lists.
	 */
	public MAdInfo(String mtype, String mtitle, String mmsg, String mmtype,
			String mmurl, String murl, String mcall, String msmsto,
			String msmsmsg) {
		this.mtype = mtype;
		this.mtitle = mtitle;
		this.mmsg = mmsg;
		this.mmtype = mmtype;
		this.mmurl = mmurl;
		this.murl = murl;
		this.mcall = mcall;
		this.msmsto = msmsto;
		this.msmsmsg = msmsmsg;
	}

	public String getMtype() {
		return mtype;
	}

	public String getMtitle() {
		return mtitle;
	}

	public String getMmsg() {
		return mmsg;
	}

	public String getMmtype() {
		return mmtype;
	}

	public String getMmurl() {
		return mmurl;
	}

	public String getMurl() {
		return murl;
	}

	public String getMcall() {
		return mcall;
	}

	public String getMsmsto() {
		return msmsto;
	}

	public String getMsmsmsg() {
		return msmsmsg;
	}
}
