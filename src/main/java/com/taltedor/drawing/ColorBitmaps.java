package com.taltedor.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

public class ColorBitmaps {

	/**
	 * 
	 * @param colors
	 *            le masque de couleur. Les couleurs qui ne sont pas
	 *            renseignées valent -1
	 */
	public static Bitmap createSwatchBitmap(Context context, int[] colors) {
		// Side of the square swatch: 50 dp in pixels, e.g. 100 px at density 2.0.
		int minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		/*
		 * Crée le bitmap des bandes de couleur.
		 */
		Bitmap croppedBitmap = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedBitmap);
		/*
		 * On compte les couleurs définies (différentes de -1).
		 * numberOfColor contient donc le nombre de couleur à afficher
		 * pour le bitmap
		 */
		int numberOfColor = 0;
		// The first color always counts: a set has one at least, and -1 there is opaque white.
		for (int color : colors) {
			if (color != -1 || numberOfColor == 0) {
				++numberOfColor;
			}
		}

		Paint paint = new Paint();

		/*
		 * Calcul de la largeur d'un rectangle
		 */
		int rectWidth = minSize / numberOfColor;

		int debut = 0;
		// Only the first numberOfColor entries are drawn, left to right, so defined colors must
		// come first; e.g. 100 px with 3 colors gives 33 px stripes covering 99 px.
		for (int lIter = 0; lIter < numberOfColor; lIter++) {
			paint.setColor(colors[lIter]);
			canvas.drawRect(new Rect(debut, 0, debut + rectWidth, minSize), paint);
			debut += rectWidth;
		}

		// Masquage circulaire du bitmap
		Bitmap output = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		paint = new Paint();

		final Rect rect = new Rect(0, 0, minSize, minSize);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff333333);
		// The circle goes down first so SRC_IN keeps only stripe pixels inside it; the corners
		// stay transparent.
		canvas.drawCircle(minSize / 2, minSize / 2, minSize / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(croppedBitmap, rect, rect, paint);

		return output;
	}

}
