/*
 * Blocks input to a Swing window while an AsyncWorker runs, using a transparent glass pane that
 * swallows mouse and key events. Once the worker's minimum time has passed, the pane paints a
 * spinner, an optional progress bar, a message and a cancel hint. The static call methods find the
 * root pane and hand it to lock, which installs or reuses a pane and saves the previous glass pane
 * as a root pane client property. startLock then registers the listeners, starts the animation
 * timer and executes the worker. The worker's unlock property event runs unlock, which removes
 * those listeners and restores the saved glass pane. callAndWait also holds its caller in a modal
 * dialog until unlock, then turns the recorded state into a result or an exception.
 */
package com.inet.guilib;

import com.inet.guilib.i18n.Msg;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * LockPane /GlassPane which is used to block GUI while process the AsyncWorker
 */
public class LockPane extends LockingGlassPane implements PropertyChangeListener {

    private static Logger logger = Logger.getLogger(LockPane.class.getName());

    /**
     * Selects one of two colour schemes; static, so every pane shares it and setInverse changes
     * all of them at their next repaint.
     */
    private static boolean inverse;
    private static Color borderColor = new Color(150, 150, 150, 230);
    /**
     * These colours start unset and are filled only by setInverse, which the static block below
     * calls before any pane can paint.
     */
    private static Color bgColor;
    private static Color rectColor;
    private static Color msgColor;
    private static Color msgESCColor;
    private static Color barColor;
    static {
        // inverse is still false here, so the light-veil scheme is the default.
        setInverse(inverse);
    }
    //Keeps the mapping between known components and WorkerPool.
    private static Map<Component, WorkerPool> poolMap = Collections.synchronizedMap(new WeakHashMap<Component, WorkerPool>());

    /**
     * Widest message, in pixels, that paintComponent draws; longer text is clipped with trailing
     * dots to fit the 300 px box.
     */
    private static final int PROGRESS_WIDHT = 260;
    /**
     * Client property key on the root pane, holding {previous glass pane, its visibility} until
     * unlock restores them.
     */
    private static final String OLD_PANE_STATE = "OLD_PANE_STATE";

    /**
     * Size of the centred box; R is the outer radius of the spinner, whose segments run from R -
     * 10 to R.
     */
    private int bW = 300;
    private int bH = 150;
    private int R = 23;
    /**
     * Size at the last paint, compared with the current size to decide whether the spinner shapes
     * must be rebuilt.
     */
    private int w;
    private int h;

    /**
     * Rotation offset for spinner shading, advanced by the timer modulo the number of shapes.
     */
    private int index;

    /**
     * Cached spinner segments, rebuilt only when the worker type or the pane size changes.
     */
    private List<Shape> shapes = new ArrayList<>();
    private AsyncWorker<?, ?> worker;
    private AsyncWorker.Type lastType;
    /**
     * Rebuilt in every startLock, so each lock shows the text Msg returns at that time.
     */
    private String cancelMsg = Msg.getMsg("CancelMsg", "'" + KeyEvent.getKeyText(KeyEvent.VK_ESCAPE) + "'");

    /**
     * One listener per pane; startLock removes any LockPaneWindowListener already on the window
     * before adding this one, so they never pile up.
     */
    private WindowListener windowListener = new LockPaneWindowListener();

    /**
     * internal timer to animate the progress
     */
    private Timer timer = new Timer(100, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Switches to the wait cursor only once the worker has run for its minimum time;
            // startLock sets it at once when that minimum is zero or less.
            if (getCursor().getType() != Cursor.WAIT_CURSOR) {
                long minTime = worker.getMinimumTime();
                if (worker.getTime() >= minTime) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
            // Each 100 ms tick advances the shading one step, e.g. with 12 shapes index 11 wraps
            // to 0; nothing is repainted until progress painting is allowed.
            if (allowProgressPaint()) {
                if (!shapes.isEmpty()) {
                    index = (index + 1) % shapes.size();
                }
                repaint();
            }
        }
    });

    /**
     * Global key hook that startLock registers and endLock removes.
     */
    private AWTEventListener keyListener = new AWTEventListener() {

        @Override
        public void eventDispatched(AWTEvent event) {

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "KeyListener Worker: {0} Event: {1}", new Object[]{worker == null ? "NULL" : worker.paramString(), event.paramString()});
            }

            // Removes itself when the worker is gone or done, so the hook does not outlive the
            // work even if endLock never ran.
            if (worker == null || worker.isDone()) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
                return;
            }

            KeyEvent e = (KeyEvent)event;
            Window window = SwingUtilities.windowForComponent(LockPane.this);

            // Acts only when this pane's window is active, or when the pane has no window, so
            // keystrokes meant for other windows pass through.
            if (window == null || window.isActive()) {
                boolean cancelEvent = KeyEvent.KEY_PRESSED == e.getID() && e.getKeyCode() == KeyEvent.VK_ESCAPE;

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "KeyListener CANCEL event: {0} , Window: {1} ", new Object[]{cancelEvent, window});
                }

                if (cancelEvent) {
                    // Escape cancels only a non-atomic worker; atomic work cannot be interrupted
                    // from the keyboard.
                    cancelWorker(worker != null && !worker.isAtomic());
                }
                // Every key event reaching an active locked window is consumed, not just Escape,
                // so typing cannot reach the blocked components.
                e.consume();
            }
        }
    };

    /**
     * Private; instances are created only by lock.
     */
    private LockPane() {
        // Non-opaque so the translucent veil and box are drawn over the visible UI.
        setOpaque(false);
        //set listener to consume the MouseEvent
        addMouseListener(new MouseAdapter() {
        });
        // Empty adapters still count as listeners, which makes the glass pane the target of mouse
        // events and keeps them from the components beneath.
        addMouseMotionListener(new MouseMotionAdapter() {
        });

        //second way to add a KeyListener 
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Second route to Escape through the focused window's input map; it applies the same
        // non-atomic check as the global key hook.
        getActionMap().put("escape", new AbstractAction() {

            @Override public void actionPerformed(ActionEvent e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "ESCAPE action Worker: {0} ",  new Object[]{worker == null ? "NULL" : worker.paramString()});
                }
                cancelWorker(worker != null && !worker.isAtomic());
            }
        });

    }

    @Override
    protected void paintComponent(Graphics g) {
        // Before the minimum time, or with no worker or an OFF type, nothing custom is painted;
        // the pane stays visible and transparent and keeps blocking input.
        if (!allowProgressPaint()) {
            super.paintComponent(g);
            return;
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int oldW = w;
        int oldH = h;
        w = getWidth();
        h = getHeight();
        // startLock zeroes w and h, so the first paint after each lock always rebuilds the shapes.
        boolean createShapes = worker.getType() != lastType || w != oldW || h != oldH;
        lastType = worker.getType();

        g2.setColor(bgColor);
        g2.fillRect(0, 0, w, h);

        // Centres the box, e.g. an 800 x 600 pane gives x = 250, y = 225.
        Rectangle r = new Rectangle(w / 2 - bW / 2, h / 2 - bH / 2, bW, bH);
        g2.setColor(rectColor);
        g2.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
        g2.setColor(borderColor);
        g2.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);

        paintIndeterminate(g2, r, createShapes);
        paintDeterminate(g2, r);

        if (worker.getMessage() != null) {
            g2.setFont(g2.getFont().deriveFont(12f));
            String clippedMsg = clipString(worker.getMessage(), PROGRESS_WIDHT, g2.getFontMetrics(), true);
            g2.setColor(msgColor);
            int mw = g2.getFontMetrics().stringWidth(clippedMsg);
            // For DETERMINATE the message sits 50 px above the box bottom, clear of the bar below
            // it; otherwise it sits 30 px above.
            int deltaY = (worker.isTypeOf(AsyncWorker.Type.DETERMINATE)) ? 50 : 30;
            g2.drawString(clippedMsg, w / 2 - mw / 2, r.y + r.height - deltaY);
        }

        // The cancel hint is shown only when Escape can actually cancel the worker.
        if (!worker.isAtomic()) {
            g2.setColor(msgESCColor);
            g2.setFont(g2.getFont().deriveFont(11f));
            int sw = g2.getFontMetrics().stringWidth(cancelMsg);
            g2.drawString(cancelMsg, w / 2 - sw / 2, r.y + r.height - 6);
        }

    }

    private void paintIndeterminate(Graphics2D g2, Rectangle r, boolean createShapes) {
        // The spinner is always drawn; it sits 50 px below the box top when a progress bar is
        // shown, otherwise at the box's vertical middle (75 px).
        int delta = (worker.isTypeOf(AsyncWorker.Type.DETERMINATE)) ? 50 : r.height / 2;

        Point2D cx = new Point2D.Double(r.x + r.width / 2.0, r.y + delta);

        if (createShapes) {
            shapes.clear();
            // Builds 12 segments starting at 10, 40, ..., 340 degrees, each spanning 10 degrees
            // between radius R - 10 and R.
            for (int i = 10; i < 360; i += 30) {
                Point2D p0 = getPoint2D(cx, R - 10, i);
                Point2D p1 = getPoint2D(cx, R, i);
                Point2D p2 = getPoint2D(cx, R, i + 10);
                Point2D p3 = getPoint2D(cx, R - 10, i + 10);

                GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 5);
                path.moveTo((float)p0.getX(), (float)p0.getY());
                path.lineTo((float)p1.getX(), (float)p1.getY());
                path.lineTo((float)p2.getX(), (float)p2.getY());
                path.lineTo((float)p3.getX(), (float)p3.getY());
                path.closePath();

                shapes.add(path);
            }
        }

        for (int i = 0; i < shapes.size(); i++) {
            int t = (i + index) % shapes.size();
            // Shade depends on the rotated position t: t = 0 gives 44 (darkest), t = 1 gives 134,
            // t = 11 gives 209, so the dark segment moves one step per timer tick.
            int channel = 224 - 180 / (t + 1);
            Color c = new Color(channel, channel, channel);
            g2.setColor(c);
            g2.fill(shapes.get(i));
            g2.draw(shapes.get(i));
        }
    }

    private void paintDeterminate(Graphics2D g2, Rectangle r) {
        if (worker.isTypeOf(AsyncWorker.Type.DETERMINATE)) {

            final int W = 10;

            // Bar rectangle inset 19 px on each side and 45 px above the box bottom, 18 px tall;
            // with bW = 300 it is 262 px wide.
            r = new Rectangle(r.x + 19, r.y + r.height - 45, r.width - 38, 18);
            DefaultBoundedRangeModel model = worker.getProgressModel();
            int min = model.getMinimum();
            int max = model.getMaximum();
            int v = model.getValue();
            // Progress as a percentage of the model's range, e.g. min 0, max 200, value 100 gives
            // 50.
            double proz = (double)(v - min) / (max - min) * 100;
            g2.setColor(new Color(255, 255, 255, 100));
            g2.fillRoundRect(r.x, r.y, r.width, r.height - 1, 6, 6);
            g2.setColor(borderColor);
            g2.drawRoundRect(r.x, r.y, r.width, r.height - 1, 6, 6);
            g2.setColor(barColor);

            // Percentage covered by one 10 px cell: 100 * 10 / 262 is about 3.82.
            double stepProz = ((double)100 * W) / r.width;

            // Cells are drawn while their cumulative share does not exceed proz, and the first
            // cell whenever proz > 0; at 50 percent, cell 12 (49.6) is drawn and cell 13 (53.4)
            // stops the loop, giving 13 of at most 26 cells.
            if (proz > 0) {
                for (int i = 0; i < r.width / W; i++) {
                    if (i != 0 && ((i + 1) * stepProz) > proz) {
                        break;
                    }
                    g2.fillRoundRect(r.x + i * W + 2, r.y + 2, W - 2, r.height - 4, 4, 4);
                }
            }
        }
    }

    public AsyncWorker<?, ?> getWorker() {
        return worker;
    }

    /**
     * The caller decides whether cancelling is allowed; this only logs and calls cancel(true),
     * which may interrupt the worker.
     */
    private void cancelWorker(boolean condition) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Condition {0}, Worker: {1}", new Object[]{String.valueOf(condition), worker.paramString()});
        }

        if (condition) {
            worker.cancel(true);
        }
    }

    /**
     * Diese Methode kuerzt einen String zu einem in Pixel gegebenen Breite
     * zusammen und haengt ggf. drei Punkte an.
     *
     * @param s String
     * @param maxWidth int Darstllungsbreite
     * @param fm FontMetrics
     * @param appendPoints boolean hängt drei Punkte an
     * @return String
     */
    public static String clipString(String s, int maxWidth, FontMetrics fm, boolean appendPoints) {
        // Text that already fits is returned unchanged.
        int sw = fm.stringWidth(s);
        if (sw <= maxWidth) {
            return s;
        }
        String sPoints = "...";
        int delta = appendPoints ? fm.stringWidth(sPoints) : 0;

        // The width of the dots is reserved first, so the shortened text plus "..." still fits
        // maxWidth.
        maxWidth -= delta;
        // Drops one trailing character per pass and measures again; if nothing fits, the empty
        // string ends the loop and only the dots remain.
        while (sw > maxWidth && s.length() > 0) {
            s = s.substring(0, s.length() - 1);
            sw = fm.stringWidth(s);
        }
        return appendPoints ? s + sPoints : s;
    }

    private Point2D getPoint2D(Point2D p, double radius, double alpha) {
        double angle = Math.toRadians(alpha);
        double x = p.getX() + Math.cos(angle) * radius;
        // Y is subtracted because screen y grows downward, so angles increase counterclockwise as
        // in the usual math convention.
        double y = p.getY() - Math.sin(angle) * radius;
        return new Point2D.Double(x, y);
    }

    /**
     *
     * @return true, das paint muss auf own Progrss sein
     */
    private boolean allowProgressPaint() {
        // Shared by paintComponent and the timer; the same rule keeps short jobs from flashing the
        // progress box.
        return (worker != null && !worker.isTypeOf(AsyncWorker.Type.OFF) && (worker.getTime() >= worker.getMinimumTime()));
    }

    /**
     * empfängt das Event von AsyncWorker und reagiert drauf
     *
     * @param evt PropertyChangeEvent
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object newValue = evt.getNewValue();

        if (AsyncWorker.PROPERTY_PROGRESS.equals(evt.getPropertyName())) {
            // A "progress" value arrives as a list in publishing order; only its last, newest
            // element is used, and only if it is an Integer.
            if (newValue instanceof List && !((List<?>)newValue).isEmpty()) {
                Object value = ((List<?>)newValue).get(((List<?>)newValue).size() - 1);
                if (value instanceof Integer) {
                    worker.getProgressModel().setValue((Integer)value);
                }
            }
        }else if (AsyncWorker.PROPERTY_UNLOCK.equals(evt.getPropertyName())){
            // The worker reports it is finished, so the lock is released.
            unlock();
        }
    }

    private void startLock() {
        cancelMsg = Msg.getMsg("CancelMsg", "'" + KeyEvent.getKeyText(KeyEvent.VK_ESCAPE) + "'");
        
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "START_LOCK Worker: {0} ", new Object[]{worker.paramString()});
        }

        // A pane whose glass pane slot was not taken by this pane has no window, so no window
        // listener is attached.
        Window window = SwingUtilities.windowForComponent(LockPane.this);
        if (window != null) {
            // remove all instances of LockPaneWindowListeners, only one should normally be present
            WindowListener[] listeners = window.getWindowListeners();
            for (WindowListener listner : listeners) {
                if (listner instanceof LockPaneWindowListener) {
                    window.removeWindowListener(listner);
                }
            }

            window.addWindowListener(windowListener);
        }

        // All listeners are registered before execute, so an unlock event fired by the worker is
        // not missed.
        worker.addPropertyChangeListener(this);
        // Listening to all AWT events needs a permission under a security manager, hence the
        // privileged block.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run(){
                Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
                return null;
            }
        });

        // Forces the first paint of this lock to rebuild the spinner shapes.
        w = 0;
        h = 0;
        setCursor(worker.getMinimumTime() <= 0 ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        timer.start();
        setVisible(true);
        worker.execute();
    }

    /**
     * Undoes the registrations of startLock in turn.
     */
    private void endLock() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "END_LOCK Worker: {0} ", new Object[]{worker.paramString()});
        }

        Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
        worker.removePropertyChangeListener(this);

        Window window = SwingUtilities.windowForComponent(LockPane.this);
        if (window != null) {
            window.removeWindowListener(windowListener);
        }
        // Resets the progress model so a reused worker starts with an empty bar.
        worker.getProgressModel().setValue(worker.getProgressModel().getMinimum());
        timer.stop();
    }

    private static void lock(Component c, AsyncWorker<?, ?> swingWorker) {

        JRootPane rootPane = getRootPane(c);
        if (rootPane == null) {
            throw new IllegalArgumentException("RootPane can't be determined for the component 'c': " + c);
        }

        Component oldGP = rootPane.getGlassPane();
        // Visibility is saved with the old glass pane so unlock can restore both.
        Boolean b = oldGP.isVisible();

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "<<<<<<< OLD_PANE_STATE oldGp: {0} visible {1} ", new Object[]{oldGP, b});
        }

        LockPane lockPane;
        // An existing LockPane is reused and its worker simply replaced; no old state is saved
        // then.
        if (oldGP instanceof LockPane) {
            lockPane = (LockPane)oldGP;
        } else {
            lockPane = new LockPane();
            // When the current glass pane is another LockingGlassPane, the new pane is not
            // installed and nothing is saved.
            if (!(oldGP instanceof LockingGlassPane)) {
                rootPane.setGlassPane(lockPane);
                rootPane.putClientProperty(OLD_PANE_STATE, new Object[]{oldGP, b});
            }
        }

        // The worker must be set before startLock, which reads it at once.
        lockPane.worker = swingWorker;

        lockPane.startLock();
    }

    private void unlock() {

        endLock();

        JRootPane rootPane = getRootPane();
        if (rootPane != null) {
            Object[] state = (Object[])rootPane.getClientProperty(OLD_PANE_STATE);
            // Null when the pane was reused or never installed; the pane is then only hidden below
            // and stays as the glass pane.
            if (state != null) {
                rootPane.putClientProperty(OLD_PANE_STATE, null);
                Component oldGP = (Component)state[0];
                rootPane.setGlassPane(oldGP);
                oldGP.setVisible((Boolean)state[1]);
            }

            if (logger.isLoggable(Level.FINEST)) {
                if (state == null) {
                    logger.log(Level.FINEST, ">>>>>>>> OLD_PANE_STATE is NULL");
                } else {
                    logger.log(Level.FINEST, ">>>>>>>> OLD_PANE_STATE oldGp: {0} visible {1} ", new Object[]{state[0], state[1]});
                }

            }
        }

        setVisible(false);

    }

    /**
     * Runs the worker behind the lock pane; returns at once while the worker runs.
     */
    public static <T, V> void call(Component c, AsyncWorker<T, V> worker) {
        lock(c, worker);
    }

    /**
     * Type OFF means no progress is ever painted, but input is still blocked.
     */
    public static <T, V> void callShort(Component c, AsyncWorker<T, V> worker) {
        worker.setType(AsyncWorker.Type.OFF);
        call(c, worker);
    }

    /**
     * Atomic workers cannot be cancelled by Escape or by closing the window, and no cancel hint is
     * shown.
     */
    public static <T, V> void callAtomic(Component c, AsyncWorker<T, V> worker) {
        worker.setAtomic(true);
        call(c, worker);
    }

    public static <T, V> void callShortAtomic(Component c, AsyncWorker<T, V> worker) {
        worker.setAtomic(true);
        callShort(c, worker);
    }

    /**
     * Returns null when neither the component nor any direct child of a Frame has a root pane.
     */
    public static JRootPane getRootPane(Component c) {
        JRootPane rootPane = SwingUtilities.getRootPane(c);
        //If the supplied 'c' is a Frame, search its child components for a suitable RootPane.
        if (rootPane == null && c instanceof Frame){
            for (int i = 0; i < ((Container)c).getComponentCount(); i++) {
                rootPane = SwingUtilities.getRootPane(((Container)c).getComponent(i));
                if (rootPane != null){return rootPane;}
            }
        }
        return rootPane;
    }

    public static <T, V> WorkerPool callInPool(Component c, AsyncWorker<T, V> worker) {
        return callInPool(c, true, worker);
    }

    /**
     * Adds the worker to the pool already locking this root pane; if there is none, or it refuses
     * the worker, starts a new pool containing only this worker and locks with it.
     */
    public static <T, V> WorkerPool callInPool(Component c, boolean concurrentPoolExcecution, AsyncWorker<T, V> worker) {
        JRootPane root = getRootPane(c);

        if (root == null) {
            throw new IllegalArgumentException("RootPane can't be determined for the component 'c': " + c);
        }

        WorkerPool pool;
        // The lookup, addWorker and put happen under one lock so two callers cannot start two
        // pools for the same root pane.
        synchronized (poolMap) {
            pool = poolMap.get(root);
            // A non-concurrent request never joins a concurrent pool; it gets a new pool instead.
            if (!concurrentPoolExcecution && pool != null && pool.isConcurrentExcecution()) {
                pool = null;
            }

            if ((pool == null) || (!pool.addWorker(worker))) {
                pool = new WorkerPool(concurrentPoolExcecution, new AsyncWorker[]{worker});
                poolMap.put(root, pool);
                call(c, pool);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Called Worker in Pool poolMapSize:{0} Worker: {1} WorkerPool: {2} ", new Object[]{poolMap.size(), worker.paramString(), pool.paramString()});
        }

        return pool;
    }

    @SuppressWarnings("unchecked")
    public static <T, V> T callAndWait(Component c, final AsyncWorker<T, V> worker) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "START callAndWait Worker: {0} ", new Object[]{worker.paramString()});
        }

        //Dialog used to block the EDT
        final JDialog d = new JDialog((Frame)null, true);
        d.setUndecorated(true);
        // Position only; the undecorated dialog is never given a size.
        d.setLocationRelativeTo(c);


        //Define a listener to capture the result of the AsyncWorker
        final PropertyChangeEvent resultEvent[] = new PropertyChangeEvent[1];

        worker.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (AsyncWorker.PROPERTY_UNLOCK.equals(evt.getPropertyName())) {
                    resultEvent[0] = evt;
                    //EDT is released, so that the execution can continue.
                    d.dispose();
                }
            }

        });

        //Define a KeyListener to cancel the worker
        AWTEventListener keyListener = new AWTEventListener() {

            @Override
            public void eventDispatched(AWTEvent event) {
                KeyEvent e = (KeyEvent)event;
                if (KeyEvent.KEY_PRESSED == e.getID() && e.getKeyCode() == KeyEvent.VK_ESCAPE && !worker.isAtomic()) {
                    worker.cancel(true);
                }
            }
        };

        //Register the KeyListener
        Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);

        //Initialize the worker
        LockPane.lock(c, worker);

        //Start the 'local EDT'
        d.setVisible(true);

        //Clean up the KeyListener
        Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);

        //Process the result of the worker
        PropertyChangeEvent event = resultEvent[0];

        // The unlock event carries the State as old value and the result or exception as new
        // value.
        if (event != null && event.getOldValue() != null) {

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "END callAndWait Worker: {0} result state {1} ", new Object[]{worker.paramString(), event.getOldValue()});
            }

            // SUCCESS returns the result, EXCEPTION rethrows the worker's exception, CANCEL throws
            // CancellationException, and any other state is an IllegalStateException.
            switch ((AsyncWorker.State)event.getOldValue()) {
                case SUCCESS:
                    return (T)event.getNewValue();
                case EXCEPTION:
                    throw (Exception) event.getNewValue();
                case CANCEL:
                    throw new CancellationException();
                default:
                    throw new IllegalStateException();
            }
        }

        // The dialog closed without an unlock event carrying a state; this is logged and treated
        // as a cancellation.
        logger.log(Level.WARNING, "event: " + event + " for worker " + worker.paramString());
        throw new CancellationException();
    }

    /**
     * Closing the locked window cancels an unfinished, non-atomic worker.
     */
    private class LockPaneWindowListener extends WindowAdapter {

        @Override
        public void windowClosed(final WindowEvent e) {
                   
            logger.fine("Calling windowClosed");
            cancelWorker((worker != null && !worker.isDone() && !worker.isAtomic()));
        }

    }


    public static void setInverse(boolean inverse) {
        LockPane.inverse = inverse;
        // true gives a dark-tinted veil with a light box, dark text and a green bar; false gives a
        // light veil with a dark box, light text and a white bar.
        bgColor = inverse ? new Color(0, 0, 0, 30) : new Color(255, 255, 255, 75);
        rectColor = inverse ? new Color(255, 255, 255, 230) : new Color(0, 0, 0, 200);
        msgColor = inverse ? Color.DARK_GRAY.brighter() : Color.LIGHT_GRAY;
        msgESCColor = inverse ? Color.DARK_GRAY.brighter().brighter() : Color.LIGHT_GRAY.darker();
        barColor = inverse ? new Color(40, 210, 43, 175) : new Color(255, 255, 255, 200);
    }

}
