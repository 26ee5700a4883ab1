/*
 * Builds a full-width vertical LinearLayout when created from XML attributes, holding the inflated
 * dialog_one_button layout as its one child.
 */
package dalrotix.nemonicscan.common.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import dalrotix.nemonicscan.R;

public class DialogOneButtonLayout extends LinearLayout {

    public DialogOneButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateContent(context);
    }

    private void inflateContent(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        // With a null root, the child's own root layout params are dropped, so addView gives it
        // this vertical layout's defaults instead.
        addView(View.inflate(context, R.layout.dialog_one_button, null));
    }
}
