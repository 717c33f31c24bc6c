package com.zenvitix;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic account class.
 */
public class Account {

    /** Account group element name. */
    private static final String GROUP_ELEMENT_NAME = "account-group";
    /** Account element name. */
    private static final String ELEMENT_NAME = "account";
    /** ID of the group this account belongs to. */
    public final String GROUP;
    /** ID of the account. */
    public final String ID;
    /** The name of the account. */
    public final String NAME;

    /**
     * Create new account from given parameters.
     *
     * @param group ID of the group this account belongs to
     * @param id ID of the account
     * @param name the name of the account.
     */
    public Account(String group, String id, String name) {
        this.GROUP = group;
        this.ID = id;
        this.NAME = name;
    }

    /**
     * Create new account using given XML {@link Element}.
     *
     * @param element XML element containing account definition
     */
    public Account(Element element) {
        // The account element's parent must itself be an element, and its id attribute supplies
        // the group. An account element placed directly under the document fails the cast.
        this(
                ((Element) element.getParentNode()).getAttributeNS(null, "id"),
                element.getAttributeNS(null, "id"),
                element.getTextContent());
    }

    /**
     * Create new account using given XML {@link Node}.
     *
     * @param node XML node containing account definition
     */
    Account(Node node) {
        this((Element) node);
    }

    /**
     * Check if specified object is identical.
     *
     * @param obj object to check
     *
     * @return true if objects are identical
     */
    @Override
    public boolean equals(Object obj) {
        // Equality reduces to class plus hashCode, which covers only the ID. Group and name never
        // take part, so two accounts with the same ID are equal even when they sit in different
        // groups.
        return obj != null
                && obj.getClass() == getClass()
                && obj.hashCode() == hashCode();
    }

    /**
     * Get account groups Elements in the given Document.
     *
     * @param document Document to search account groups in
     *
     * @return map containing elements keyed by their group ID's
     */
    public static Map<String, Element> getAccountGroups(Document document) {
        Map<String, Element> out = new HashMap<>();
        NodeList nodes = document.getElementsByTagNameNS(
                "http://www.vendor.example/ns/2009/EngLib",
                GROUP_ELEMENT_NAME);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            // Groups are keyed by their id attribute. A group without one gets the empty-string
            // key, and a later group with the same id replaces the earlier one.
            out.put(element.getAttributeNS(null, "id"), element);
        }
        return out;
    }

    /**
     * Get accounts in the given Document.
     *
     * @param document Document to search accounts in
     *
     * @return map containing accounts keyed by their ID's
     */
    public static Map<String, Account> getInstances(Document document) {
        Map<String, Account> out = new HashMap<>();
        if (document == null) return out;
        NodeList nodes = document.getElementsByTagNameNS(
                "http://www.vendor.example/ns/2009/EngLib",
                ELEMENT_NAME);
        for (int i = 0; i < nodes.getLength(); i++) {
            Account account = new Account(nodes.item(i));
            // When account IDs repeat, the one last in document order is kept.
            out.put(account.ID, account);
        }
        return out;
    }

    /**
     * Computes a hash value for this object.
     *
     * @return hash value
     */
    @Override
    public int hashCode() {
        int hash = 5;
        // Example: a null ID hashes as 0, giving 53 * 5 + 0 = 265.
        hash = 53 * hash + Objects.hashCode(this.ID);
        return hash;
    }

    /**
     * Make a single account group element with this account in it and return
     * it. The group ID is used for the ID of the element.
     *
     * @param document account group is made in
     *
     * @return the newly created group element
     */
    public Element makeAccountGroup(Document document) {
        Element out = document.createElementNS(
                "http://www.vendor.example/ns/2009/EngLib",
                GROUP_ELEMENT_NAME);
        out.setAttributeNS(null, "id", GROUP);
        // Marking the attribute as an ID lets Document.getElementById find the element. The
        // attribute has to be set first, because DOM rejects an ID flag on a missing attribute.
        out.setIdAttributeNS(null, "id", true);
        out.appendChild(makeElement(document));
        return out;
    }

    /**
     * Make account group elements in the specified document using the given
     * collection of accounts.
     *
     * @param accounts collection of accounts to insert into the group elements
     * @param document document to create the accounts in
     *
     * @return map of created group elements
     */
    public static Map<String, Element> makeAccountGroups(
            Collection<Account> accounts,
            Document document) {
        Map<String, Element> out = new HashMap<>();
        for (Account account : accounts) {
            // The first account of a group creates the group element holding it. Later accounts of
            // that group are appended in the collection's iteration order.
            if (out.containsKey(account.GROUP)) {
                out.get(account.GROUP).appendChild(
                        account.makeElement(document));
            } else {
                out.put(account.GROUP,
                        account.makeAccountGroup(document));
            }
        }
        return out;
    }

    /**
     * Make an account element of this account and return it. The account ID is
     * used for the ID of the element.
     *
     * @param document document the account is made in
     *
     * @return the newly created account element
     */
    public Element makeElement(Document document) {
        Element out = document.createElementNS(
                "http://www.vendor.example/ns/2009/EngLib",
                ELEMENT_NAME);
        out.setAttributeNS(null, "id", ID);
        out.setIdAttributeNS(null, "id", true);
        out.setTextContent(NAME);
        return out;
    }
}
