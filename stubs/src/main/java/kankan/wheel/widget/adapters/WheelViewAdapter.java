// Stand-in for the kankan android-wheel widget (not available in this build).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a wheel: how many there are and the view of each.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/** convertView, when not null, is an earlier item view to fill again. */
	View getItem(int index, View convertView, ViewGroup parent);
}
