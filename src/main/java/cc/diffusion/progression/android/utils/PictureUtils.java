package cc.diffusion.progression.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reading pictures from files: scaled down to a requested size, and turned upright from their EXIF orientation.
 */
public class PictureUtils {

	private static final Logger LOG = Logger.getLogger(PictureUtils.class);

	/**
	 * Decodes an image file, sub-sampled by the largest power of 2 that keeps it at least width x height.
	 *
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public static Bitmap decodeImageFileToBitmap(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Rotates the bitmap by the orientation recorded in the file's EXIF data.
	 */
	public static Bitmap rotate(Bitmap bitmap, File file) {
		try {
			int degree = getRotatedDegree(file);
			if (degree == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			LOG.warn("Unable to read orientation of " + file, e);
			return bitmap;
		}
	}

	/**
	 * @return 0, 90, 180 or 270 from the file's EXIF orientation
	 */
	public static int getRotatedDegree(File file) throws IOException {
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	public static ImageDimensions getImageDimensions(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new ImageDimensions(options.outWidth, options.outHeight);
	}

	public static class ImageDimensions {

		private int width;
		private int height;

		public ImageDimensions(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
