/*
 * Computes the colours of one rectangle of a MandelbrotSet on its own thread into a fragment
 * image, then passes itself back through paintImageThread so the MandelbrotImage can read getImage
 * and getOffset. moveOffset may shift the paste position while the thread runs. stopDrawing sets a
 * volatile flag so that the running thread sees it, and a stopped thread never calls back.
 */
package nordeRa;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/*
    MandelbrotDrawing
    指定した矩形のマンデルブロー集合を算出し、MandelbrotImageに描きこんでもらうスレッド
 */
public class MandelbrotDrawing extends Thread {
    // 算出する集合
    private final MandelbrotSet mandel;
    // 算出する範囲（集合の画素座標）
    private final Rectangle area;
    // 描きこみ先（コールバック用）
    private final MandelbrotImage mandelbrotImage;
    // 算出した断片イメージ
    private BufferedImage image;
    // 描きこみ位置
    private final Point offset;
    // 中止の指示
    private volatile boolean stopped;

    public MandelbrotDrawing(MandelbrotSet ms, Rectangle area, MandelbrotImage mi) {
        mandel = ms;
        this.area = area;
        mandelbrotImage = mi;
        // getLocation returns a new Point, so moveOffset shifts only the paste position while area
        // keeps indexing the set's pixels.
        offset = area.getLocation();
    }

    @Override
    public void run() {
        if (area.isEmpty())
            return;         // 幅か高さが0の範囲は何もしない
        image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_BGR);
        for (int y = 0; y < area.height; y++) {
            for (int x = 0; x < area.width; x++)
                image.setRGB(x, y, mandel.getRGB(area.x + x, area.y + y));
            // Checked once per finished row, so a stop takes effect after at most one more row.
            if (stopped)
                return;     // 中止されたら描きこまない
        }
        mandelbrotImage.paintImageThread(this);
    }

    public BufferedImage getImage() {
        return image;
    }

    public Point getOffset() {
        return offset;
    }

    // 描きこみ位置をずらす
    public void moveOffset(Point d) {
        offset.translate(d.x, d.y);
    }

    // 算出を中止する
    public void stopDrawing() {
        stopped = true;
    }
}
