/*
 * Sets up decoration drawing, inflates the controls layout, and gives its DecorationView an owner
 * that leaves the delete handle shown.
 */
package defaultpackage;

import android.app.Activity;
import android.os.Bundle;

import com.milavia.photo.R;

/**
 * Shows the app's controls: a rounded-corner layout, a decoration frame and a date picker styled in
 * its layout.
 */
public class ControlsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which inflates the layout and so constructs the
        // DecorationView.
        DecorationView.initDecorationView(getResources(), this);
        setContentView(R.layout.activity_controls);
        ((DecorationView) findViewById(R.id.decoration)).setOwner(new DecorationOwner());
    }
}
