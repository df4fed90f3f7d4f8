/*
 * Installs a light or dark FlatLaf look and feel chosen from the appearance preference, then keeps
 * it in step with preference changes and, in SYSTEM mode, with the system appearance. A daemon
 * single-thread scheduler polls the system every 10 seconds and also runs the detection requested
 * by preference changes. Every switch happens on the event thread through apply, which does
 * nothing when the requested darkness is already applied. A revision counter, incremented on each
 * preference change, lets queued switches that have been overtaken by a newer change skip
 * themselves.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.UserPreferences.Appearance;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.EventQueue;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/** Applies and dynamically synchronizes the FlatLaf Zavia appearance. */
public final class AppearanceManager
{
    /**
     * Volatile because it is written by the preference listener and read on the scheduler and
     * event threads.
     */
    private static volatile Appearance mode;
    /**
     * Null until the first successful apply; it is read and written only inside apply.
     */
    private static Boolean appliedDark;
    private static final AtomicLong selectionRevision = new AtomicLong();
    private static ScheduledExecutorService observer;

    private AppearanceManager()
    {
    }

    public static void install(final UserPreferences preferences)
    {
        // An explicit flatlaf.uiScale wins; otherwise the application's resolution scale property
        // is copied into it.
        if (System.getProperty("flatlaf.uiScale") == null)
        {
            String scale = System.getProperty("com.ralranor.sweethome3d.resolutionScale");
            if (scale != null)
            {
                System.setProperty("flatlaf.uiScale", scale);
            }
        }
        FlatLaf.registerCustomDefaultsSource("com.ralranor.sweethome3d.swing.themes");
        mode = preferences.getAppearance();
        final boolean dark = mode == Appearance.DARK
            || mode == Appearance.SYSTEM && SystemAppearance.isDark();
        Runnable apply = new Runnable()
        {
            @Override
            public void run()
            {
                apply(dark, preferences);
            }
        };
        // The first look and feel is applied synchronously on the event thread, and any failure of
        // invokeAndWait becomes an IllegalStateException.
        if (EventQueue.isDispatchThread())
        {
            apply.run();
        }
        else
        {
            try
            {
                EventQueue.invokeAndWait(apply);
            }
            catch (Exception ex)
            {
                throw new IllegalStateException("Unable to initialize Zavia appearance", ex);
            }
        }

        observer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "Zavia-system-appearance");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The observer exists before the listener that may use it is registered.
        preferences.addPropertyChangeListener(UserPreferences.Property.APPEARANCE,
            new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent event)
                {
                    // Incremented before any task is queued. If the user picks DARK and then
                    // SYSTEM, the DARK task holds revision 1 while the counter reads 2, so it
                    // skips.
                    final long revision = selectionRevision.incrementAndGet();
                    mode = preferences.getAppearance();
                    if (mode != Appearance.SYSTEM)
                    {
                        final Appearance selected = mode;
                        EventQueue.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (selectionRevision.get() == revision && mode == selected)
                                {
                                    apply(selected == Appearance.DARK, preferences);
                                }
                            }
                        });
                    }
                    else
                    {
                        // System detection runs on the scheduler thread rather than the event
                        // thread.
                        observer.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshSystem(preferences);
                            }
                        });
                    }
                }
            });

        // Polls every 10 seconds after an initial 10-second delay.
        observer.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                refreshSystem(preferences);
            }
        }, 10, 10, TimeUnit.SECONDS);
        // Stops the scheduler when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    observer.shutdownNow();
                }
            }, "Zavia-appearance-shutdown"));
    }

    private static void refreshSystem(UserPreferences preferences)
    {
        if (mode != Appearance.SYSTEM)
        {
            return;
        }
        // The revision is captured before probing, so a preference change made during isDark
        // discards this result.
        final long revision = selectionRevision.get();
        final boolean dark = SystemAppearance.isDark();
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (selectionRevision.get() == revision && mode == Appearance.SYSTEM)
                {
                    apply(dark, preferences);
                }
            }
        });
    }

    private static void apply(boolean dark, UserPreferences preferences)
    {
        if (appliedDark != null && appliedDark == dark)
        {
            return;
        }
        try
        {
            // Clears the menu selection so that open menus close before the look and feel changes.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            UIManager.setLookAndFeel(dark ? new FlatDarkLaf() : new FlatLightLaf());
            SwingTools.updateSwingResourceLanguage(preferences);
            // Every window's component tree is updated, revalidated and repainted so the new look
            // and feel takes effect at once.
            for (Window window : Window.getWindows())
            {
                SwingUtilities.updateComponentTreeUI(window);
                window.invalidate();
                window.validate();
                window.repaint();
            }
            // Recorded only after the switch succeeds, so a failed switch is not skipped next
            // time.
            appliedDark = dark;
        }
        catch (UnsupportedLookAndFeelException ex)
        {
            throw new IllegalStateException("Unable to apply Zavia appearance", ex);
        }
    }
}
