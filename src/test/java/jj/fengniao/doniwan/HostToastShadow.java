// Stands in for the host's part of a text toast: Android hands an app that targets SDK 29 or lower
// a LinearLayout holding the toast's TextView as its view; Robolectric's toast has no view.
package jj.fengniao.doniwan;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class HostToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Delegates to ShadowToast's makeText so the shadow still holds the text that
		// getTextOfLatestToast returns.
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout view = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		// The TextView is the layout's only child, so an icon the app inserts at index 0 lands
		// ahead of the text, where the toast test looks for it.
		view.addView(message);
		toast.setView(view);
		return toast;
	}
}
