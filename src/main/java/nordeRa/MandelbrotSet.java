/*
 * Maps each pixel linearly to a complex number c = (left + x·scaleR) + i(top + y·scaleI) and
 * iterates z = z² + c from zero. A point that stays within radius 2 for 256 steps is coloured
 * black (0). An escaping point gets a hue chosen by the step at which it escaped.
 */
package nordeRa;

import java.awt.Color;
import java.awt.geom.Point2D;

/*
    MandelbrotSet
    画素の座標を実数・虚数に対応させ、マンデルブロー集合を算出するクラス
 */
public class MandelbrotSet {
    // 発散を判定するまでの最大反復回数
    private static final int MAX_ITERATION = 256;
    // 画素(0,0)の実数・虚数
    private final double left, top;
    // 1画素あたりの実数・虚数の幅（虚数は下向きなら負）
    private final double scaleR, scaleI;

    // 幅・高さの画素に実数・虚数の範囲を割りあてる
    public MandelbrotSet(int w, int h, double rLeft, double rRight, double iTop, double iBottom) {
        // For example, w 600 with real -2 to 1 gives scaleR 0.005, and h 400 with imaginary 1 to
        // -1 gives scaleI -0.005. A zero w or h yields an infinite or NaN scale.
        this(new Point2D.Double(rLeft, iTop), (rRight - rLeft) / w, (iBottom - iTop) / h);
    }

    // 左上の座標と1画素あたりの幅で作る
    public MandelbrotSet(Point2D.Double leftTop, double scaleR, double scaleI) {
        left = leftTop.getX();
        top = leftTop.getY();
        this.scaleR = scaleR;
        this.scaleI = scaleI;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getScaleR() {
        return scaleR;
    }

    public double getScaleI() {
        return scaleI;
    }

    // 画素(x, y)の色を得る 集合内は黒、発散したら反復回数から色をつける
    public int getRGB(int x, int y) {
        double cr = left + x * scaleR, ci = top + y * scaleI;
        double zr = 0, zi = 0;
        for (int n = 0; n < MAX_ITERATION; n++) {
            // t holds the new real part so that the imaginary update still uses the old zr.
            double t = zr * zr - zi * zi + cr;
            zi = 2 * zr * zi + ci;
            zr = t;
            // The test |z|² > 4 means |z| > 2, after which the sequence is sure to diverge.
            if (zr * zr + zi * zi > 4)
                return Color.HSBtoRGB(n / 32f, 0.8f, 1f);
        }
        return 0;
    }
}
