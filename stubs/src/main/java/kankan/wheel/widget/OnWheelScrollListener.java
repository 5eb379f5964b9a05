// Stand-in for the kankan android-wheel widget (not available in this build).
package kankan.wheel.widget;

/**
 * Told when a wheel starts turning (a drag, fling or animated move) and when it has settled.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
