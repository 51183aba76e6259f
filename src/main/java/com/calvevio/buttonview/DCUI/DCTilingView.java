package com.calvevio.buttonview.DCUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a large image kept as square tiles, TILE_SIZE pixels each, at levelsOfDetail levels:
 * level 0 is the image at its full imageSize, each further level half the one before. The tile of
 * column c and row r at level l is the file imageName_l_c_r.extension in folder. The view starts
 * with the coarsest level fitted to its frame; pinching or a double tap zooms in (up to full
 * size), and then finer levels are drawn; a drag pans the image within the frame.
 */
public class DCTilingView extends View {

	public static final int TILE_SIZE = 256;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private final String _imageName;
	private final float[] _imageSize;
	private final String _extension;
	private final int _levelsOfDetail;
	private final String _folder;
	private final float _fitScale;
	private float _zoom = 1;
	private float _offsetX;
	private float _offsetY;
	private int _shownLevel = -1;
	private final Map<String, Bitmap> _tiles = new HashMap<String, Bitmap>();
	private final ScaleGestureDetector _scaleDetector;
	private final GestureDetector _gestureDetector;

	public DCTilingView(Context context, float[] frame, String imageName, float[] imageSize,
			String extension, int levelsOfDetail, String folder) {
		super(context);
		_imageName = imageName;
		_imageSize = imageSize;
		_extension = extension;
		_levelsOfDetail = Math.max(1, levelsOfDetail);
		_folder = folder;
		_fitScale = Math.min(frame[2] / imageSize[0], frame[3] / imageSize[1]);
		_scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				_offsetX -= distanceX;
				_offsetY -= distanceY;
				keepInFrame();
				invalidate();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		getParent().requestDisallowInterceptTouchEvent(true);
		_scaleDetector.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Zooms about (focusX, focusY), between the fitted image and its full size.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		float maxZoom = Math.max(1, 1 / _fitScale);
		float newZoom = Math.max(1, Math.min(maxZoom, _zoom * factor));
		float change = newZoom / _zoom;
		_offsetX = focusX - (focusX - _offsetX) * change;
		_offsetY = focusY - (focusY - _offsetY) * change;
		_zoom = newZoom;
		keepInFrame();
		invalidate();
	}

	private void keepInFrame() {
		float shownWidth = _imageSize[0] * _fitScale * _zoom;
		float shownHeight = _imageSize[1] * _fitScale * _zoom;
		_offsetX = Math.max(Math.min(0, getWidth() - shownWidth), Math.min(0, _offsetX));
		_offsetY = Math.max(Math.min(0, getHeight() - shownHeight), Math.min(0, _offsetY));
	}

	/**
	 * The coarsest level that still has at least one image pixel for each pixel shown.
	 */
	private int levelFor(float scale) {
		int level = 0;
		while (level + 1 < _levelsOfDetail && scale <= 1f / (1 << (level + 1))) {
			level++;
		}
		return level;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The parent does not clip its children: the zoomed image shows only within this frame.
		canvas.clipRect(0, 0, getWidth(), getHeight());
		float scale = _fitScale * _zoom;
		int level = levelFor(scale);
		if (level != _shownLevel) {
			// Only the tiles of the level shown are kept.
			_tiles.clear();
			_shownLevel = level;
		}
		float levelFactor = 1 << level;
		float shownTile = TILE_SIZE * levelFactor * scale;
		int columns = (int) Math.ceil(_imageSize[0] / levelFactor / TILE_SIZE);
		int rows = (int) Math.ceil(_imageSize[1] / levelFactor / TILE_SIZE);
		Rect visible = new Rect(0, 0, getWidth(), getHeight());
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				float left = _offsetX + column * shownTile;
				float top = _offsetY + row * shownTile;
				if (!Rect.intersects(visible, new Rect((int) left, (int) top,
						(int) Math.ceil(left + shownTile), (int) Math.ceil(top + shownTile)))) {
					continue;
				}
				Bitmap tile = tile(level, column, row);
				if (tile != null) {
					canvas.drawBitmap(tile, null, new RectF(left, top,
							left + tile.getWidth() * levelFactor * scale,
							top + tile.getHeight() * levelFactor * scale), null);
				}
			}
		}
	}

	private Bitmap tile(int level, int column, int row) {
		String name = _imageName + "_" + level + "_" + column + "_" + row + "." + _extension;
		if (!_tiles.containsKey(name)) {
			_tiles.put(name, BitmapFactory.decodeFile(new File(_folder, name).getPath()));
		}
		return _tiles.get(name);
	}
}
