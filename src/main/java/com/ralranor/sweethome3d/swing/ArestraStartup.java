/*
 * Shows a small splash window during startup and removes it once the main frame has painted and
 * the event thread answers again. show creates the splash, prepareProject can lay a loading label
 * over a frame, and ready tears both down. The splash lives in the static window field; the
 * overlay and its resize listener are kept as root pane client properties so ready can find them.
 * show and ready post their work with invokeLater, so their effects are ordered on the event
 * thread.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

/** Exibe feedback de carregamento durante a inicialização. */
public final class ArestraStartup {
    /**
     * Set and cleared only inside event-thread runnables; it stops show from creating a second
     * splash and lets ready dispose the shown one.
     */
    private static JWindow window;

    /**
     * Captured at class initialization, so traced times count from first use of this class.
     */
    private static final long started = System.nanoTime();

    public static void show() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (window != null) {
                    return;
                }
                window = new JWindow();
                // The splash never takes keyboard focus from the frame that replaces it.
                window.setFocusableWindowState(false);
                window.setAutoRequestFocus(false);
                window.setAlwaysOnTop(false);
                JPanel content = new JPanel(new GridLayout(2, 1, 0, 6));
                content.setBackground(new Color(30, 39, 48));
                content.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(77, 107, 123)),
                    BorderFactory.createEmptyBorder(24, 40, 24, 40)));
                JLabel title = new JLabel("Zavia");
                title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
                title.setForeground(new Color(231, 241, 244));
                JLabel status = new JLabel("Iniciando…");
                status.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
                status.setForeground(new Color(190, 211, 221));
                content.add(title);
                content.add(status);
                window.setContentPane(content);
                // Packing first fixes the final size, so the centring below uses it.
                window.pack();
                if (Boolean.getBoolean("arestra.startup.trace")) {
                    System.err.println("ARESTRA_SIZE " + window.getSize() + " " + title.getFont());
                }
                window.setLocationRelativeTo(null);
                window.setVisible(true);
                trace("indicator-visible");
            }
        });
    }

    /** Sobrepõe um aviso discreto de carregamento do projeto na janela. */
    public static void prepareProject(JFrame frame) {
        // Unlike show and ready, this touches components directly. The label sits in the popup
        // layer 12 px from the left and bottom: with a 600 px pane and a 40 px label, y is 548,
        // and the max keeps y at 0 while the pane is shorter.
        JLabel loading = new JLabel("Carregando projeto…");
        loading.setOpaque(true);
        loading.setBackground(UIManager.getColor("Panel.background"));
        loading.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));

        Dimension size = loading.getPreferredSize();
        loading.setBounds(12, Math.max(0, frame.getLayeredPane().getHeight() - size.height - 12),
            size.width, size.height);
        frame.getLayeredPane().add(loading, JLayeredPane.POPUP_LAYER);

        final JLayeredPane layered = frame.getLayeredPane();
        // A layered pane does no layout, so this listener reapplies the bottom-left placement on
        // each resize.
        final ComponentAdapter resize = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                loading.setLocation(12, Math.max(0, layered.getHeight() - loading.getHeight() - 12));
            }
        };
        layered.addComponentListener(resize);
        // No other reference is kept; ready relies on these two properties to remove the listener
        // and the label.
        frame.getRootPane().putClientProperty("arestra.loading.resize", resize);
        frame.getRootPane().putClientProperty("arestra.loading", loading);
    }

    public static void ready(JFrame frame) {
        ready(frame, null);
    }

    /**
     * The first pass validates, paints synchronously and posts a second pass; reaching that pass
     * means events queued ahead of it after the paint were handled, which counts as a responsive
     * window.
     */
    public static void ready(final JFrame frame, final Runnable afterVisible) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!frame.isShowing()) {
                    return;
                }
                // Força uma pintura completa antes de considerar a janela pronta.
                frame.validate();
                frame.getRootPane().paintImmediately(0, 0,
                    frame.getRootPane().getWidth(), frame.getRootPane().getHeight());
                Toolkit.getDefaultToolkit().sync();
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A hidden, disabled or unsized frame makes this return without closing
                        // the splash or overlay and without running afterVisible.
                        if (!frame.isShowing() || !frame.isEnabled()
                                || frame.getRootPane().getWidth() == 0) {
                            return;
                        }
                        trace("main-painted-edt-responsive");
                        if (window != null) {
                            window.dispose();
                            window = null;
                        }
                        JLabel loading = (JLabel)frame.getRootPane().getClientProperty("arestra.loading");
                        if (loading != null) {
                            // The listener goes before the label, and both properties are cleared,
                            // so a later ready finds nothing to remove.
                            frame.getLayeredPane().removeComponentListener((ComponentListener)
                                frame.getRootPane().getClientProperty("arestra.loading.resize"));
                            frame.getRootPane().putClientProperty("arestra.loading.resize", null);
                            frame.getLayeredPane().remove(loading);
                            frame.getRootPane().putClientProperty("arestra.loading", null);
                            frame.getLayeredPane().repaint();
                        }
                        frame.setAutoRequestFocus(true);
                        frame.toFront();
                        // The callback runs last, after the frame has been brought to the front.
                        if (afterVisible != null) {
                            afterVisible.run();
                        }
                    }
                });
            }
        });
    }

    private static void trace(String message) {
        if (Boolean.getBoolean("arestra.startup.trace")) {
            System.err.println("ARESTRA_STARTUP " + message + " "
                + ((System.nanoTime() - started) / 1_000_000L) + "ms");
        }
    }

    private ArestraStartup() {
    }
}
