package com.zenvitix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Application license, checked by decrypting an RSA encrypted license code
 * bound to the application name and an e-mail address.
 */
public final class License {

    /** Warning time i.e. 1 month in advance of expiry. */
    static final long WARN_TIME = 30l * 24 * 60 * 60 * 1000;
    /** Logger. */
    static final Logger logger = Logger.getLogger(License.class.getName());
    /** {@link Base64} decoder. */
    private static final Base64.Decoder base64decoder = Base64.getDecoder();
    /** URL-safe {@link Base64} encoder without padding. */
    private static final Base64.Encoder base64encoder = Base64
            .getUrlEncoder()
            .withoutPadding();
    /** RSA cipher for decrypting license codes. */
    private static final Cipher cipher;
    /** Checksum calculator. */
    private static final CRC32 crc32;
    /** Map containing licenses for each application that checked one. */
    private static final Map<String, License> licenses = new HashMap<>();

    /**
     * Loads the public key resource and initialises the decryption cipher.
     */
    static {
        // A local holder is used because the final cipher field can be assigned only once. If any
        // step fails, this stays null and that null becomes the cipher.
        Cipher c = null;
        try (InputStream is = License.class.getResourceAsStream("/id_rsa.der")) {
            byte[] bytes = is.readAllBytes();
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key = factory.generatePublic(spec);
            c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException ex) {
            logger.log(Level.SEVERE, "Failure obtaining key.", ex);
        }
        cipher = c;
        // One checksum object serves every license, so each use in isValid starts with reset().
        crc32 = new CRC32();
    }

    /** The application the license was issued for. */
    private final String app;
    /** Warning mode enabled when close to license expiry. */
    private boolean warning = false;
    /** License file representation. */
    private final File file;
    /** License properties */
    private final Properties props;
    /** Last status message. */
    private String msg;
    /** URL where to renew expired licenses. */
    private String url;
    /** Time the license expires. */
    private long time = 0;

    /**
     * Constructor creating license instance and filling it from persisted data
     * if existing.
     *
     * @param app the application the license is in respect to
     */
    private License(String app) {
        this.app = app;
        this.props = new Properties();
        this.msg = "";
        // Each application keeps its own license.prop in its application directory. It is loaded
        // at once so the getters see stored values.
        this.file = new File(FileIO.getAppDir(app), "license.prop");
        load();
    }

    /**
     * Getter for the application name.
     *
     * @return application name
     */
    public String getAppName() {
        return app;
    }

    /**
     * Getter for the e-mail address to check the license with.
     *
     * @return the e-mail address to check the license with
     */
    public String getEmailAddress() {
        return props.getProperty("email", "");
    }

    /**
     * Get last license status message.
     *
     * @return last license status message
     */
    public String getLastMessage() {
        return msg;
    }

    /**
     * Get license for specified application for which it can be checked to be
     * valid by invoking {@link #isValid()}.
     *
     * @param app application the license is for
     *
     * @return license for specified application
     */
    public static License getLicense(String app) {
        // There is one instance per application name, kept for the life of the process. Later
        // calls return the same object with its current state.
        if (!licenses.containsKey(app)) {
            System.out.println("Getting new license for " + app);
            licenses.put(app, new License(app));
        }
        return licenses.get(app);
    }

    /**
     * Getter for the license code of this license.
     *
     * @return the license code of this license
     */
    public String getLicenseCode() {
        return props.getProperty("code", "");
    }

    /**
     * Get valid remaining time of this license.
     *
     * @return positive time in milliseconds or zero if expired
     */
    public long getValidTime() {
        // time stays 0 until isValid has decoded the expiry field, so this returns 0 before then.
        return Math.max(0, time - System.currentTimeMillis());
    }

    /**
     * Get URL address where to renew licenses for this application. If the
     * license is valid, the URL-safe Base64 encoded e-mail address is resolved
     * against it.
     *
     * @return URL address where to renew licenses, or null if not set
     */
    public URI getWebsite() {
        if(url != null && !url.trim().isEmpty()) {
            URI out = URI.create(url);
            if (isValid()) {
                String email = getEmailAddress();
                // Resolution replaces the last path segment unless the URL ends with a slash. For
                // the address a@b, the encoded segment is YUBi.
                return out.resolve(base64encoder.encodeToString(
                        email.getBytes()));
            } else {
                return out;
            }
        } else {
            return null;
        }
    }

    /**
     * Check license validity.
     *
     * @return true if the license is valid
     */
    public final boolean isValid() {
        // Reset first so a failed check never reports an earlier warning.
        warning = false;
        if (getEmailAddress().trim().isEmpty()) {
            msg = "E-mail address not set.";
            logger.config(msg);
            return false;
        }
        if (getLicenseCode().trim().isEmpty()) {
            msg = "License code not set.";
            logger.config(msg);
            return false;
        }
        byte[] bytes;
        try {
            // The basic decoder rejects the URL-safe characters '-' and '_', which setLicenseCode
            // maps back.
            bytes = base64decoder.decode(getLicenseCode());
        } catch (IllegalArgumentException ex) {
            msg = "Unrecognised license code.";
            logger.severe(msg);
            return false;
        }
        try {
            bytes = cipher.doFinal(bytes);
        } catch (BadPaddingException ex) {
            msg = "Failure decrypting: bad padding.";
            logger.severe(msg);
            return false;
        } catch (IllegalBlockSizeException ex) {
            msg = "Failure decrypting: illegal block size.";
            logger.severe(msg);
            return false;
        }

        // The plaintext holds three hex fields separated by '|': the CRC32 of the application
        // name, the CRC32 of the e-mail address, and the expiry in seconds. The bar is escaped
        // because split takes a regex.
        String[] array = new String(bytes).split("\\|");
        if (array.length != 3) {
            msg = "Invalid license code.";
            logger.severe(msg);
            return false;
        }

        crc32.reset();
        crc32.update(app.getBytes());
        // The assignment inside the condition sets warning to true on a mismatch before returning
        // false.
        if (warning = (crc32.getValue() != Long.parseLong(array[0], 16))) {
            msg = "License not associated with " + app;
            logger.warning(msg);
            return false;
        }
        crc32.reset();
        crc32.update(getEmailAddress().getBytes());
        if (warning = (crc32.getValue() != Long.parseLong(array[1], 16))) {
            msg = "E-mail address not associated with license code.";
            logger.warning(msg);
            return false;
        }

        // Seconds to milliseconds: hex 5F5E1000 is 1,600,000,000 s, stored as 1,600,000,000,000
        // ms.
        time = 1000l * Long.parseLong(array[2], 16);
        Date date = new Date(time);
        long dt = time - System.currentTimeMillis();
        String renew = url != null && !url.trim().isEmpty()
                ?String.format(
                        " Visit <a href='%s'>%s</a> to renew.",
                        url,
                        url.replaceAll("^https?://", "").replaceAll("/$", ""))
                : "";
        if (dt < 0) {
            msg = String.format("License expired %te %<tB %<tY.%s", date, renew);
            // msg keeps the anchor markup for display, while the log receives it with the tags
            // removed.
            logger.severe(msg.replaceAll("<[^<>]+>", ""));
            return false;
        } else if (warning = dt < WARN_TIME) {
            msg = String.format(
                    "License will expire %te %<tB %<tY.%s", date, renew);
            logger.warning(msg.replaceAll("<[^<>]+>", ""));
        } else {
            msg = String.format("License valid until %te %<tB %<tY.", date);
            logger.config(msg);
        }
        // This is reached only on success, so values from the setters are persisted only once they
        // pass the check. A write failure replaces msg, but the result stays true.
        store();
        return true;
    }

    /**
     * Check if the license returned valid but is close to expiry.
     *
     * @return true if a warning message should be displayed
     */
    public boolean isWarning() {
        return warning;
    }

    /**
     * Load license properties from persistent storage.
     */
    private synchronized void load() {
        // Load failures only set msg. props stay empty, so isValid then reports the e-mail address
        // as not set.
        if (!file.exists()) {
            msg = "License file doesn't exist.";
            return;
        } else if (!file.canRead()) {
            msg = "No access right to read license file.";
            return;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            props.load(fis);
        } catch (IOException ex) {
            msg = "Failure reading data from license file.";
            return;
        }
    }

    /**
     * Set e-mail address for the license.
     *
     * @param email email address to check the license against
     *
     * @return reference to itself, ready to chain into {@link #setLicenseCode(String)}
     */
    public License setEmailAddress(String email) {
        props.setProperty("email", email.trim());
        return this;
    }

    /**
     * Set Base64 encoded license code. This should have been a substitution of all +
     * characters with URI supported - characters. This auto code fixes any
     * URL-safe notation characters back to the original Base64 charset.
     *
     * @param code Base64 encoded license code
     *
     * @return reference to itself, ready to write to storage
     */
    public License setLicenseCode(String code) {
        // Maps the URL-safe alphabet back to standard Base64: "ab-_" becomes "ab+/".
        props.setProperty("code", code.trim().replace('-', '+').replace('_', '/'));
        return this;
    }

    /**
     * Set URL address for the license.
     *
     * @param url URL address where to renew the license
     *
     * @return reference to itself, ready to chain into {@link #setLicenseCode(String)}
     */
    public License setURL(String url) {
        if(!url.startsWith("http")) {
            url = "https://" + url;
        }
        this.url = url;
        return this;
    }

    /**
     * Store license properties in persistent storage.
     */
    private synchronized void store() {
        String comment = String.format(" %s license.", app);
        comment += (url != null && !url.trim().isEmpty()
                ?String.format(" Visit %s to renew.", url)
                : "");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            props.store(fos, comment);
        } catch (IOException ex) {
            msg = "Failure writing data to license file.";
            return;
        }
    }
}
