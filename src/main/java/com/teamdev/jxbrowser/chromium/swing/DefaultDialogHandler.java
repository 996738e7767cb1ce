/*
 * Shows browser dialog requests as modal Swing dialogs parented to one component. Each handler
 * method builds its text on the calling thread, then blocks in runAndWait while the dialog runs on
 * the Swing event thread. The user's choice is written back into the params object, and a
 * CloseStatus is returned. Every status starts as CANCEL and becomes OK only on an explicit
 * accept, so closing a dialog, an interrupted wait or an unsupported case all report CANCEL.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Certificate;
import com.teamdev.jxbrowser.chromium.CertificatesDialogParams;
import com.teamdev.jxbrowser.chromium.CloseStatus;
import com.teamdev.jxbrowser.chromium.ColorChooserParams;
import com.teamdev.jxbrowser.chromium.DialogHandler;
import com.teamdev.jxbrowser.chromium.DialogParams;
import com.teamdev.jxbrowser.chromium.FileChooserMode;
import com.teamdev.jxbrowser.chromium.FileChooserParams;
import com.teamdev.jxbrowser.chromium.PromptDialogParams;
import com.teamdev.jxbrowser.chromium.ReloadPostDataParams;
import com.teamdev.jxbrowser.chromium.UnloadDialogParams;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This class provides default implementation of the {@link DialogHandler}
 * interface.
 */
public class DefaultDialogHandler implements DialogHandler {
    /**
     * Parent for every dialog this handler opens; Swing centres each dialog relative to it.
     */
    private final JComponent component;

    public DefaultDialogHandler(final JComponent component) {
        if (component == null) {
            throw new IllegalArgumentException(
                "The component parameter cannot be null.");
        }
        this.component = component;
    }

    /**
     * Blocks the caller until the runnable has run on the event dispatch thread.
     * SwingUtilities.invokeAndWait throws an Error when called from that thread itself, so the
     * handler methods must be called from another thread.
     */
    private static void runAndWait(Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (final InterruptedException ignored) {
            // On interruption the flag is restored and the method returns without waiting for the
            // dialog, so callers see their default CANCEL result.
            Thread.currentThread().interrupt();
        } catch (final InvocationTargetException e) {
            // InvocationTargetException wraps whatever the runnable threw; it is rethrown
            // unchecked because the handler methods declare no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Displays alert dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public void onAlert(final DialogParams params) {
        // Built outside the runnable so the params getters are read on the calling thread. Only
        // the dialog itself runs on the Swing thread.
        final String title = "The page at " + params.getURL() + " says:";
        final String message = params.getMessage();

        runAndWait(new Runnable() {
            @Override
            public void run() {
                JOptionPane
                        .showMessageDialog(component, message, title,
                                JOptionPane.PLAIN_MESSAGE);
            }
        });
    }

    /**
     * Displays confirmation dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onConfirmation(final DialogParams params) {
        final String title = "The page at " + params.getURL() + " says:";
        final String message = params.getMessage();

        // An AtomicReference lets the anonymous runnable, which can only capture final locals,
        // hand its result back across threads. Its initial CANCEL is what is returned when the
        // dialog is dismissed.
        final AtomicReference<CloseStatus> result =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);

        runAndWait(new Runnable() {
            @Override
            public void run() {
                int selectedIndex;
                // showConfirmDialog returns CANCEL_OPTION, or CLOSED_OPTION (-1) when the window
                // is closed. Neither equals OK_OPTION, so both keep the CANCEL default.
                if ((selectedIndex =
                        JOptionPane.showConfirmDialog(component, message, title,
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.PLAIN_MESSAGE)) ==
                        JOptionPane.OK_OPTION) {
                    result.set(CloseStatus.OK);
                }
            }
        });

        return result.get();
    }

    /**
     * Displays prompt dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onPrompt(final PromptDialogParams params) {
        final String title = "The page at " + params.getURL() + " says:";
        final String message = params.getMessage();

        final AtomicReference<CloseStatus> result =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);

        runAndWait(new Runnable() {
            @Override
            public void run() {
                // The field is pre-filled with the page's default prompt text, and the label and
                // field are stacked as the dialog message.
                final JTextField fieldTextField =
                        new JTextField(params.getPromptText());
                final Object inputValues[] =
                        new Object[]{new JLabel(message), fieldTextField};

                int selectedIndex;
                if ((selectedIndex =
                        JOptionPane.showConfirmDialog(component, inputValues, title,
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.PLAIN_MESSAGE)) ==
                        JOptionPane.OK_OPTION) {
                    // Entered text is written back only when OK is chosen; on cancel the params
                    // keep their original prompt text.
                    params.setPromptText(fieldTextField.getText());
                    result.set(CloseStatus.OK);
                }
            }
        });

        return result.get();
    }

    /**
     * Displays choose file dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onFileChooser(final FileChooserParams params) {
        final AtomicReference<CloseStatus> result =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);

        // A new JFileChooser is created on each call, so no directory or filter state carries over
        // between requests.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                final JFileChooser fileChooser = new JFileChooser();

                final Set<String> acceptableExtensions =
                        params.getAcceptableExtensions();
                // With no acceptable extensions, the chooser keeps its standard accept-all filter
                // and no extension filter is added.
                if (!acceptableExtensions.isEmpty()) {
                    final FileNameExtensionFilter filter =
                            new FileNameExtensionFilter(
                                    params.getFilterDescription(),
                                    acceptableExtensions.toArray(
                                            new String[acceptableExtensions
                                                    .size()]));
                    fileChooser.addChoosableFileFilter(filter);
                    fileChooser.setFileFilter(filter);
                    // The built-in accept-all filter is turned off and replaced with a custom "All
                    // files" filter added after the extension filter. For extensions {"png","jpg"}
                    // the list then shows the png/jpg filter first, preselected, then "All files".
                    fileChooser.setAcceptAllFileFilterUsed(false);
                    fileChooser.addChoosableFileFilter(new FileFilter() {
                        public boolean accept(File f) {
                            return true;
                        }

                        public String getDescription() {
                            return "All files";
                        }
                    });
                }

                // The three mode checks are separate ifs, but only one can match the single mode
                // value. A mode other than these three opens no dialog and returns CANCEL.
                if (params.getMode() == FileChooserMode.Open) {
                    fileChooser.setDialogTitle("Open File");
                    if (fileChooser.showOpenDialog(component) ==
                            JFileChooser.APPROVE_OPTION) {
                        params.setSelectedFiles(fileChooser.getSelectedFile());
                        result.set(CloseStatus.OK);
                    }
                }

                if (params.getMode() == FileChooserMode.OpenMultiple) {
                    fileChooser.setDialogTitle("Open File/Files");
                    // Multi-selection is turned on only in this mode, so getSelectedFiles returns
                    // the whole chosen array; the Open and Save branches read a single
                    // getSelectedFile.
                    fileChooser.setMultiSelectionEnabled(true);
                    if (fileChooser.showOpenDialog(component) ==
                            JFileChooser.APPROVE_OPTION) {
                        params.setSelectedFiles(fileChooser.getSelectedFiles());
                        result.set(CloseStatus.OK);
                    }
                }
                if (params.getMode() == FileChooserMode.Save) {
                    fileChooser.setDialogTitle("Save File");
                    // Pre-fills the save dialog's name field with the page-suggested file name.
                    fileChooser.setSelectedFile(
                        new File(params.getDefaultFileName()));
                    if (fileChooser.showSaveDialog(component) ==
                            JFileChooser.APPROVE_OPTION) {
                        params.setSelectedFiles(fileChooser.getSelectedFile());
                        result.set(CloseStatus.OK);
                    }
                }
            }
        });

        return result.get();
    }

    /**
     * Displays before unload dialog.
     *
     * @param params Information about the requested dialog.
     * @see UnloadDialogParams#isReload()
     */
    @Override
    public CloseStatus onBeforeUnload(final UnloadDialogParams params) {
        final String message = params.getMessage();

        final AtomicReference<CloseStatus> result =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);

        runAndWait(new Runnable() {
            @Override
            public void run() {
                // The reload flag swaps both the title and the button labels; the defaults cover
                // leaving the page.
                String title = "Confirm leaving this page";

                Object[] options = {"Leave this Page", "Stay on this Page"};
                if (params.isReload()) {
                    title = "Confirm Reload";
                    options = new Object[] {"Reload this Page", "Don't Reload"};
                }
                int selected =
                        JOptionPane.showOptionDialog(component, message, title,
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.PLAIN_MESSAGE, null, options,
                                options[0]);
                // showOptionDialog returns the index of the pressed button, and OK_OPTION equals
                // 0. Index 0 ("Leave this Page" or "Reload this Page") therefore maps to OK, while
                // index 1 or -1 for a closed window stays CANCEL.
                if (selected == JOptionPane.OK_OPTION) {
                    result.set(CloseStatus.OK);
                }
            }
        });

        return result.get();
    }

    /**
     * Displays select certificate dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onSelectCertificate(
            final CertificatesDialogParams params) {
        final String title = "Select a certificate to authenticate yourself " +
                                     "to " + params.getHostPortPair().getHostPort();
        final List<Certificate> certificates = params.getCertificates();

        final AtomicReference<CloseStatus> status =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);

        // An empty certificate list skips the dialog and returns CANCEL. The runnable's
        // possibleValues[0] needs at least one element.
        if (!certificates.isEmpty()) {
            runAndWait(new Runnable() {
                @Override
                public void run() {
                    final Object[] possibleValues = certificates.toArray();
                    Object selectedValue;
                    // The first certificate is preselected. showInputDialog returns null on cancel
                    // or close, and otherwise returns one of possibleValues, so the cast to
                    // Certificate holds.
                    if ((selectedValue =
                            JOptionPane.showInputDialog(component, title,
                                    "Select a certificate",
                                    JOptionPane.PLAIN_MESSAGE, null,
                                    possibleValues,
                                    possibleValues[0])) != null) {
                        params.setSelectedCertificate((Certificate) selectedValue);
                        status.set(CloseStatus.OK);
                    }
                }
            });
        }

        return status.get();
    }

    /**
     * Displays reload post data dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onReloadPostData(
            final ReloadPostDataParams params) {
        final AtomicReference<CloseStatus> status =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);
        runAndWait(new Runnable() {
            @Override
            public void run() {
                // As in onBeforeUnload, button index 0 ("Continue") equals OK_OPTION and maps to
                // OK; "Cancel" or closing keeps CANCEL.
                Object[] options = {"Continue", "Cancel"};
                int selected =
                        JOptionPane.showOptionDialog(component,
                                "The page that you're looking for used " +
                        "information that you entered.\n" +
                        "Returning to that page might cause any action you took to be repeated.\n" +
                        "Do you want to continue?",
                                "Confirm Form Resubmission",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.PLAIN_MESSAGE, null, options,
                                options[0]);

                if (selected == JOptionPane.OK_OPTION) {
                    status.set(CloseStatus.OK);
                }
            }
        });

        return status.get();
    }

    /**
     * Displays color chooser dialog.
     *
     * @param params Information about the requested dialog.
     */
    @Override
    public CloseStatus onColorChooser(final ColorChooserParams params) {
        final AtomicReference<CloseStatus> status =
                new AtomicReference<CloseStatus>(CloseStatus.CANCEL);
        runAndWait(new Runnable() {
            @Override
            public void run() {
                Color color;
                // The chooser opens on the color already in params and returns null on cancel, so
                // params.setColor runs only when the user confirms a color.
                if ((color = JColorChooser
                        .showDialog(component, "Select Color",
                                params.getColor())) != null) {
                    params.setColor(color);
                    status.set(CloseStatus.OK);
                }
            }
        });

        return status.get();
    }
}
