/*
 * Shows a MandelbrotImage in a Swing panel and turns user input into calls on it. A press records
 * the point, each drag passes the movement since the previous event to translate, the wheel calls
 * changeMagnification, and a resize passes the panel's new size to setSize. Painting copies the
 * image field while holding the MandelbrotImage's lock. main builds a frame with a status label
 * that a timer refreshes from isBusyDrawing and toString.
 */
package nordeRa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*
    MandelbrotPanel
    マンデルブロー集合の画像を表示し、マウスとウィンドウの操作を画像に渡すパネル
 */
public class MandelbrotPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    // 表示する画像（再描画はこのパネルに依頼される）
    final MandelbrotImage mandelbrotImage = new MandelbrotImage(this);
    // ドラッグ中の直前のマウス位置
    private Point last;

    public MandelbrotPanel() {
        setPreferredSize(new Dimension(600, 400));
        // Real -2 to 1 over 600 pixels gives 0.005 per pixel. Imaginary 1 down to -1 over 400
        // gives -0.005, so the centre pixel (300, 200) maps to c = -0.5.
        mandelbrotImage.createNewImage(600, 400, -2.0, 1.0, 1.0, -1.0);
        mandelbrotImage.drawAll();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                last = e.getPoint();
            }

            // ドラッグした分だけ画像を動かす
            @Override
            public void mouseDragged(MouseEvent e) {
                // A press at (300, 200) followed by a drag to (270, 180) passes (-30, -20).
                // Updating last afterwards makes the next drag send only its own step.
                mandelbrotImage.translate(new Point(e.getX() - last.x, e.getY() - last.y));
                last = e.getPoint();
            }

            // ホイールを奥へ回すと拡大、手前へ回すと縮小
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Rotation -1 (away from the user) becomes +1, which zooms in. A rotation of 0,
                // which high-resolution wheels can report, is skipped.
                if (e.getWheelRotation() != 0)
                    mandelbrotImage.changeMagnification(-e.getWheelRotation());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        // パネルの大きさに画像を合わせる
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The listener fires both when the panel grows and when it shrinks, so the image
                // always matches the panel's current size.
                mandelbrotImage.setSize(getWidth(), getHeight());
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        synchronized (mandelbrotImage) {
            g.drawImage(mandelbrotImage.image, 0, 0, null);
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MandelbrotPanel panel = new MandelbrotPanel();
            JLabel status = new JLabel();
            // 最後の断片は再描画を依頼してから終わるので、状態はタイマーで更新する
            new Timer(200, e -> status.setText((panel.mandelbrotImage.isBusyDrawing() ? "算出中 " : "完了 ")
                    + panel.mandelbrotImage)).start();
            JFrame frame = new JFrame("Mandelbrot");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.add(status, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
