/*
 * Makes the keyboard's Done action click the given button and return what performClick returns.
 * Other editor actions return false, so the text view handles them normally.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
        public final Button button;
        public EditorDoneListener(Button b) { button=b; }
        @Override public final boolean onEditorAction(TextView v,int actionId,KeyEvent e){
            return actionId==EditorInfo.IME_ACTION_DONE && button.performClick();
        }
}
