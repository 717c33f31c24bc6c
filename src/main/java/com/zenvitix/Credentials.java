package com.zenvitix;

import java.awt.Image;

import javax.swing.JComponent;

/**
 * An interface describing the operations required to have a certain kind of
 * credentials. This can be a password, PIN code or certificate for example,
 * provided by something like a file or a smart card. The interface is
 * designed to be non-dependent of the underlying data and provide a means
 * to supply credentials on soon as it's required, in a secure generic
 * way.
 */
public interface Credentials {

    /**
     * Get icon for this set of credentials.
     *
     * @return icon to use
     */
    Image getIcon();

    /**
     * Get logo for this set of credentials.
     *
     * @return logo to use
     */
    JComponent getLogo();

    /**
     * Get title for this set of credentials.
     *
     * @return title to use
     */
    String getTitle();

    /**
     * Set password for decrypting identity.
     *
     * @param password password to unlock identity
     */
    void setCredentials(char[] password);
}
