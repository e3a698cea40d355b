/*
 * Shows the help string resource as styled HTML in a TextView. List tags are renamed first so that
 * Html.fromHtml passes them to HtmlListTagHandler, and the action bar's home button finishes the
 * screen.
 */
package com.gallelix.copypaste;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.gallelix.copypastetrial.R;

public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		TextView tvHelp = findViewById(R.id.tv_help);
		// Without LinkMovementMethod, the link spans from Html.fromHtml would show but would not
		// respond to taps.
		tvHelp.setMovementMethod(LinkMovementMethod.getInstance());
		// Android 7+ renders ul and li itself, all as bullets: renamed, the lists reach HtmlListTagHandler
		String helpText = getString(R.string.help_text).replaceAll("<(/?)(ul|ol|li)>", "<$1list-$2>");
		tvHelp.setText( Html.fromHtml(helpText, null, new HtmlListTagHandler()) );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
