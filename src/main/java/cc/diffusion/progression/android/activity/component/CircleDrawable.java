/*
 * Builds a circular badge drawable: an oval filled with a radial gradient in the given color,
 * layered under a light gray outline ring.
 */
package cc.diffusion.progression.android.activity.component;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class CircleDrawable {

    public static LayerDrawable getCircle(final int colorId) {

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The radius is the shorter side. For 160 by 120 the gradient is centered at
                // (106.7, 80) with radius 120.
                float smaller = width > height ? height : width;
                // White at the center blends into the color by 45% of the radius and then stays
                // solid; CLAMP keeps the edge color beyond the radius.
                return new RadialGradient(width * 2f / 3f, height * 2f / 3f,
                        smaller,
                        new int[]{0xffffffff, colorId, colorId},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new OvalShape());
        p.setShaderFactory(sf);
        p.setIntrinsicHeight(160);
        p.setIntrinsicWidth(160);

        // The outline is a stroke drawn over the fill, with a larger intrinsic size of 170 against
        // the fill's 160.
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.setIntrinsicHeight(170);
        shape.setIntrinsicWidth(170);
        shape.setBounds(new Rect(0, 0, 170, 170));
        shape.getPaint().setStyle(Paint.Style.STROKE);
        shape.getPaint().setColor(Color.LTGRAY);

        Drawable d[] = new Drawable[2];
        d[0] = p;
        d[1] = shape;

        return new LayerDrawable(d);
    }
}
