package com.zenvitix.gui;

import com.zenvitix.License;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * This class defines a modal dialog used to enter your e-mail address and
 * license code, and to check if the license code is valid.
 *
 */
public final class LicenseDialog extends JDialog implements DocumentListener, HyperlinkListener {

    private final JEditorPane statusPane; private final JEditorPane wwwPane;
    private final JLabel wwwLabel; private final JTextArea codeArea;
    private final JTextField emailField;
    private final License license; private final Pattern emailPattern;

    /**
     * The sole constructor, which lays out the dialog components, and
     * initialises instance data.
     *
     * @param license The License instance.
     */
    public LicenseDialog(License license) {
        // The cast picks the JDialog constructor that takes a Dialog owner; a bare null would
        // match several overloads and not compile. A null owner leaves the dialog without a parent
        // window.
        super((Dialog) null, license.getAppName() + " License", true); // Modal dialog.
        this.license = license;
        emailPattern = Pattern.compile("^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

        final int cols = 40; final Insets insets = new Insets(4, 4, 4, 4);
        emailField = new JTextField(license.getEmailAddress(), cols);
        emailField.getDocument().addDocumentListener(this);
        codeArea = new JTextArea(license.getLicenseCode(), 4, cols);
        codeArea.getDocument().addDocumentListener(this);
        codeArea.setLineWrap(true);
        wwwLabel = new JLabel("");
        wwwPane = new JEditorPane("text/html", "");
        wwwPane.addHyperlinkListener(this);
        wwwPane.setEditable(false);
        // The two line breaks give the pane two lines of height. Lines 70 and 71 fix that height
        // as the minimum, so a two-line status never makes the dialog grow.
        statusPane = new JEditorPane("text/html", "<br><br>"); // Status message.
        statusPane.setBackground(Color.WHITE);
        // This draws a white band 8 pixels wide, insets.top plus insets.bottom, around the status
        // text.
        statusPane.setBorder(BorderFactory.createLineBorder(Color.WHITE, insets.top + insets.bottom));
        statusPane.setEditable(false); // Read-only.
        statusPane.addHyperlinkListener(this);
        statusPane.invalidate(); statusPane.validate();
        statusPane.setMinimumSize(statusPane.getPreferredSize());
        final JPanel panel = Skin.makePanel();
        panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        panel.setLayout(new GridBagLayout());

        final GridBagConstraints c = new GridBagConstraints(); c.anchor = GridBagConstraints.LINE_START;
        c.gridy = 0; c.gridx = 0; c.insets = insets; panel.add(new JLabel("e-mail address"), c);
        c.fill = GridBagConstraints.HORIZONTAL; c.gridx++; panel.add(emailField, c);
        c.gridx = 0; c.gridy++; panel.add(new JLabel("license code"), c);
        // The code area takes all spare width and height when the dialog is resized.
        c.fill = GridBagConstraints.BOTH; c.gridx++; c.weighty = 1.0; c.weightx = 1.0;
        panel.add(new JScrollPane(codeArea), c);
        c.gridx = 0; c.gridy++; c.weighty = 0.0; c.weightx = 0.0; panel.add(wwwLabel, c);
        c.gridx++; panel.add(wwwPane, c);
        add(panel, BorderLayout.CENTER); add(statusPane, BorderLayout.PAGE_END);
        setAlwaysOnTop(true); setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImages(Skin.iconImages());
        setModalityType(ModalityType.APPLICATION_MODAL);
        pack(); setLocationRelativeTo(null); // Centre dialog.
        // changedUpdate never reads its event, so null is passed here to show the first status
        // message.
        changedUpdate(null); // Update status message.
    }

    /**
     * Validates the entered e-mail address and license code, and updates the
     * website link and status message.
     *
     * @param event The DocumentEvent.
     */
    @Override public void changedUpdate(DocumentEvent event) {
        final String code = codeArea.getText().trim(), email = emailField.getText().trim();
        // This first call makes the link match the License state before any new input is applied.
        statusPane.setForeground(Skin.ok); updateWebsite();
        if (email.isEmpty()) statusPane.setText("Enter your e-mail address...");
        else if (!emailPattern.matcher(email).matches()) {
            statusPane.setForeground(Skin.warning); statusPane.setText("Enter valid e-mail address...");
        } else if (code.isEmpty()) statusPane.setText("Enter your license code...");
        else {
            // The License only receives input once the e-mail matches the pattern and the code is
            // not empty.
            final boolean valid = license.setEmailAddress(email).setLicenseCode(code).isValid();
            // This runs again because setting the e-mail and code can change isValid, which picks
            // the label text.
            updateWebsite();
            // A warning colour wins over both the valid and the failed colour.
            statusPane.setForeground(license.isWarning() ? Skin.warning : valid ? Skin.ok : Skin.fail);
            statusPane.setText(license.getLastMessage());
        }
    }

    /**
     * Listener for hyperlinks in the editor panes, which opens the user's
     * default web browser.
     *
     * @param event The HyperlinkEvent.
     */
    @Override public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only a click (ACTIVATED) opens the browser; hovering over a link does nothing.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) return;

            try { desktop.browse(event.getURL().toURI()); }
            catch (URISyntaxException | IOException exception) {
                statusPane.setText("Failure opening web browser to site: " + event.getURL());
            }
        }
    }

    /**
     * Every insert and delete in either field re-runs the full validation.
     */
    @Override public void insertUpdate(DocumentEvent event) { changedUpdate(event); }

    @Override public void removeUpdate(DocumentEvent event) { changedUpdate(event); }

    /**
     * Set the e-mail address, and update the status message.
     *
     * @param value The e-mail address.
     * @return A LicenseDialog instance.
     */
    public LicenseDialog setEmailAddress(String value) {
        emailField.setText(value); changedUpdate(null); return this;
    }

    /**
     * Set the license code, and update the status message.
     *
     * @param value The license code.
     * @return A LicenseDialog instance.
     */
    public LicenseDialog setLicenseCode(String value) {
        codeArea.setText(value); changedUpdate(null); return this;
    }

    /** Using website information, configure the label and pane in the dialog. */
    private void updateWebsite() {
        // Both are cleared first, so a null website leaves them empty.
        wwwLabel.setText(""); wwwPane.setText("");
        final URI website = license.getWebsite(); if (website == null) return;

        wwwLabel.setText(license.isValid() ? "personal page" : "register here");
        wwwPane.setText(String.format("<a href='%s'>%s</a>",
                website.toString(),
                website.toString().replaceAll("^https?://", "").replaceAll("/$", "")));
    }
}
