/*
 * Decodes the file named by the intent data into one bitmap, which CropView draws and
 * saveCroppedImage later cuts from. CropView's frame array, which the activity reads directly, is
 * therefore shared state measured in that bitmap's pixels. CropView draws through one fit-to-view
 * scale factor and divides touch positions by the same factor. A press near a corner selects that
 * corner, and later moves drag it while it stays inside the image. Done and Back both finish the
 * activity with a result code.
 */
package com.gallelix.croplibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.gallelix.croplibrary.util.GeometryUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Shows the image of the intent's data with a crop frame; Done writes the framed part as JPEG
 * to the uri of the extra "output".
 */
public class CropActivity extends Activity {
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);

		// The uri's path is read as a file path, so the data is expected to be a file uri.
		bitmap = BitmapFactory.decodeFile(getIntent().getData().getPath());
		cropView = findViewById(R.id.crop_view);
		cropView.setBitmap(bitmap);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCroppedImage();
			}
		});
	}

	private void saveCroppedImage() {
		float[] frame = cropView.frame;
		int left = (int) frame[0], top = (int) frame[1];
		// The float frame is truncated: {10.7, 20.2, 110.9, 220.5} gives x 10, y 20, width 100 and
		// height 200. Because right stays at least 8 past left and within the image, the region
		// always fits the bitmap.
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, (int) frame[2] - left, (int) frame[3] - top);

		Uri output = getIntent().getParcelableExtra("output");
		int result = RESULT_OK;
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 93, out);
		} catch (IOException e) {
			Log.e("CropActivity", "Can't write the cropped image", e);
			// A failed write still finishes the activity and still returns the output uri, only
			// with RESULT_CANCELED.
			result = RESULT_CANCELED;
		}
		setResult(result, new Intent().setData(output));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back finishes here itself and returns RESULT_CANCELED with an empty intent.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public static class CropView extends View {
		private static final float TOUCH_RADIUS = 48;
		private static final float MIN_SIZE = 8;

		private final Paint framePaint = new Paint();
		private Bitmap bitmap;
		// left, top, right, bottom, in image pixels
		private final float[] frame = new float[4];
		private int corner = -1;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(4);
			// Blue: shows on white paper, on dark text and on the window around the image
			framePaint.setColor(0xFF1976D2);
		}

		/**
		 * Sets right and bottom to the whole image, while left and top keep their values (0 on a
		 * new view). scale() divides by this bitmap's size, so the bitmap must be set before the
		 * view draws or receives touches.
		 */
		void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			frame[2] = bitmap.getWidth();
			frame[3] = bitmap.getHeight();
			invalidate();
		}

		/**
		 * Fits the whole image and keeps its aspect ratio. A 3000×4000 image in a 1080×1920 view
		 * gives min(0.36, 0.48) = 0.36, drawn from the top-left corner.
		 */
		private float scale() {
			return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.scale(scale(), scale());
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawRect(frame[0], frame[1], frame[2], frame[3], framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() / scale(), y = event.getY() / scale();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				corner = -1;
				for (int i = 0; i < 4 && corner < 0; i++) {
					float[] offset = {frame[i % 2 == 0 ? 0 : 2] - x, frame[i < 2 ? 1 : 3] - y};
					// The distance is measured in image pixels and then multiplied by the scale,
					// so the 48 radius is in view pixels. When several corners are in range, the
					// first one found wins.
					if (GeometryUtils.length(offset) * scale() < TOUCH_RADIUS) {
						corner = i;
					}
				}
				return corner >= 0;
			case MotionEvent.ACTION_MOVE:
				if (corner < 0) {
					return false;
				}
				// Corners 0 and 2 are on the left, 0 and 1 on top; the frame stays inside the image
				if (corner % 2 == 0) {
					frame[0] = GeometryUtils.clamp(x, 0, frame[2] - MIN_SIZE);
				} else {
					frame[2] = GeometryUtils.clamp(x, frame[0] + MIN_SIZE, bitmap.getWidth());
				}
				if (corner < 2) {
					frame[1] = GeometryUtils.clamp(y, 0, frame[3] - MIN_SIZE);
				} else {
					frame[3] = GeometryUtils.clamp(y, frame[1] + MIN_SIZE, bitmap.getHeight());
				}
				invalidate();
				return true;
			default:
				corner = -1;
				return true;
			}
		}
	}
}
