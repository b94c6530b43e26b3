/*
 * Stand-in part of the Android host (Robolectric): Robolectric's own AbsSpinner shadow calls the
 * selection listener inside setSelection, before the activity has finished onCreate. This empty
 * shadow replaces it so that the listener is called later, from layout, as on a device.
 * Registered in robolectric.properties.
 */
package stubs.robolectric;

import android.widget.AbsSpinner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class RealAbsSpinnerShadow extends ShadowAdapterView {
}
