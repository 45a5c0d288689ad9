/*
 * Pads a view so its content clears the system bars and the on-screen keyboard.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.quavoro.messenger.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
	public final MainActivity activity;
	public InsetsPaddingListener(final MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
		// System bars and IME are requested together, so each side uses the combined inset of both
		// types.
		final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
		// A fixed margin of 18 dp on the sides and 12 dp at top and bottom is added on top. The
		// insets are returned unconsumed, so child views still see them.
		v.setPadding(bars.left + activity.dp(18.0F), bars.top + activity.dp(12.0F), bars.right + activity.dp(18.0F),
				bars.bottom + activity.dp(12.0F));
		return insets;
	}
}
