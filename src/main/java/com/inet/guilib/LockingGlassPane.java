package com.inet.guilib;

import javax.swing.JComponent;

/**
 * Base class of glass panes which lock the GUI. A glass pane of this type is left in place by
 * {@link LockPane}, which does not replace it with its own.
 */
public class LockingGlassPane extends JComponent {
}
