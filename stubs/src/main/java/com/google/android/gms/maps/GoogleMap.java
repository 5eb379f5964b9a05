// Stand-in for the (unavailable) Google Play Services maps class GoogleMap, for this app's build.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: the visible markers drawn in the Web Mercator projection on a flat background. A
 * tap on a marker opens its info window (title over snippet), a tap on the open info window calls
 * the OnInfoWindowClickListener, a tap elsewhere closes it, and a drag pans the map. The camera
 * never rotates or tilts.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final double MIN_ZOOM = 2;
	private static final double MAX_ZOOM = 21;
	private static final int DEFAULT_DURATION_MS = 300;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			if (view != null)
				view.invalidate();
		}
	};
	private final UiSettings uiSettings = new UiSettings(redraw);
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraAnimation cameraAnimation;

	// The camera centre as shares (0 to 1) of the world's width from the 180th meridian eastwards
	// and of its height from the top down, and the zoom level.
	double cameraX = 0.5;
	double cameraY = 0.5;
	double zoom = MIN_ZOOM;

	GoogleMap() {
	}

	/** Makes the view that shows this map, in place of any earlier one. */
	View createView(Context context) {
		view = new MapView(context);
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, DEFAULT_DURATION_MS, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update, DEFAULT_DURATION_MS, callback);
	}

	/**
	 * Moves the camera over durationMs, then calls the callback's onFinish. An animation still
	 * running is stopped where it is and its callback gets onCancel, as it does when the map is
	 * dragged.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		stopCameraAnimation();
		cameraAnimation = new CameraAnimation(update.target(this), durationMs, callback);
		handler.post(cameraAnimation);
	}

	private void stopCameraAnimation() {
		if (cameraAnimation == null)
			return;
		CameraAnimation stopped = cameraAnimation;
		cameraAnimation = null;
		handler.removeCallbacks(stopped);
		if (stopped.callback != null)
			stopped.callback.onCancel();
	}

	/** Moves the camera in a straight line, one step per 16 ms, from where it was when made. */
	private class CameraAnimation implements Runnable {
		private final double fromX = cameraX;
		private final double fromY = cameraY;
		private final double fromZoom = zoom;
		private final double toX, toY, toZoom;
		private final long start = SystemClock.uptimeMillis();
		private final int durationMs;
		final CancelableCallback callback;

		CameraAnimation(double[] target, int durationMs, CancelableCallback callback) {
			toX = target[0];
			toY = target[1];
			toZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, target[2]));
			this.durationMs = durationMs;
			this.callback = callback;
		}

		@Override
		public void run() {
			double f = durationMs > 0 ? Math.min(1, (SystemClock.uptimeMillis() - start) / (double) durationMs) : 1;
			setCamera(fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, fromZoom + (toZoom - fromZoom) * f);
			if (f < 1) {
				handler.postDelayed(this, 16);
				return;
			}
			cameraAnimation = null;
			if (callback != null)
				callback.onFinish();
		}
	}

	private void setCamera(double x, double y, double zoomLevel) {
		cameraX = x;
		cameraY = Math.max(0, Math.min(1, y));
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		redraw.run();
	}

	private static CameraUpdate zoomBy(final double amount) {
		return new CameraUpdate() {
			@Override
			double[] target(GoogleMap map) {
				return new double[] {map.cameraX, map.cameraY, map.zoom + amount};
			}
		};
	}

	/** The map's width in pixels; the screen's while the map is not laid out. */
	int width() {
		return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
	}

	int height() {
		return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}

	/** The world's width in pixels at a zoom level: 256 dp at zoom 0, doubling with each level. */
	double worldSize(double zoomLevel) {
		return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoomLevel);
	}

	static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double mercatorY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float dp;
		private final int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		MapView(Context context) {
			super(context);
			dp = getResources().getDisplayMetrics().density;
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			setBackgroundColor(0xFFE8E4DA);
		}

		/** Where a marker's image goes: centred on its point across, with its bottom on the point. */
		private RectF markerRect(Marker marker) {
			Bitmap icon = marker.getIconBitmap();
			float w = icon != null ? icon.getWidth() : 20 * dp;
			float h = icon != null ? icon.getHeight() : 20 * dp;
			LatLng p = marker.getPosition();
			float x = (float) ((mercatorX(p.longitude) - cameraX) * worldSize(zoom) + width() / 2.0);
			float y = (float) ((mercatorY(p.latitude) - cameraY) * worldSize(zoom) + height() / 2.0);
			return new RectF(x - w / 2, y - h, x + w / 2, y);
		}

		private void setTextStyle(boolean bold) {
			paint.setTextSize(14 * dp);
			paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			paint.setTextAlign(Paint.Align.LEFT);
		}

		/** The info window: a box right above the marker, one 18 dp line each for title and snippet. */
		private RectF infoWindowRect(Marker marker) {
			float pad = 8 * dp;
			float width = 0;
			int lines = 0;
			if (marker.getTitle() != null) {
				setTextStyle(true);
				width = paint.measureText(marker.getTitle());
				lines++;
			}
			if (marker.getSnippet() != null) {
				setTextStyle(false);
				width = Math.max(width, paint.measureText(marker.getSnippet()));
				lines++;
			}
			RectF m = markerRect(marker);
			return new RectF(m.centerX() - width / 2 - pad, m.top - lines * 18 * dp - 2 * pad,
					m.centerX() + width / 2 + pad, m.top);
		}

		private RectF zoomButton(boolean zoomIn) {
			float size = 40 * dp;
			float right = getWidth() - 12 * dp;
			float bottom = getHeight() - 12 * dp - (zoomIn ? size : 0);
			return new RectF(right - size, bottom - size, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Marker marker : markers) {
				if (!marker.isVisible())
					continue;
				if (marker.getIconBitmap() != null) {
					canvas.drawBitmap(marker.getIconBitmap(), null, markerRect(marker), null);
				} else {
					paint.setColor(Color.RED);
					canvas.drawOval(markerRect(marker), paint);
				}
			}
			for (Marker marker : markers) {
				if (marker.isInfoWindowShown())
					drawInfoWindow(canvas, marker);
			}
			if (uiSettings.zoomControlsEnabled) {
				drawButton(canvas, zoomButton(true), "+");
				drawButton(canvas, zoomButton(false), "\u2212");
			}
		}

		private void drawInfoWindow(Canvas canvas, Marker marker) {
			RectF box = infoWindowRect(marker);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(box, 4 * dp, 4 * dp, paint);
			float baseline = box.top + 8 * dp + 14 * dp;
			if (marker.getTitle() != null) {
				setTextStyle(true);
				paint.setColor(Color.BLACK);
				canvas.drawText(marker.getTitle(), box.left + 8 * dp, baseline, paint);
				baseline += 18 * dp;
			}
			if (marker.getSnippet() != null) {
				setTextStyle(false);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(marker.getSnippet(), box.left + 8 * dp, baseline, paint);
			}
		}

		private void drawButton(Canvas canvas, RectF box, String label) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(box, paint);
			setTextStyle(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.BLACK);
			canvas.drawText(label, box.centerX(), box.centerY() + 5 * dp, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
					stopCameraAnimation();
				}
				if (dragging) {
					double world = worldSize(zoom);
					setCamera(cameraX - (event.getX() - lastX) / world, cameraY - (event.getY() - lastY) / world, zoom);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging)
					tap(event.getX(), event.getY());
				break;
			}
			return true;
		}

		private void tap(float x, float y) {
			if (uiSettings.zoomControlsEnabled) {
				if (zoomButton(true).contains(x, y)) {
					animateCamera(zoomBy(1));
					return;
				}
				if (zoomButton(false).contains(x, y)) {
					animateCamera(zoomBy(-1));
					return;
				}
			}
			for (Marker marker : markers) {
				if (marker.isInfoWindowShown() && infoWindowRect(marker).contains(x, y)) {
					if (onInfoWindowClickListener != null)
						onInfoWindowClickListener.onInfoWindowClick(marker);
					return;
				}
			}
			// The marker drawn last lies on top.
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker marker = markers.get(i);
				if (marker.isVisible() && markerRect(marker).contains(x, y)) {
					marker.showInfoWindow();
					return;
				}
			}
			for (Marker marker : markers)
				marker.hideInfoWindow();
		}
	}
}
