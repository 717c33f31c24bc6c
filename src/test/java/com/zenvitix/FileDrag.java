/*
 * Test helper that performs a real mouse drag and drop with java.awt.Robot. A temporary frame
 * holding a JList of the files offers them as a javaFileListFlavor transfer. drop builds that
 * frame on the event dispatch thread, brings both windows to the front, drags from the first list
 * cell to the given target point, and polls a completion condition, disposing the frame at the end
 * whatever the outcome. drag converts both points to screen coordinates and moves the pressed
 * mouse in steps, and waitUntil evaluates conditions on the event dispatch thread.
 */
package com.zenvitix;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Test code only: drops files on a window as a user would, dragged with the mouse from a small
 * window that offers them as a file list, the way a file manager does.
 */
public final class FileDrag {

    private FileDrag() {
    }

    /**
     * Drags the files from a source window at the left of the screen onto the point of the target
     * and waits until done holds. Under a loaded machine the first gesture may be missed, so it is
     * tried up to five times.
     */
    public static void drop(final Component target, final Point at, final BooleanSupplier done, final File... files)
            throws Exception {
        // Atomic references carry the Swing objects out of the lambdas run on the event dispatch
        // thread.
        final AtomicReference<JFrame> source = new AtomicReference<>();
        final AtomicReference<JList<File>> list = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            list.set(new JList<>(files));
            list.get().setDragEnabled(true);
            // Selects every file, so the transfer created at drag time offers all of them.
            list.get().setSelectionInterval(0, files.length - 1);
            list.get().setTransferHandler(new TransferHandler() {
                @Override
                public int getSourceActions(final JComponent c) {
                    return COPY;
                }

                @Override
                protected Transferable createTransferable(final JComponent c) {
                    // The selection is copied when the drag begins, so later selection changes do
                    // not alter what is dropped.
                    final List<File> selected = new ArrayList<>(list.get().getSelectedValuesList());
                    return new Transferable() {
                        @Override
                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                        }

                        @Override
                        public boolean isDataFlavorSupported(final DataFlavor flavor) {
                            return DataFlavor.javaFileListFlavor.equals(flavor);
                        }

                        @Override
                        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
                            if (!isDataFlavorSupported(flavor)) {
                                throw new UnsupportedFlavorException(flavor);
                            }
                            // javaFileListFlavor data is a List of File objects, which is what the
                            // selected copy is.
                            return selected;
                        }
                    };
                }
            });
            source.set(new JFrame("Files"));
            source.get().add(list.get());
            // Puts the source frame at the screen's top-left corner.
            source.get().setBounds(0, 0, 150, 200);
            source.get().setVisible(true);
        });
        try {
            final Robot robot = new Robot();
            // Every Robot event is followed by a 20 ms pause.
            robot.setAutoDelay(20);
            final AtomicBoolean ok = new AtomicBoolean();
            // The loop stops after the first attempt whose done condition holds; five misses raise
            // the AssertionError below.
            for (int attempt = 0; attempt < 5 && !ok.get(); attempt++) {
                waitUntil(() -> list.get().isShowing() && target.isShowing(), 10_000);
                // windows left by earlier tests must not cover the source or the target
                SwingUtilities.invokeAndWait(() -> {
                    SwingUtilities.getWindowAncestor(target).toFront();
                    source.get().toFront();
                });
                // Waits for the event queue to empty, then pauses a little more so the window
                // ordering has settled before the mouse moves.
                robot.waitForIdle();
                Thread.sleep(300);
                final Rectangle[] cell = new Rectangle[1];
                // Cell bounds are read on the event dispatch thread; the drag starts at the centre
                // of the first cell, which is one of the selected files.
                SwingUtilities.invokeAndWait(() -> cell[0] = list.get().getCellBounds(0, 0));
                drag(list.get(), new Point((int) cell[0].getCenterX(), (int) cell[0].getCenterY()), target, at);
                // The done condition is polled for up to 5 seconds after each drop.
                ok.set(waitUntil(done, 5_000));
            }
            if (!ok.get()) {
                throw new AssertionError("The dropped files were not taken");
            }
        } finally {
            // Runs even when the drag fails, so the source frame never outlives the call.
            SwingUtilities.invokeAndWait(source.get()::dispose);
        }
    }

    /** Drags with the mouse from a point of one component to a point of another, as a user would. */
    public static void drag(final Component from, final Point fromPoint, final Component to, final Point toPoint)
            throws Exception {
        // Copies the points, because convertPointToScreen changes the Point it is given and the
        // caller's points must stay as they are.
        final Point[] screen = {new Point(fromPoint), new Point(toPoint)};
        SwingUtilities.invokeAndWait(() -> {
            SwingUtilities.convertPointToScreen(screen[0], from);
            SwingUtilities.convertPointToScreen(screen[1], to);
        });
        final Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.mouseMove(screen[0].x, screen[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Thirty intermediate moves let the drag gesture be recognised before the target is
        // reached. Integer steps: from (10, 10) to (310, 70), step 15 is at (160, 40), and step 30
        // lands exactly on the target.
        for (int i = 1; i <= 30; i++) {
            robot.mouseMove(screen[0].x + (screen[1].x - screen[0].x) * i / 30,
                    screen[0].y + (screen[1].y - screen[0].y) * i / 30);
        }
        // The pause before release lets the target register the drag over it before the drop.
        robot.delay(200);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /**
     * Polls the condition on the event dispatch thread every 50 ms until the deadline. The
     * do-while checks at least once even for a zero timeout, and the method returns false when
     * time runs out.
     */
    private static boolean waitUntil(final BooleanSupplier condition, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        final AtomicBoolean met = new AtomicBoolean();
        do {
            SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
            if (met.get()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
