/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 * Written from this app's callers only; see README.md. It draws no tiles: a plain background
 * with the overlays on it, placed by a Web Mercator projection around the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Empty here; the real MapView shows zoom buttons when on is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	/** The view pixel of a point at the current centre and zoom. */
	Point toPixels(GeoPoint point) {
		double[] p = worldPixels(point);
		double[] c = worldPixels(center);
		return new Point((int) Math.round(p[0] - c[0]) + getWidth() / 2,
				(int) Math.round(p[1] - c[1]) + getHeight() / 2);
	}

	private double[] worldPixels(GeoPoint point) {
		double size = TILE_SIZE * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Drags never pan the map here, unlike the real MapView; only a finger lift is offered to
		// the overlays, as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
					return true;
				}
			}
		}
		return true;
	}
}
