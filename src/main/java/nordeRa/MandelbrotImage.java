/*
 * Holds the pixel image of a Mandelbrot region together with the MandelbrotSet that maps pixels to
 * real and imaginary coordinates, plus a list of MandelbrotDrawing threads that each compute one
 * rectangle. Zooming, panning and resizing first move or scale the pixels already present, so the
 * view changes at once. They then queue threads only for the areas that need computing and start
 * them. Each finished thread calls paintImageThread to copy its fragment in and leave the list.
 * The monitor on this guards pixel access and the monitor on drawingThread guards queueing and
 * starting; createNewImage must run first, since most methods read image and mandel without null
 * checks.
 */
package nordeRa;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Iterator;

/*
    MandelbrotImage
            算出中のイメージもバッファに保持
            算出中イメージが存在していることがわかるメソッドを持っている
    実数・虚数を画像とマッピングするオブジェクト（画像データを保持するクラス）
 */
public class MandelbrotImage {
    // 指定した範囲のマンデルブロー集合を算出して
    private MandelbrotSet mandel;
    // イメージを再描画してもらうためのコンポーネント
    private Component imageObserver;
    // 画像のデータ
    protected BufferedImage image;
    // マンデルブロー集合を描きこむスレッドのリスト
    private CopyOnWriteArrayList<MandelbrotDrawing> drawingThread;

    // コンストラクタ
    public MandelbrotImage(Component imageObserver) {
        this.imageObserver = imageObserver;
        // A copy-on-write list lets isBusyDrawing iterate without a lock while fragment threads
        // remove themselves concurrently.
        drawingThread = new CopyOnWriteArrayList<MandelbrotDrawing>();
    }

    // 画像の幅を得る
    public int getWidth() {
        int width;
        synchronized (this) {
            width = image.getWidth();
        }
        return width;
    }

    // 画像の高さを得る
    public int getHeight() {
        int height;
        synchronized (this) {
            height = image.getHeight();
        }
        return height;
    }

    // 画像がnullかどうかを判定する
    public boolean imageIsNull() {
        if (image == null)
            return true;
        else
            return false;
    }

    // マンデルブロー集合を描いたイメージを書きこむ描画スレッドから呼ばれる処理
    // 作成された断片イメージを元にBufferedImageのメモリイメージデータに描きこむ処理をする
    protected void paintImageThread(MandelbrotDrawing md) {
        synchronized (this) {
            // Runs under the image monitor so a fragment never lands while changeMagnification,
            // translate or setSize is rewriting the pixels; the offset may already have been
            // shifted by translate's moveOffset.
            image.createGraphics().drawImage(md.getImage(), null, md.getOffset().x, md.getOffset().y);
        }
        imageObserver.repaint();
        // Removes the thread from whichever list drawingThread refers to at this moment.
        drawingThread.remove(md);
    }

    // 画像を新しく作成する
    public void createNewImage(int w, int h, double rLeft, double rRight, double iTop, double iBottom ) {
        // A new BufferedImage starts all zero, i.e. black, and TYPE_INT_BGR has no alpha.
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
        mandel = new MandelbrotSet( w, h, rLeft, rRight, iTop, iBottom );
    }

    // 画像にマンデルブロー集合を描きこむ 全体を描画する時
    public void drawAll() {
        if (imageIsNull() || mandel == null)
            return;         // 画像か集合が未作成なら何もしない
        // One thread covers the whole rectangle from (0,0) to (width,height).
        addDrawingThread(mandel, 0, 0, getWidth(), getHeight());    // 全イメージをもとに算出・描きこみスレッドを作る
        startNewDrawing();
    }

    // マンデルブロー集合の情報を tostringする
    @Override
    public String toString() {
        double rLeft = mandel.getLeft();
        // The right edge is derived from the left edge and the pixel scale, e.g. left -2.0, width
        // 400, scaleR 0.01 gives 2.0.
        double rRight = mandel.getLeft() + getWidth() * mandel.getScaleR();
        double iTop = mandel.getTop();
        double iBottom = mandel.getTop() + getHeight() * mandel.getScaleI();

        // iBottom is passed before iTop, so the imaginary range prints from the bottom row's value
        // to the top row's.
        return String.format("マンデルブロー集合 実数範囲（%3.10g～%3.10g) ", rLeft, rRight) +
            String.format("虚数範囲（%3.10g～%3.10g)", iBottom, iTop );
    }

    // 倍率を変更する
    public void changeMagnification(int z) {

        // Each unfinished thread is asked to stop and a fresh list is swapped in under the list
        // lock, so nothing from the old region gets started by startNewDrawing or counted by
        // isBusyDrawing.
        synchronized (drawingThread) {
            Iterator<MandelbrotDrawing> it=drawingThread.iterator();
            while(it.hasNext()) {
                MandelbrotDrawing th = it.next();
                if (th.getState() != Thread.State.TERMINATED)    // スレッド終了以外はすべてstopDrawing()を呼ぶ
                    th.stopDrawing();
            }
            newDrawingThread();
        }

        // The centre p is taken from the current set before mandel is replaced, so the zoom stays
        // centred.
        double zoomRate = 1.5;   // 拡縮の倍率
        // 拡縮中心の座標
        Point2D.Double p=new Point2D.Double(mandel.getLeft()+((double)getWidth()/2)*mandel.getScaleR(), mandel.getTop()+((double)getHeight()/2)*mandel.getScaleI());
        // 画像を拡大する
        if (z > 0) {
            // マンデルブローが算出する範囲を縮小する
            Point2D.Double leftTop = new Point2D.Double(p.getX()-getWidth()*mandel.getScaleR()/zoomRate/2, p.getY()-getHeight()*mandel.getScaleI()/zoomRate/2);
            // For zoom-in the scale shrinks by 1.5 about the centre, e.g. width 400, scaleR 0.01
            // gives new left = cx - 400*0.01/1.5/2 ≈ cx - 1.333.
            mandel = new MandelbrotSet( leftTop, mandel.getScaleR() / zoomRate, mandel.getScaleI() / zoomRate );
            // 中心を基準に画像を拡大する
            synchronized(this) {           // 元イメージまたは描きこみイメージと干渉を抑えるため待ちあわせ
                // The enlarged copy is 1.5 times the size, e.g. 400x300 becomes 600x450.
                BufferedImage bi = new BufferedImage((int)(getWidth() * zoomRate), (int)(getHeight() * zoomRate), BufferedImage.TYPE_INT_BGR);
                // 画像を拡大する
                AffineTransformOp ato = new AffineTransformOp(AffineTransform.getScaleInstance(zoomRate, zoomRate), null);
                ato.filter(image, bi);
                // 黒背景
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0, 0, 0));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                // 拡縮後の画像を描写する
                g.drawImage(bi, null, -(bi.getWidth() / 2 - image.getWidth() / 2), -(bi.getHeight() / 2 - image.getHeight() / 2));
            }
            // 画像再描写依頼
            imageObserver.repaint();
        }
        // 画像を縮小する
        else{
            // マンデルブローが図る範囲を拡大する
            Point2D.Double leftTop = new Point2D.Double(p.getX()-getWidth()*mandel.getScaleR()*zoomRate/2, p.getY()-getHeight()*mandel.getScaleI()*zoomRate/2);
            // For zoom-out the scale grows by 1.5, e.g. width 400, scaleR 0.01 gives new left = cx
            // - 3.0.
            mandel = new MandelbrotSet( leftTop, mandel.getScaleR() * zoomRate, mandel.getScaleI() * zoomRate );
            // 縮小後画像として一時的につくる
            BufferedImage bi = new BufferedImage((int)(getWidth() / zoomRate), (int)(getHeight() / zoomRate), BufferedImage.TYPE_INT_BGR);
            AffineTransformOp ato = new AffineTransformOp(AffineTransform.getScaleInstance(1/zoomRate, 1/zoomRate), null);
            synchronized(this){
                // 画像を縮小する
                ato.filter(image, bi);
                // 縦横に拡張された分の黒背景
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0, 0, 0));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                // 縮小後の画像を描写する
                g.drawImage(bi, null, image.getWidth() / 2 - bi.getWidth() / 2, image.getHeight() / 2 - bi.getHeight() / 2);
            }
            // 画像再描写依頼
            imageObserver.repaint();
        }

        // マンデルブロー集合を書き込む
        drawAll();
    }

    // 画像を移動する
    public void translate(Point p) {
        // Delegates to the int version with the point's x and y as the pixel shift.
        translate(p.x, p.y);
    }

    // 画像を移動する
    public void translate(int dx, int dy) {
        // マンデルブローが集合ののっている実数・虚数を示す座標を変化させる
        Point2D.Double leftTop = new Point2D.Double(mandel.getLeft() - dx * mandel.getScaleR(), mandel.getTop() - dy * mandel.getScaleI());
        // Shifting the picture right by dx pixels moves the left edge dx*scaleR lower on the real
        // axis, and likewise for the top with dy.
        mandel = new MandelbrotSet( leftTop, mandel.getScaleR(), mandel.getScaleI() );
        // 指定画素分、画像をずらす
        synchronized (this) {
            BufferedImage bc = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_BGR);     // バックイメージ
            // The back image starts black, so the strips uncovered by the shift stay black when
            // copied back onto image.
            bc.createGraphics().drawImage(image, null, dx, dy);
            image.createGraphics().drawImage(bc, null, 0, 0);   // バックイメージから表示イメージに描きこむ
            Iterator<MandelbrotDrawing> it=drawingThread.iterator();
            while(it.hasNext()) {
                MandelbrotDrawing th = it.next();
                // Threads still running had their rectangle mapped to the old position, so their
                // paint offset is moved by the same shift.
                if (th.getState() != Thread.State.TERMINATED)    // 終了していないスレッドの描きこみ位置もずらす
                    th.moveOffset(new Point(dx, dy));
            }
        }
        // 画像再描写依頼
        imageObserver.repaint();

        // 空いた部分の領域の集合を算出させる
        int sx, ex, sy, ey;
        // The first strip is a full-height column on the side that was uncovered, e.g. dx=30 gives
        // x 0..30, and dx=-30 with width 400 gives x 370..400.
        if (dx >= 0) {
            sx = 0;
            ex = dx;
            sy = 0;
            ey = image.getHeight();
        } else {
            sx = image.getWidth() + dx;
            ex = image.getWidth();
            sy = 0;
            ey = image.getHeight();
        }

        // 描きこみスレッドつくる
        addDrawingThread(mandel, sx, sy, ex, ey);


        // The second strip is the uncovered rows, with x limited to exclude the column already
        // queued, e.g. dx=30, dy=-20, height 300 gives x 30..400, y 280..300; a zero shift yields
        // a zero-sized rectangle.
        if (dy >= 0) {
            sy = 0;
            ey = dy;
        } else {
            sy = image.getHeight() + dy;
            ey = image.getHeight();
        }
        if (dx >= 0) {
            sx = dx;
            ex = image.getWidth();
        } else {
            sx = 0;
            ex = image.getWidth() + dx;
        }
        addDrawingThread(mandel, sx, sy, ex, ey);

        // マンデルブロー集合を書き込む
        startNewDrawing();      // 画像更新
    }

    // mandelbrot画像のイメージを指定サイズに合わせる
    public void setSize(int w, int h) {
        // The old size is recorded before image is replaced, so the newly exposed areas can be
        // found.
        int oldWidth = image.getWidth();
        int oldHeight = image.getHeight();

        // バッファイメージに変更する
        synchronized (this) {
            // Old pixels are kept at the top-left; a smaller new size crops them and a larger one
            // leaves black areas.
            BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_BGR);
            bi.createGraphics().drawImage(image, null, 0, 0);
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
            image.createGraphics().drawImage(bi, null, 0, 0);
        }
        imageObserver.repaint();

        // 幅が広がったら横に算出領域を加えていく
        int sx, ex, sy, ey;
        // A wider image gets a full-height column on the right, e.g. 400x300 to 500x350 queues x
        // 400..500, y 0..350.
        if (oldWidth < image.getWidth()) {
            sx = oldWidth;
            ex = image.getWidth();
            sy = 0;
            ey = image.getHeight();
            addDrawingThread(mandel, sx, sy, ex, ey);
        }
        // 高さが広がったら縦に算出領域を加えていく
        if (oldHeight < image.getHeight()) {
            // The bottom strip stops at the old width when the right column was already queued,
            // e.g. x 0..400, y 300..350 in the example above.
            if (oldWidth < image.getWidth()) {
                sx = 0;
                ex = oldWidth;
            } else {
                sx = 0;
                ex = image.getWidth();
            }
            sy = oldHeight;
            ey = image.getHeight();
            addDrawingThread(mandel, sx, sy, ex, ey);
        }

        // Starts only the threads queued here that are still NEW.
        startNewDrawing();
    }

    // 描きこみスレッドに追加する
    public void addDrawingThread(MandelbrotSet ms, int sx, int sy, int ex, int ey) {
        synchronized (drawingThread) {
            // Corner coordinates become a Rectangle with width ex-sx and height ey-sy.
            drawingThread.add(new MandelbrotDrawing(ms, new Rectangle(sx, sy, ex - sx, ey - sy), this));     // MandelbrotImage: MandelbrotDrawing側でのコールバック用
        }
    }

    // 新しい算出スレッドを開始させる
    public void startNewDrawing() {
        synchronized (drawingThread) {
            Iterator<MandelbrotDrawing> it=drawingThread.iterator();
            while(it.hasNext()) {
                MandelbrotDrawing th = it.next();
                // Only NEW threads are started, since calling start on a thread that has already
                // started throws IllegalThreadStateException.
                if (th.getState() == Thread.State.NEW)
                    th.start();
            }
        }
    }

    // 算出中の処理があるか
    public boolean isBusyDrawing() {
        // Returns true as soon as any listed thread is not TERMINATED; threads already removed by
        // paintImageThread do not count.
        boolean ret = false;
        Iterator<MandelbrotDrawing>it = drawingThread.iterator();
        while(it.hasNext()) {
            MandelbrotDrawing th = it.next();
            if (th.getState() != Thread.State.TERMINATED){
                ret = true;
                break;
            }
        }
        return ret;
    }

    // 描きこみスレッドのリストを新しくする
    public void newDrawingThread() {
        // The old list is dropped without stopping its threads; changeMagnification stops them
        // before calling this.
        drawingThread = new CopyOnWriteArrayList<MandelbrotDrawing>();
    }
}
