/*
 * Builds a vertical layout in code: a title text view, a message text view, then one button for
 * each action whose extra is non-empty. The buttons follow the order of the checks in onCreate:
 * visit, call, SMS, media. Each button keeps its own Intent and starts it when clicked. addAction
 * appends to the shared layout field, so it may only run after layout is created.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Shows an mAd that clickAd() hands on in the extras of its intent, and
 * offers its actions. The SDK ships no resources: the views are built here.
 */
public class mAdsLandingPage extends Activity {

	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText(data.getStringExtra("mtitle"));
		layout.addView(title);
		TextView msg = new TextView(this);
		msg.setText(data.getStringExtra("mmsg"));
		layout.addView(msg);

		String murl = data.getStringExtra("murl");
		// isEmpty treats a null extra and an empty one alike, so either one drops the button.
		if (!TextUtils.isEmpty(murl))
			addAction("Visit", new Intent(Intent.ACTION_VIEW, Uri.parse(murl)));
		String mcall = data.getStringExtra("mcall");
		if (!TextUtils.isEmpty(mcall))
			addAction("Call", new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ mcall)));
		String msmsto = data.getStringExtra("msmsto");
		if (!TextUtils.isEmpty(msmsto)) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
					+ msmsto));
			sms.putExtra("sms_body", data.getStringExtra("msmsmsg"));
			addAction("SMS", sms);
		}
		String mmurl = data.getStringExtra("mmurl");
		if (!TextUtils.isEmpty(mmurl)) {
			Intent media = new Intent(Intent.ACTION_VIEW);
			// Data and type must be set together, because setData clears the type and setType
			// clears the data. A null mmtype leaves the intent untyped.
			media.setDataAndType(Uri.parse(mmurl), data.getStringExtra("mmtype"));
			addAction("Media", media);
		}
		setContentView(layout);
	}

	private void addAction(String label, final Intent action) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(action);
			}
		});
		layout.addView(button);
	}
}
