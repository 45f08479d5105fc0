/*
 * Shows a frame whose button locks it while a worker publishes 0 to 100, sleeping 30 ms per step.
 * The worker's callbacks write either its result or a cancel note into the centre label.
 */
import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;

/**
 * Locks a frame while a worker runs: the progress box shows the bar, the message and the ESC hint,
 * and the result appears in the frame when the worker ends.
 */
public class LockPaneExample {

    public static void main(String[] args) {
        // The frame is built on the dispatch thread, and the button's listener later runs there
        // too, so LockPane.call is made from that thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("LockPane example");
            JLabel result = new JLabel(" ");
            JButton start = new JButton("Start work");
            start.addActionListener(e -> {
                // A new worker is built for every click, so each run starts with fresh progress.
                AsyncCallback<String, Integer> worker = new AsyncCallback<String, Integer>() {
                    @Override
                    public String call() throws Exception {
                        // With 101 steps of 30 ms, the work takes about three seconds.
                        for (int i = 0; i <= 100; i++) {
                            publish(i);
                            Thread.sleep(30);
                        }
                        return "Work done";
                    }

                    @Override
                    public void onSuccess(String text) {
                        result.setText(text);
                    }

                    @Override
                    public void onCancel() {
                        result.setText("Cancelled");
                    }
                };
                // DETERMINATE makes the box show a bar for the published values instead of an
                // endless one.
                worker.setType(AsyncWorker.Type.DETERMINATE);
                worker.setMessage("Working...");
                LockPane.call(frame, worker);
            });
            frame.add(start, BorderLayout.NORTH);
            frame.add(result, BorderLayout.CENTER);
            // LockPaneTest asserts that disposing a locked frame cancels its worker, and onCancel
            // then sets the label.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
    }
}
