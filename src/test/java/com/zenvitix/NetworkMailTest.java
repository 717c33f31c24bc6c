/*
 * Starts a GreenMail SMTP server on the loopback address, lets Network.main open its mail dialog,
 * types a text and presses Send, then checks the headers, the text part and a PNG attachment
 * against the class resource. A direct sendMail call then shows that a message with no file and
 * empty CC and BCC arrives with the text as its only part.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.util.EnumMap;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The mail dialog sends its message with the attachment to smtp.company.example:25. */
class NetworkMailTest {

    @Test
    void mailDialogSendsMessageWithAttachment() throws Exception {
        // Port 25 is the port the dialog sends to, so the server must listen there.
        GreenMail server = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            Network.main(new String[0]);
            JFrame frame = Main3DViewerTest.waitForWindow(JFrame.class, f -> "Send mail".equals(f.getTitle()));
            SwingUtilities.invokeAndWait(() -> {
                Main3DViewerTest.find(frame.getContentPane(), JTextArea.class, t -> true).get(0).setText("Hello from the dialog");
                Main3DViewerTest.button(frame.getContentPane(), "Send").doClick();
            });
            // GreenMail keeps a copy per recipient, so 3 counts the recipients of the one message
            // sent; the later 4 adds the single reader of the second message.
            assertTrue(server.waitForIncomingEmail(5000, 3));
            // Sending also disposes the dialog.
            assertTrue(!frame.isDisplayable());

            MimeMessage message = server.getReceivedMessages()[0];
            assertEquals(Network.class.getName(), message.getSubject());
            assertEquals("from@company.example", message.getFrom()[0].toString());
            assertEquals("cc@company.example", message.getHeader("Cc")[0]);
            assertNull(message.getHeader("Bcc"));
            Multipart parts = (Multipart) message.getContent();
            assertEquals("Hello from the dialog", String.valueOf(parts.getBodyPart(0).getContent()).trim());
            BodyPart attachment = parts.getBodyPart(1);
            assertEquals("zenvitix.png", attachment.getFileName());
            assertTrue(attachment.getContentType().startsWith("image/png"));
            // The attachment must equal the class's PNG resource byte for byte.
            assertArrayEquals(Network.class.getResourceAsStream("img/zenvitix.png").readAllBytes(),
                    attachment.getInputStream().readAllBytes());

            // Without attachment, a non-ASCII text arrives as the only part.
            EnumMap<Network.MailHeader, String> header = new EnumMap<>(Network.MailHeader.class);
            header.put(Network.MailHeader.FROM, "from@company.example");
            header.put(Network.MailHeader.TO, "reader@plain.example");
            // Empty CC and BCC strings count as no recipients, so only the TO address gets the
            // message and the count grows by exactly one.
            header.put(Network.MailHeader.CC, "");
            header.put(Network.MailHeader.BCC, "");
            // The null file, cast to File to pick that overload, means no attachment.
            Network.sendMail("127.0.0.1", 25, header, "Gr\u00fc\u00dfe", (File) null);
            assertTrue(server.waitForIncomingEmail(5000, 4));
            parts = (Multipart) server.getReceivedMessagesForDomain("plain.example")[0].getContent();
            assertEquals(1, parts.getCount());
            assertEquals("Gr\u00fc\u00dfe", String.valueOf(parts.getBodyPart(0).getContent()).trim());
        } finally {
            server.stop();
        }
    }
}
