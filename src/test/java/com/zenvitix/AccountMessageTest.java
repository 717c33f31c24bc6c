/*
 * Checks that Account and Message records can be written as XML elements under a namespace-aware
 * DOM root and read back with their fields unchanged. Each test builds a fresh document, appends
 * the produced elements under the root, and then reads the whole document through the classes'
 * getInstances methods. The message test also checks that a null first constructor argument is
 * rejected and how equality handles different IDs.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Account and Message records survive their XML write and read. */
class AccountMessageTest {

    /**
     * Namespace-aware, so the elements created with createElementNS keep their namespace. The root
     * is in the fixed namespace URI under which the records are appended.
     */
    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        document.appendChild(document.createElementNS("http://www.vendor.example/ns/2009/EngLib", "root"));
        return document;
    }

    @Test
    void accountsRoundTripThroughTheirGroups() throws Exception {
        Document document = newDocument();
        Map<String, Element> groups = Account.makeAccountGroups(Arrays.asList(
                new Account("4", "4000", "Revenue"), new Account("4", "4100", "Other revenue"),
                new Account("6", "6000", "Wages")), document);
        // The test appends each returned group element to the root itself before anything is read
        // back.
        groups.values().forEach(document.getDocumentElement()::appendChild);

        // The map is keyed by account number, as the lookups of "4100" and "6000" show.
        Map<String, Account> accounts = Account.getInstances(document);
        assertEquals(3, accounts.size());
        assertEquals("4", accounts.get("4100").GROUP);
        assertEquals("Wages", accounts.get("6000").NAME);
        // The two expected groups are the two distinct group codes, "4" and "6", among the three
        // accounts.
        assertEquals(2, Account.getAccountGroups(document).size());
    }

    @Test
    void messagesRoundTripWithTheirTypes() throws Exception {
        Document document = newDocument();
        for (Message message : Arrays.asList(Message.createError("E1", "broken"),
                Message.createWarning("W1", "careful"), Message.createInformation("I1", "fine"))) {
            document.getDocumentElement().appendChild(message.makeElement(document));
        }
        Map<String, Message> messages = Message.getInstances(document);
        assertEquals(Message.Type.ERROR, messages.get("E1").getType());
        assertEquals("careful", messages.get("W1").getDescription());
        assertEquals(Message.Type.INFO, messages.get("I1").getType());
        // A null first argument must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Message(null, "x", "y"));
        // "Aa" and "BB" share a hash code but are different IDs
        assertNotEquals(Message.createError("Aa", "broken"), Message.createError("BB", "broken"));
    }
}
