/*
 * Flips a ViewAnimator around its vertical axis and swaps its displayed child at the halfway
 * point, so the other child appears on the far side of the turn. initialize records the view's
 * center and the direction, based on which child shows when the animation starts. Each frame,
 * applyTransformation rotates with a Camera and shrinks the view most at the midpoint, pivoting
 * both steps on the center.
 */
package pt.sapo.android.paysdk.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

public class FlipAnimation extends Animation {

    private Camera camera;

    private float centerX;
    private float centerY;

    /**
     * At the midpoint sin is 1, so the scale c is 1 - 0.35 = 0.65, applied both before and after
     * the rotation.
     */
    private final static double SCALE_FACTOR = 0.35f;

    private boolean forward = true;

    private final ViewAnimator viewAnimator;

    private int durationMillis = DEFAULT_DURATION;

    public static final int DEFAULT_DURATION = 300;

    public FlipAnimation(ViewAnimator viewAnimator) {
        this.viewAnimator = viewAnimator;

        setDuration(durationMillis);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Integer division, so a width of 101 gives a center of 50.
        centerX = width / 2;
        centerY = height / 2;

        camera = new Camera();

        // Starting on child 0 flips forward to child 1; any other starting child flips back to 0.
        forward = viewAnimator.getDisplayedChild() == 0;
    }

    @Override
    protected void applyTransformation(float perX, Transformation transformation) {
        // The radian round trip cancels, so degrees is 180 * perX. From halfway on, 180 is
        // subtracted, so perX 0.75 gives 135 and then -45, and the second half turns from -90 back
        // to 0 rather than showing a mirrored view.
        double perXRad = perX * Math.PI;
        float degrees = (float) (180.0 * perXRad / Math.PI);
        if (perX >= 0.5f) {
            degrees -= 180;
            // Runs on every frame past halfway, setting the same child each time.
            viewAnimator.setDisplayedChild(forward? 1 : 0);
        }
        if (forward) {
            degrees = -degrees;
        }


        final Matrix matrix = transformation.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        float c = (float) (1 - Math.abs(Math.sin(perXRad)) * SCALE_FACTOR);
        matrix.preScale(c, c);
        matrix.postScale(c, c);

        // Moving the center to the origin before and back after makes the rotation and scale pivot
        // on the view's middle.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    /*
     * setters
     */

    public void setDurationMillis(int durationMillis) {
        // Keeps the field and the Animation duration in step.
        this.durationMillis = durationMillis;
        setDuration(durationMillis);
    }
}
