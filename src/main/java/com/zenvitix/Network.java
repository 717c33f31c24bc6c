package com.zenvitix;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Configures proxy settings.<br>
 * Contains various network utilities like {@link #sendMail(java.lang.String, int, java.util.EnumMap, java.lang.String, java.io.File) sendMail} method.
 *
 */
public class Network
{
    /**
     * Name of the element containing network configuration.<br>
     * Value: <b>{@value}</b>
     */
    static final String ELEMENT_NAME = "network";
    /**
     * Type of the proxy.
     */
    static Proxy.Type proxyType = Proxy.Type.DIRECT;
    /**
     * Proxy host or IP address.<br>
     */
    static String proxyHost = "";
    /**
     * Proxy port.<br>
     */
    static int proxyPort = 80;
    /**
     * Proxy user and password combined and then base64 encoded
     * as follows:
     * <pre>{@code encode(user + ":" + pass)}</pre>
     */
    static String proxyAuth = "";
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(Network.class.getName());

    /**
     * Initialises {@code Network} with configuration information from {@link Main#Config}.
     */
    static
    {
        // Only the first proxy element in the namespace is read, wherever it sits in the document.
        // Without one, the defaults above apply. A port that isn't a decimal integer, or a type
        // that isn't an exact Proxy.Type name (DIRECT, HTTP, SOCKS), throws here and fails class
        // initialisation.
        Document doc = Main.Config.getDocument();
        NodeList proxies = doc.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "proxy");
        if (proxies.getLength() > 0)
        {
            Element proxy = (Element) proxies.item(0);
            proxyHost = proxy.getAttributeNS(null, "host");
            proxyPort = Integer.parseInt(proxy.getAttributeNS(null, "port"), 10);
            proxyType = Proxy.Type.valueOf(proxy.getAttributeNS(null, "type"));
            proxyAuth = proxy.getAttributeNS(null, "authorisation");
        }
    }

    /**
     * Apply proxy authorisation if currently supplied in settings.<br>
     * Does nothing if {@link #proxyAuth} is empty.
     *
     * @param conn Connection to apply authorisation to, should be derived from proxy.
     */
    public static void applyProxyAuth(URLConnection conn)
    {
        if (proxyAuth.isEmpty())
        {
            return;
        }
        // proxyAuth already holds base64 of "user:pass", which is exactly the credential form the
        // Basic scheme expects.
        conn.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuth);
    }

    /**
     * Downloads nothing at present.
     *
     * @return Always null.
     */
    public static File[] download()
    {
        return null;
    }

    /**
     * Generates a checksum based on {@code input} using algorithm {@code algorithm}.
     *
     * @param algorithm The digest algorithm, see {@link MessageDigest#getInstance(java.lang.String) }
     * @param input The input to generate the checksum from
     * @return The checksum
     */
    public static byte[] getChecksum(String algorithm, byte[] input)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(input);
        }
        catch (NoSuchAlgorithmException exception)
        {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, "Failure getting digest algorithm: " + algorithm, exception);
            // Callers must handle null for an unknown algorithm name.
            return null;
        }
    }

    /**
     * Generates a checksum based on {@code input} using algorithm {@code algorithm}.
     *
     * @param algorithm The digest algorithm, see {@link MessageDigest#getInstance(java.lang.String) }
     * @param input The input to generate the checksum from
     * @return The checksum
     */
    public static byte[] getChecksum(String algorithm, Path input)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException exception)
        {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, "Failure getting digest algorithm: " + algorithm, exception);
            return null;
        }
        try (InputStream is = Files.newInputStream(input);
                DigestInputStream dis = new DigestInputStream(is, md))
        {
            byte[] buffer = new byte[8192];
            // The DigestInputStream updates the digest as bytes pass through it, so the buffer
            // contents themselves are discarded.
            while (is.available() > 0)
            {
                dis.read(buffer, 0, buffer.length);
            }
        }
        catch (IOException exception)
        {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, "Failure reading input stream", exception);
        }
        // After a read failure, the digest covers only the bytes read so far and is still
        // returned.
        return md.digest();
    }

    /**
     * Connects to URI using configured or retrieved proxies.<br>
     * Returns as soon as one result has been retrieved.
     *
     * @param uri The URI resolving to an returning {@link JsonValue}. URI will be converted to a URL for connecting.
     * @return The result of this connection, returns null when no connection succeeded.
     * @see #getProxies(java.net.URI)
     * @see Json#createReader(java.io.InputStream)
     */
    public static JsonValue getJsonValue(URI uri)
    {
        // Proxies are tried in the order returned. The first successful read returns at once, and
        // each failure is logged before the next proxy is tried.
        for (Proxy proxy : getProxies(uri))
        {
            try
            {
                URLConnection conn = uri.toURL().openConnection(proxy);
                try (InputStream stream = conn.getInputStream();
                     JsonReader reader = Json.createReader(stream))
                {
                    return reader.read();
                }
                catch (IOException exception)
                {
                    Logger.getLogger(Network.class.getName()).log(Level.SEVERE, "Failure reading from proxy connection", exception);
                }
            }
            catch (IOException exception)
            {
                Logger.getLogger(Network.class.getName()).log(Level.SEVERE, "Failure opening proxy connection", exception);
            }
        }
        return null;
    }

    /**
     * Get proxies based on current network search result.
     *
     * @param uri The URI to find the proxy for.
     * @return List of configured or found proxies, whether to use them is responsibility of the calling client code.
     */
    public static List<Proxy> getProxies(URI uri)
    {
        ProxySelector selector = ProxySearch.getDefaultProxySearch().getProxySelector();
        if (selector != null)
        {
            return selector.select(uri);
        }
        else
        {
            // Falls back to a single direct connection, so callers always get at least one entry
            // to try.
            List<Proxy> out = new ArrayList<>();
            out.add(Proxy.NO_PROXY);
            return out;
        }
    }

    /**
     * Returns the proxy from the built-in proxy configuration.<br>
     * No proxy when the configured type is direct.
     *
     * @deprecated You can use {@link #getProxies(java.net.URI)} with an appropriate {@link URI}.
     * @return See above
     */
    @Deprecated
    public static Proxy getProxy()
    {
        switch (proxyType)
        {
            case DIRECT:
                // A DIRECT proxy can't carry an address; java.net.Proxy rejects that combination,
                // so the shared NO_PROXY is returned instead.
                return Proxy.NO_PROXY;
            default:
                return new Proxy(proxyType, new InetSocketAddress(proxyHost, proxyPort));
        }
    }

    /**
     * Map of reply codes and their description (as used by SMTP).
     *
     * @return See above
     */
    public static HashMap<Integer, String> getReplyCodes()
    {
        // A new map is built on each call. Lookups of codes not listed return null.
        HashMap<Integer, String> out = new HashMap<>();
        out.put(200, "nonstandard success response");
        out.put(211, "System status, or system help reply");
        out.put(214, "Help message");
        out.put(220, "<domain> Service ready");
        out.put(221, "<domain> Service closing transmission channel");
        out.put(250, "Requested mail action okay, completed");
        out.put(251, "User not local; will forward to <forward-path>");
        out.put(252, "Cannot VRFY user, but will accept message and attempt delivery");
        out.put(354, "Start mail input; end with <CRLF>.<CRLF>");
        out.put(421, "<domain> Service not available, closing transmission channel");
        out.put(450, "Requested mail action not taken: mailbox unavailable");
        out.put(451, "Requested action aborted: local error in processing");
        out.put(452, "Requested action not taken: insufficient system storage");
        out.put(500, "Syntax error, command unrecognized");
        out.put(501, "Syntax error in parameters or arguments");
        out.put(502, "Command not implemented");
        out.put(503, "Bad sequence of commands");
        out.put(504, "Command parameter not implemented");
        out.put(521, "<domain> does not accept mail");
        out.put(530, "Access denied");
        out.put(550, "Requested action not taken: mailbox unavailable");
        out.put(551, "User not local; please try <forward-path>");
        out.put(552, "Requested mail action aborted: exceeded storage allocation");
        out.put(553, "Requested action not taken: mailbox name not allowed");
        out.put(554, "Transaction failed");

        return out;
    }

    /**
     * Make DOM {@link Element} for passed DOM Document.
     *
     * @param doc DOM Document this element will be part of.
     * @return See above.
     */
    public static Element makeElement(Document doc)
    {
        // Writes the same four attributes in the forms the static initialiser parses: name() for
        // valueOf and decimal toString() for parseInt. Values saved here therefore load back
        // unchanged.
        Element out = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
        Element proxyElem = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "proxy");
        proxyElem.setAttributeNS(null, "host", proxyHost);
        proxyElem.setAttributeNS(null, "port", Integer.toString(proxyPort));
        proxyElem.setAttributeNS(null, "type", proxyType.name());
        proxyElem.setAttributeNS(null, "authorisation", proxyAuth);
        out.appendChild(proxyElem);
        return out;
    }

    /**
     * Sends an e-mail.<br>
     * Transmits {@code attachment} base64 encoded and without discarding of filename.<br>
     * Content type will be detected based on magic bytes.
     *
     * @param server The IP address or mail exchange host name of the SMTP server.
     * @param port The SMTP port
     * @param header The message header.
     * @param message The message body.
     * @param attachment The file to attach.
     * @throws IOException
     * @throws SocketException
     * @see #sendMail(java.lang.String, int, java.util.EnumMap, java.lang.String, java.lang.String, java.io.InputStream)
     */
    public static void sendMail(String server, int port, EnumMap<Network.MailHeader, String> header, String message, File attachment) throws IOException, SocketException
    {
        // A null attachment passes null for both name and stream. The opened FileInputStream is
        // closed by the overload it calls.
        sendMail(server, port, header, message, attachment == null ? null : attachment.getName(), attachment == null ? null : new FileInputStream(attachment));
    }

    /**
     * Sends an e-mail.<br>
     * Transmits {@code attachmentStream} base64 encoded and without discarding of filename.<br>
     * Content type will be detected based on magic bytes.
     *
     * @param server The IP address or mail exchange host name of the SMTP server.
     * @param port The SMTP port
     * @param header The message header.
     * @param message The message body.
     * @param attachmentName The file name of the attachment.
     * @param attachmentStream The stream to attach. Closed after reading!
     * @throws IOException
     * @throws SocketException
     * @see #sendMail(java.lang.String, int, java.util.EnumMap, java.lang.String, java.io.File)
     * @see InputStream#close()
     */
    public static void sendMail(String server, int port, EnumMap<Network.MailHeader, String> header, String message, String attachmentName, InputStream attachmentStream) throws IOException, SocketException
    {
        // The boundary separates the MIME parts, so it must never occur in the message text or in
        // the encoded attachment.
        final String boundary = "_0H2u5m2m4e2l6i2n1g8E#n0g6i5n7e5e8r1i6n7g9_";
        final String recipientsSeparator = "\\s*,\\s*";
        SMTPClient client = new SMTPClient("UTF-8");
        client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        client.connect(server, port);

        // check connection
        int replyCode = client.getReplyCode();
        // Only a 2xx greeting counts as a usable connection. Other codes disconnect first so the
        // socket isn't left open. Codes missing from getReplyCodes() appear as 'null' in the
        // message.
        if (!(SMTPReply.isPositiveCompletion(replyCode)))
        {
            client.disconnect();
            throw new SocketException(String.format("SMTP server connection failure, reply code: %d '%s'", replyCode, getReplyCodes().get(replyCode)));
        }

        // login
        client.login();
        client.setSender(header.get(MailHeader.FROM));

        // add recipients
        for (String to : header.get(MailHeader.TO).split(recipientsSeparator))
        {
            client.addRecipient(to);
        }
        for (String cc : header.get(MailHeader.CC).split(recipientsSeparator))
        {
            client.addRecipient(cc);
        }
        for (String bcc : header.get(MailHeader.BCC).split(recipientsSeparator))
        {
            client.addRecipient(bcc);
        }

        // send content
        try (Writer writer = client.sendMessageData())
        {
            // sendMessageData() returns null when the server rejects DATA. Nothing has been
            // written at that point.
            if (writer == null)
            {
                throw new SocketException("DATA command send failure");
            }

            String contentType = "";
            // The buffered wrapper supports mark/reset for sniffing the magic bytes, even when the
            // caller's stream does not.
            BufferedInputStream stream = new BufferedInputStream(attachmentStream == null ? new ByteArrayInputStream(new byte[0]) : attachmentStream);
            // The mark lets every pattern be compared against the same first bytes and keeps them
            // for encoding later. The limit of 9 covers the longest pattern (6 characters); a
            // longer pattern would make reset() fail.
            stream.mark(9);
            for (MIME mime : MIME.values())
            {
                byte[] magicBuffer = new byte[mime.pattern.length()];
                stream.read(magicBuffer);
                // Rewind before the next comparison and before encoding, so the attachment is sent
                // from its first byte.
                stream.reset();
                // Patterns are regular expressions, so the '.' in ".PNG" matches any first byte.
                // The first match in declaration order wins, and if none matches contentType stays
                // empty.
                if ((new String(magicBuffer)).matches(mime.pattern))
                {
                    contentType = mime.type;
                    break;
                }
            }

            writer.write(MailHeader.makeHeader(header));
            writer.write(MailHeader.newEntry("Content-Type", "multipart/mixed; boundary=\"" + boundary + "\""));
            writer.write(MailHeader.newEntry("MIME-Version", "1.0"));
            writer.write(MailHeader.CRLF);
            writer.write("--" + boundary + MailHeader.CRLF);
            writer.write(MailHeader.newEntry("Content-Type", "text/plain; charset=\"UTF-8\""));
            writer.write(MailHeader.CRLF);
            writer.write(message);
            writer.write(MailHeader.CRLF);
            if (attachmentStream != null)
            {
                writer.write(MailHeader.CRLF + "--" + boundary + MailHeader.CRLF);
                // If no MIME pattern matched, contentType is empty and this header starts with the ";
                // name=" parameter.
                writer.write(MailHeader.newEntry("Content-Type", contentType + "; name=\"" + attachmentName + "\""));
                writer.write(MailHeader.newEntry("Content-Disposition", "attachment; filename=\"" + attachmentName + "\""));
                writer.write(MailHeader.newEntry("Content-Transfer-Encoding", "base64"));
                writer.write(MailHeader.CRLF);
            }

            // 57 bytes encode to exactly 76 base64 characters (57 / 3 * 4), the longest line MIME
            // allows, so each chunk becomes one encoded line. A chunk length that isn't a multiple
            // of 3 would put '=' padding in the middle of the attachment.
            int size = 57;
            byte[] buffer = new byte[size];
            try
            {
                for (int count; (count = stream.read(buffer, 0, size)) > 0;)
                {
                    writer.write(new String(Base64.encodeBase64(Arrays.copyOf(buffer, count))));
                    writer.write(MailHeader.CRLF);
                }
            }
            finally
            {
                // Both streams are closed even when encoding or writing fails, so the caller's
                // stream can't be reused after this call.
                stream.close();
                if (attachmentStream != null)
                {
                    attachmentStream.close();
                }
            }
            // Closing the writer ends the DATA section. The server's final reply can only be read
            // after that, which is why this check sits outside the try block.
            writer.write(MailHeader.CRLF + "--" + boundary + "--");
        }
        // The first CRLF is required after the base64 lines. Without the trailing "--" the closing
        // boundary doesn't end the multipart body.
        if (!client.completePendingCommand())
        {
            throw new SocketException("DATA command failure");
        }

        // disconnect
        client.logout();
        client.disconnect();
    }

    /**
     * Sets proxy authorisation settings.<br>
     * credentials are base64 encoded.
     *
     * @param username The proxy username.
     * @param password The proxy password.
     */
    public static void setProxyAuth(String username, String password)
    {
        if (username.isEmpty() || password.isEmpty())
        {
            proxyAuth = "";
        }
        else
        {
            // getBytes() uses the platform default charset, and getProxyAuth() decodes with it
            // too. An empty username or password clears the stored value instead of encoding a
            // half credential.
            proxyAuth = new Base64(0).encodeToString((username + ":" + password).getBytes());
        }
        // Every setter stores the configuration right after changing its field, so each change
        // triggers its own store.
        Main.Config.store();
    }

    /**
     * Gets decoded proxy authorisation settings.
     *
     * @return See above.
     * @see #setProxyAuth(java.lang.String, java.lang.String)
     */
    public static String getProxyAuth()
    {
        if (proxyAuth.isEmpty())
        {
            return "";
        }
        // Returns the decoded "user:pass" form, not the stored base64.
        return new String(new Base64().decode(proxyAuth));
    }

    /**
     * Sets {@link #proxyHost}.
     *
     * @param host The host or IP address of the proxy.
     */
    public static void setProxyHost(String host)
    {
        proxyHost = host;
        Main.Config.store();
    }

    /**
     * Sets {@link #proxyPort}.
     *
     * @param port The port of the proxy.
     */
    public static void setProxyPort(int port)
    {
        proxyPort = port;
        Main.Config.store();
    }

    /**
     * Sets {@link #proxyType}.
     *
     * @param type
     */
    public static void setProxyType(Proxy.Type type)
    {
        proxyType = type;
        Main.Config.store();
    }

    /**
     * Shows a mail dialog.
     *
     * @param icons Icons to show in dialog, preferably sequence of square logo images.
     * @param mailServer SMTP server used for sending mail.
     * @param port Port used by SMTP server.
     * @param headerMap {@link EnumMap} with those message headers to set values of.
     * @param attachmentName File name of attachment.
     * @param attachmentStream Stream from which to retrieve attachment data.
     * @param hiddenFields Optional map keys of those fields which have to be hidden for this dialog to be shown, one of "Outgoing mail server", "From", "To", "Cc", "Bcc", "Subject" or "Attachment name").
     */
    public static void showMailDialog(List<? extends Image> icons, String mailServer, int port, EnumMap<MailHeader, String> headerMap, String attachmentName, InputStream attachmentStream, String... hiddenFields)
    {
        final JFrame frame = new JFrame("Send mail");
        final Set<String> hidden = new HashSet<>(Arrays.asList(hiddenFields));
        final JTextField serverField = new JTextField(String.format("%s:%d", mailServer, port));
        final JTextField attachmentField = new JTextField(attachmentName);
        // Insertion order fixes the row order: server, then the header fields, then the attachment
        // name. The keys are also the labels and the names accepted in hiddenFields.
        final LinkedHashMap<String, JTextField> textFieldMap = new LinkedHashMap<>();
        textFieldMap.put("Outgoing mail server", serverField);
        for (MailHeader mailHeader : MailHeader.values())
        {
            textFieldMap.put(mailHeader.getField(), new JTextField());
        }
        textFieldMap.put("Attachment name", attachmentField);
        for (MailHeader mailHeader : headerMap.keySet())
        {
            // Only headers present in headerMap are pre-filled. The rest start empty.
            textFieldMap.get(mailHeader.getField()).setText(headerMap.get(mailHeader));
        }
        // Read-only because sending uses the mailServer and port arguments, not this field's text.
        serverField.setEditable(false);
        textFieldMap.get(MailHeader.FROM.getField()).setToolTipText("Your own e-mail address");
        textFieldMap.get(MailHeader.TO.getField()).setToolTipText("Comma separated list of recipient e-mail addresses");
        attachmentField.setToolTipText("Attachment filename as it will appear to recipients");

        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        panel.setOpaque(false);
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        for (String key : textFieldMap.keySet())
        {
            if (hidden.contains(key))
            {
                continue;
            }
            c.weightx = 0;
            panel.add(new JLabel(key), c);
            c.gridx++;
            c.weightx = 1;
            panel.add(textFieldMap.get(key), c);
            c.gridx = 0;
            c.gridy++;
        }
        // The message area spans both columns on the row after the last visible field.
        c.gridwidth = 2;
        final JTextArea textArea = new JTextArea(20, 70);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        panel.add(new JScrollPane(textArea), c);

        final JLabel statusLabel = new JLabel("");
        statusLabel.setForeground(Skin.fail);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setOpaque(false);
        buttonPanel.add(statusLabel);
        buttonPanel.add(Box.createHorizontalGlue());
        final AbstractStandardAction sendAction = new AbstractStandardAction(AbstractStandardAction.Type.PLAY)
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    frame.setCursor(Skin.WAIT_CURSOR);
                    // The frame is disabled while sending so Send can't be triggered twice. It is
                    // re-enabled only on failure, since success disposes it.
                    frame.setEnabled(false);
                    EnumMap<MailHeader, String> header = new EnumMap<>(MailHeader.class);
                    for (MailHeader mailHeader : MailHeader.values())
                    {
                        header.put(mailHeader, textFieldMap.get(mailHeader.getField()).getText());
                    }
                    Network.sendMail(mailServer, port, header, textArea.getText(), attachmentField.getText(), attachmentStream);
                    frame.dispose();
                }
                catch (IOException exception)
                {
                    LOGGER.log(Level.SEVERE, "Failure sending mail.", exception);
                    statusLabel.setText(exception.getLocalizedMessage());
                    frame.setEnabled(true);
                    frame.setCursor(null);
                }
            }
        };
        final AbstractStandardAction cancelAction = new AbstractStandardAction(AbstractStandardAction.Type.CANCEL)
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                frame.dispose();
            }
        };

        sendAction.putValue(AbstractAction.DEFAULT, true);
        sendAction.putValue(AbstractAction.NAME, "Send");
        final JButton sendButton = new JButton(sendAction);
        final JButton cancelButton = new JButton(cancelAction);
        buttonPanel.add(sendButton);
        buttonPanel.add(cancelButton);

        final JPanel contentPane = Skin.makePanel(panel);
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        frame.setContentPane(contentPane);
        frame.setAlwaysOnTop(true);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setIconImages(icons);
        // The window remains usable while other modal dialogs of the application are open.
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        frame.add(buttonPanel, BorderLayout.PAGE_END);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Uploads {@code files} using FTP as specified in {@code ftp}.
     *
     * @param ftp Configured FTP connection.
     * @param remotePath Path of the remote directory to store the file in, null will store in current directory. <i>(sort of) Creates and changes working directory on remote to {@code remotePath}.</i>
     * @param files Files to upload.
     * @throws FileNotFoundException
     * @throws SocketException
     * @throws UnknownHostException
     * @throws IOException
     * @see #upload(com.zenvitix.Network.FTP, java.lang.String, java.io.File[])
     */
    public static void upload(FTP ftp, Path remotePath, File... files) throws FileNotFoundException, SocketException, UnknownHostException, IOException
    {
        // All arguments are checked before connecting, so bad input never opens a connection.
        if (files == null || files.length < 1)
        {
            throw new IllegalArgumentException("No files to upload");
        }
        for (File file : files)
        {
            if (!file.exists())
            {
                throw new FileNotFoundException("Can't find: '" + file + "'");
            }
        }

        ftp.setCopyStreamListener(new CopyStreamListenerImpl());
        ftp.connect();

        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply))
        {
            ftp.disconnect();
            throw new IOException("FTP server connection failure, reply code: " + reply);
        }
        if (!ftp.login())
        {
            ftp.logout();
            ftp.disconnect();
            throw new IOException("FTP login failure");
        }

        // Passive mode and binary type are set after login, for every upload. Binary keeps file
        // bytes unchanged in transit.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);

        if (remotePath != null)
        {
            String pathname;
            // Descends one path component at a time, creating each one that can't be entered. For
            // a/b/c where b can't be created or entered, the loop stops and files are stored in a.
            for (Path component : remotePath)
            {
                pathname = component.toString();
                if (!ftp.changeWorkingDirectory(pathname))
                {
                    if (!ftp.makeDirectory(pathname))
                    {
                        break;
                    }
                    if (!ftp.changeWorkingDirectory(pathname))
                    {
                        break;
                    }
                }
            }
        }
        for (File file : files)
        {
            // Files that disappeared since the check above are skipped silently instead of
            // aborting the remaining uploads.
            if (file.exists())
            {
                try (FileInputStream input = new FileInputStream(file))
                {
                    if (!ftp.storeFile(file.getName(), input))
                    {
                        ftp.logout();
                        ftp.disconnect();
                        throw new IOException("FTP store failure: '" + file + "'");
                    }
                }
            }
        }
        // The NOOP is sent after the last transfer and before logging out.
        ftp.noop();

        ftp.logout();
        ftp.disconnect();
    }

    /**
     * Uploads {@code files} using FTP as specified in {@code ftp}.
     *
     * @param ftp Configured FTP connection.
     * @param remoteDirectory Name of the remote directory to store the file in, created if missing. May be null in which case same directory is used.
     * @param files Files to upload.
     * @throws FileNotFoundException
     * @throws SocketException
     * @throws UnknownHostException
     * @throws IOException
     * @see #upload(com.zenvitix.Network.FTP, java.nio.file.Path, java.io.File[])
     */
    public static void upload(FTP ftp, String remoteDirectory, File... files) throws FileNotFoundException, SocketException, UnknownHostException, IOException
    {
        if (files == null)
        {
            throw new IllegalArgumentException("Argument files can't be null");
        }
        if (files.length < 1)
        {
            throw new IllegalArgumentException("No files to upload");
        }
        for (File file : files)
        {
            if (!file.exists())
            {
                throw new FileNotFoundException("Can't find: '" + file + "'");
            }
        }

        ftp.setCopyStreamListener(new CopyStreamListenerImpl());
        ftp.connect();

        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply))
        {
            ftp.disconnect();
            throw new IOException("FTP server connection failure, reply code: " + reply);
        }
        if (!ftp.login())
        {
            ftp.logout();
            ftp.disconnect();
            throw new IOException("FTP login failure");
        }

        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);

        // Prefix for the stored name. For example, "reports" and "x.csv" give "reports/x.csv". A
        // null or empty directory means the current working directory.
        String remDir = remoteDirectory == null || remoteDirectory.isEmpty() ? "" : remoteDirectory + "/";
        // check for existence of remote directory, create it if missing
        if (remoteDirectory != null && !remoteDirectory.isEmpty())
        {
            boolean exists = false;
            // Only directory names in the current working directory are compared, so
            // remoteDirectory is matched as a single name.
            for (FTPFile dir : ftp.listDirectories())
            {
                if (dir.getName().equals(remoteDirectory))
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                ftp.makeDirectory(remoteDirectory);
            }
        }
        for (File file : files)
        {
            try (FileInputStream input = new FileInputStream(file))
            {
                if (!ftp.storeFile(remDir + file.getName(), input))
                {
                    ftp.logout();
                    ftp.disconnect();
                    throw new IOException("FTP store failure: '" + file + "'");
                }
            }
        }
        ftp.noop();

        ftp.logout();
        ftp.disconnect();
    }

    /**
     * Test application.
     *
     * @param args Available command line arguments.
     */
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() ->
        {
            String attachment = "zenvitix.png";
            EnumMap<MailHeader, String> map = new EnumMap<>(MailHeader.class);
            map.put(MailHeader.FROM, "from@company.example");
            map.put(MailHeader.TO, "to@company.example");
            map.put(MailHeader.CC, "cc@company.example");
            map.put(MailHeader.BCC, "bcc@company.example");
            map.put(MailHeader.SUBJECT, Network.class.getName());
            showMailDialog(null, "smtp.company.example", 25, map, attachment, Network.class.getResourceAsStream("img/" + attachment));
        });
    }

    /**
     * Enumeration of some MIME types and their magic bytes.
     */
    public enum MIME
    {

        GIF87a("GIF87a", "image/gif"),
        GIF89a("GIF89a", "image/gif"),
        RHS("RHS", "application/octet-stream"),
        PDF("%PDF", "application/pdf"),
        PNG(".PNG", "image/png"),
        ZIP("PK", "application/zip");

        final String pattern;
        final String type;

        private MIME(String pattern, String type)
        {
            this.pattern = pattern;
            this.type = type;
        }

    }

    /**
     * Enumeration of various MIME headers needed for constructing e-mail messages.
     */
    public enum MailHeader
    {

        FROM, TO, CC, BCC, SUBJECT;
        static final String CRLF = "\r\n";

        /**
         * Converts this enum name to mail header field name.
         *
         * @return See above.
         */
        public String getField()
        {
            // Converts "FROM" to "From" and "BCC" to "Bcc". These strings serve both as header
            // field names and as dialog labels.
            return name().substring(0, 1) + name().substring(1).toLowerCase();
        }

        /**
         * Create a correctly formatted header, leaving out Bcc.
         *
         * @param map Key/value map
         * @return See above.
         */
        static String makeHeader(EnumMap<MailHeader, String> map)
        {
            StringBuilder header = new StringBuilder();

            // EnumMap iterates in declaration order, so headers come out as From, To, Cc, Subject.
            // Bcc is left out so blind recipients stay invisible to the others, yet sendMail still
            // delivers to them through addRecipient.
            for (MailHeader mailHeader : map.keySet())
            {
                switch (mailHeader)
                {
                    case BCC:
                        break;
                    default:
                        header.append(newEntry(mailHeader.getField(), map.get(mailHeader)));
                }
            }
            return header.toString();
        }

        /**
         * Prepare mail header field entry.<br>
         * Each semicolon in the value starts a new folded line.
         *
         * @param field Header field name.
         * @param value Header field value list.
         * @return See above.
         */
        static String newEntry(String field, String value)
        {
            // Each ';' and the whitespace after it becomes ";" CRLF TAB, which folds the value
            // onto a continuation line. For example, "multipart/mixed; boundary=X" becomes
            // "multipart/mixed;\r\n\tboundary=X". Any header value containing ';' is folded this
            // way.
            return String.format("%s: %s" + CRLF, field, value.replaceAll(";\\s*", ";" + CRLF + "\t"));
        }

    }

    /**
     * Easy access to file transfer protocols using Apache Commons its library.
     */
    public static class FTP extends FTPSClient
    {

        private final String HOST;
        private final String USER;
        private final String PASSWORD;

        /**
         * Construct new FTP.<br>
         * Use methods from superclass for additional configuration.
         *
         * @param hostname The hostname (or IP address) of the FTP server.
         * @param username FTP user name.
         * @param password FTP password.
         */
        public FTP(String hostname, String username, String password)
        {
            this.HOST = hostname;
            this.USER = username;
            this.PASSWORD = password;
        }

        /**
         * Connect to FTP.
         *
         * @throws IOException
         * @throws SocketException
         * @throws UnknownHostException
         */
        public void connect() throws IOException, SocketException, UnknownHostException
        {
            // Only the host is passed, so the client's default port is used.
            super.connect(HOST);
        }

        /**
         * Authenticate using configured credentials.
         *
         * @return True on success, otherwise false.
         * @throws FTPConnectionClosedException
         * @throws IOException
         */
        public boolean login() throws FTPConnectionClosedException, IOException
        {
            // Replaces the inherited credential-less call with the stored user and password.
            return super.login(USER, PASSWORD);
        }

    }

    /**
     * Copy stream listener showing transfer progress.<br>
     * Shows a '#' per 1000000 bytes.
     */
    private static class CopyStreamListenerImpl implements CopyStreamListener
    {

        /**
         * One instance is created per upload call, so the count starts at zero for each call.
         */
        private long megsTotal = 0;

        @Override
        public void bytesTransferred(CopyStreamEvent event)
        {
            bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
        }

        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
        {
            // Integer division gives whole megabytes (decimal). A jump in the running total from
            // 2,500,000 to 4,200,000 makes megs 4 against a previous 2, so two '#' are printed.
            // Smaller steps print nothing until the next megabyte is reached.
            long megs = totalBytesTransferred / 1000000;
            for (long l = megsTotal; l < megs; l++)
            {
                System.err.print("#");
            }
            megsTotal = megs;
        }
    }
}
