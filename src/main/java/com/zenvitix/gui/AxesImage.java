/*
 * Shows a BufferedImage at a pixel offset and a zoom scale. Mouse drags pan it, the wheel zooms
 * about the cursor, and keys reset the view, zoom about the centre or pan in 50-pixel steps. Every
 * input handler changes TRANSLATE or scale and then repaints. Painting fills the component white
 * and draws a freshly scaled copy at the offset.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**An image on axes to allow the user to scroll with mouse drags and zoom using the mouse wheel.
 */
public class AxesImage extends JComponent {

  private final int[] TRANSLATE; // pixels
  private double scale; // dimensionless ratio (zoomed/real)
  private double zoomFactor; // dimensionless ratio (new/old)
  /**
   * The last mouse position, set on press and after each drag event, so every drag adds only the
   * movement since the previous event.
   */
  Point point0;
  BufferedImage image;

  /**Constructs an {@link AxesImage} GUI component
   * @param bufferedImage The image to be 'shown' in this component
   */
  public AxesImage(BufferedImage bufferedImage) {
    TRANSLATE = new int[]{0, 0};
    scale = 1.0d;
    zoomFactor = 1.1d;
    image = bufferedImage;
    // The preferred size is the unscaled image size.
    setPreferredSize(image.getRaster().getBounds().getSize());
    point0 = new Point();
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        point0 = event.getPoint();
      }

    });
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent event) {
        Point end = event.getPoint();
        TRANSLATE[0] += end.x - point0.x;
        TRANSLATE[1] += end.y - point0.y;
        repaint();
        point0 = end;
      }

    });
    addMouseWheelListener(event -> {
      // Maps wheel rotation linearly onto a zoom ratio: rotation -1 gives 1.1 (zoom in), +1 gives
      // 1/1.1, and 0 gives about 1.0045.
      double factor = (zoomFactor - 1.0d / zoomFactor) / 2.0d * (1.0d - event.getPreciseWheelRotation()) + 1.0d / zoomFactor;
      zoom(factor, event.getPoint());
    });
    final int increment = 50;
    ActionMap actionMap = getActionMap();
    // WHEN_IN_FOCUSED_WINDOW makes the keys work whenever the window has focus, even if this
    // component does not.
    InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    actionMap.put("reset", new AbstractStandardAction(AbstractStandardAction.Type.RELOAD) {
      @Override
      public void actionPerformed(ActionEvent e) {
        scale = 1.0d;
        TRANSLATE[0] = 0;
        TRANSLATE[1] = 0;
        repaint();
      }

    });
    actionMap.put("zoom in", new AbstractStandardAction(AbstractStandardAction.Type.ZOOM_IN) {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoom(zoomFactor, new Point(getWidth() / 2, getHeight() / 2));
      }

    });
    actionMap.put("zoom out", new AbstractStandardAction(AbstractStandardAction.Type.ZOOM_OUT) {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoom(1.0d / zoomFactor, new Point(getWidth() / 2, getHeight() / 2));
      }

    });
    actionMap.put("move up", new AbstractStandardAction(AbstractStandardAction.Type.UP) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Raising the y offset moves the image down by 50 pixels.
        TRANSLATE[1] += increment;
        repaint();
      }

    });
    actionMap.put("move left", new AbstractStandardAction(AbstractStandardAction.Type.LEFT) {
      @Override
      public void actionPerformed(ActionEvent e) {
        TRANSLATE[0] += increment;
        repaint();
      }

    });
    actionMap.put("move right", new AbstractStandardAction(AbstractStandardAction.Type.RIGHT) {
      @Override
      public void actionPerformed(ActionEvent e) {
        TRANSLATE[0] -= increment;
        repaint();
      }

    });
    actionMap.put("move down", new AbstractStandardAction(AbstractStandardAction.Type.DOWN) {
      @Override
      public void actionPerformed(ActionEvent e) {
        TRANSLATE[1] -= increment;
        repaint();
      }

    });
    // F5
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "reset");
    // A char keystroke matches typed characters, so '+' works however it is entered.
    inputMap.put(KeyStroke.getKeyStroke('+'), "zoom in");
    inputMap.put(KeyStroke.getKeyStroke('-'), "zoom out");
    // arrow keys, keypad arrow keys and 8, 4, 6, 2 of num pad
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move up");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "move up");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, 0), "move up");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move left");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), "move left");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0), "move left");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move right");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), "move right");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, 0), "move right");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move down");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "move down");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, 0), "move down");
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, getWidth(), getHeight());
    // With no image only the white background is drawn.
    if (image == null) {
      return;
    }
    // The scaled copy is rebuilt on every paint, and sizes are truncated to whole pixels.
    Image img = image.getScaledInstance((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), Image.SCALE_SMOOTH);
    g.drawImage(img, TRANSLATE[0], TRANSLATE[1], null);
  }

  /** <ul>
   * <li>zoom ratio is new/old;</li>
   * <li>repaints this component</li></ul>
   * @param ratio The new scale relative to the current scale
   * @param pos the point that stays in place while zooming
   */
  private void zoom(double ratio, Point pos) {
    // Rejects any zoom that would bring the scale below 0.01.
    if (ratio * scale < 0.01f) {
      return;
    }
    // Keeps pos fixed: new offset = pos + ratio·(old − pos). With offset 0, pos 100 and ratio 2
    // this gives -100, and image pixel 100 lands at -100 + 2·100 = 100. Truncation to int can
    // drift over many zooms.
    TRANSLATE[0] = (int) (ratio * (TRANSLATE[0] - pos.x) + pos.x);
    TRANSLATE[1] = (int) (ratio * (TRANSLATE[1] - pos.y) + pos.y);
    scale *= ratio;
    repaint();
  }

}
