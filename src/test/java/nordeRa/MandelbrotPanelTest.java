/*
 * Drives MandelbrotImage through a real MandelbrotPanel by dispatching synthetic mouse, wheel and
 * resize events, then checks the range text from toString and sample pixel colours. Each test
 * starts from a fresh panel and uses await to poll isBusyDrawing, failing if drawing lasts beyond
 * 10 seconds. Every sampled edge pixel lies outside the set, so a non-black result there shows the
 * region was computed.
 */
package nordeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.Test;

// パネルを通して、プログラムと同じつながりでMandelbrotImageの各操作を確かめる
public class MandelbrotPanelTest {
    // 開始時の範囲
    private static final String WHOLE_SET = "マンデルブロー集合 実数範囲（-2.000000000～1.000000000) 虚数範囲（-1.000000000～1.000000000)";
    private MandelbrotPanel panel;
    private MandelbrotImage mandelbrotImage;

    @Before
    public void start() throws InterruptedException {
        panel = new MandelbrotPanel();
        mandelbrotImage = panel.mandelbrotImage;
        await();
    }

    // 算出中の断片がなくなるまで待つ
    private void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mandelbrotImage.isBusyDrawing()) {
            assertTrue("drawing did not finish", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean black(int x, int y) {
        // Masks off the top byte, which getRGB fills with alpha, so only the colour decides.
        return (mandelbrotImage.image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    private void mouse(int id, int x, int y) {
        panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private void wheel(int rotation) {
        // Scrolls at the panel centre (300, 200); a negative rotation zooms in.
        panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 300, 200, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
    }

    @Test
    public void startDrawsTheWholeSet() {
        assertTrue(black(300, 200));    // c = -0.5
        assertFalse(black(0, 0));       // c = -2 + i
        assertEquals(WHOLE_SET, mandelbrotImage.toString());
    }

    @Test
    public void wheelZoomsInAndOutAboutTheCentre() throws InterruptedException {
        // 白く塗っておき、拡大後に算出しなおされたことを見る
        Graphics2D g = mandelbrotImage.image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 400);
        wheel(-1);
        // One step in narrows both ranges by a factor of 1.5 about c = -0.5. The real width 3
        // becomes 2, and the imaginary height 2 becomes 4/3.
        assertEquals("マンデルブロー集合 実数範囲（-1.500000000～0.5000000000) 虚数範囲（-0.6666666667～0.6666666667)",
                mandelbrotImage.toString());
        await();
        assertTrue(black(300, 200));
        wheel(1);
        assertEquals(WHOLE_SET, mandelbrotImage.toString());
        await();
        assertFalse(black(0, 0));       // 縮小で黒く塗られた縁も算出される
    }

    @Test
    public void dragMovesTheRangeAndComputesTheUncoveredStrips() throws InterruptedException {
        mouse(MouseEvent.MOUSE_PRESSED, 300, 200);
        mouse(MouseEvent.MOUSE_DRAGGED, 270, 180);
        // Moving the picture by (-30, -20) pixels moves the view by +0.15 in real and -0.1 in
        // imaginary. At 0.005 per pixel, -2 becomes -1.85 and 1 becomes 0.9.
        assertEquals("マンデルブロー集合 実数範囲（-1.850000000～1.150000000) 虚数範囲（-1.100000000～0.9000000000)",
                mandelbrotImage.toString());
        mouse(MouseEvent.MOUSE_DRAGGED, 270, 220);  // 縦だけの移動（dx = 0）
        // The second drag moves the picture by +40 pixels in y, which raises the imaginary range
        // by 0.2.
        assertEquals("マンデルブロー集合 実数範囲（-1.850000000～1.150000000) 虚数範囲（-0.9000000000～1.100000000)",
                mandelbrotImage.toString());
        await();
        assertFalse(black(599, 100));   // 右の帯（途中で下へずらされる）
        // The net vertical drag leaves rows 0 to 39 newly uncovered, so (599, 39) is the last row
        // of that strip at its right edge.
        assertFalse(black(0, 0));       // 上の帯
        assertFalse(black(599, 39));
    }

    @Test
    public void dragWhileFragmentsFinishLeavesNoStripUndrawn() throws InterruptedException {
        mouse(MouseEvent.MOUSE_PRESSED, 300, 200);
        for (int i = 1; i <= 200; i++)      // 終わった断片が一覧から抜ける間も動かし続ける
            mouse(MouseEvent.MOUSE_DRAGGED, 300 + i % 2 * 10, 200 + i % 2 * 10);
        await();
        assertEquals(WHOLE_SET, mandelbrotImage.toString());
        assertFalse(black(0, 0));
    }

    @Test
    public void resizeComputesTheNewAreaAndCropsWhenSmaller() throws Exception {
        // Saved so the shrink step can show that kept pixels are cropped, not recomputed.
        int kept = mandelbrotImage.image.getRGB(299, 199);
        panel.setSize(800, 500);
        // An empty task run with invokeAndWait returns only after the event thread has handled the
        // queued resize event.
        SwingUtilities.invokeAndWait(() -> { });    // 大きさの変更イベントを処理させる
        await();
        assertEquals(800, mandelbrotImage.getWidth());
        assertEquals(500, mandelbrotImage.getHeight());
        assertFalse(black(799, 499));   // 右の帯
        assertFalse(black(0, 499));     // 下の帯
        panel.setSize(300, 200);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(mandelbrotImage.isBusyDrawing());   // 縮小では算出しない
        assertEquals(300, mandelbrotImage.getWidth());
        assertEquals(200, mandelbrotImage.getHeight());
        assertEquals(kept, mandelbrotImage.image.getRGB(299, 199));
    }
}
