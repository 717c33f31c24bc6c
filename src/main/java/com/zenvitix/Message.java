package com.zenvitix;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic message representation.
 */
public class Message {

    /**
     * {@link Type} of this message. Options are information, warning and
     * error.
     */
    public enum Type {

        /**
         * Informational message. Should not result in an immediate change of
         * conditions.
         */
        INFO,
        /**
         * Warning message. Requires adjustment to be done to conditions
         * before eventually taking further actions can be taken.
         */
        WARNING,
        /**
         * Error message. Requires immediate action.
         */
        ERROR;

        /**
         * Get {@link Message.Type} instance corresponding to the
         * specified element.
         *
         * @param element used to determine {@link Message.Type}
         *
         * @return {@link Message.Type} according to element's name
         */
        public static Type getInstance(Element element) {
            // The greedy prefix strip removes everything up to the last colon, so "x:error" gives
            // ERROR. A tag name that names no Type throws IllegalArgumentException.
            return Type.valueOf(element.getTagName()
                    .replaceFirst(".+:", "")
                    .toUpperCase());
        }

        /**
         * Textual representation of this {@link Message.Type} instance.
         * Corresponds to calling {@code name().toLowerCase()}.
         *
         * @return textual representation of this {@link Message.Type} instance
         *
         * @see String#toLowerCase()
         */
        @Override
        public String toString() {
            // This lower-case name is also the element name that getInstances searches and
            // makeElement writes, so changing it changes the XML format.
            return name().toLowerCase();
        }
    }

    /** Description of the message. */
    private final String DESCRIPTION;
    /** Unique message ID. */
    private final String ID;
    /** The type of the message. */
    private final Type TYPE;

    /**
     * Constructor creating a new message instance from specified type, ID and
     * specified message description. Message type is required to be
     * either information, warning or error, corresponding to the set
     * {@link Type}.
     *
     * @param type the type of the message: information, warning, error
     * @param id unique message ID
     * @param description descriptive message
     */
    public Message(Type type, String id, String description) {
        // All three arguments are required, which keeps hashCode free of null checks.
        if (type == null) {
            throw new IllegalArgumentException("Message type argument can't be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("Message ID argument can't be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("Message desciption argument can't be null");
        }
        this.TYPE = type;
        this.ID = id;
        this.DESCRIPTION = description;
    }

    /**
     * Constructor creating a new message instance using the specified XML
     * {@link Element} instance. Message ID and description are obtained by
     * reading the corresponding attribute and element value. Type is set
     * corresponding to XML's tag name.
     *
     * @param element the element instance containing all required parameters
     */
    public Message(Element element) {
        // The tag name supplies the type. Under DOM rules, a missing id attribute reads as an
        // empty string, which passes the null check.
        this(
                Type.getInstance(element),
                element.getAttributeNS(null, "id"),
                element.getTextContent());
    }

    /**
     * Constructor creating a new message instance using the specified XML
     * {@link Node} instance.
     *
     * @param node the node instance containing all required parameters
     */
    Message(Node node) {
        this((Element) node);
    }

    /**
     * Shortcut for instantiating an error message instance.
     *
     * @param id unique message ID
     * @param message descriptive message
     *
     * @return error message instance
     *
     * @see #Message(com.zenvitix.Message.Type, java.lang.String, java.lang.String)
     */
    public static Message createError(String id, String message) {
        return new Message(Type.ERROR, id, message);
    }

    /**
     * Shortcut for instantiating an informational message instance.
     *
     * @param id unique message ID
     * @param message descriptive message
     *
     * @return informational message instance
     *
     * @see #Message(com.zenvitix.Message.Type, java.lang.String, java.lang.String)
     */
    public static Message createInformation(String id, String message) {
        return new Message(Type.INFO, id, message);
    }

    /**
     * Shortcut for instantiating a warning message instance.
     *
     * @param id unique message ID
     * @param message descriptive message
     *
     * @return warning message instance
     *
     * @see #Message(com.zenvitix.Message.Type, java.lang.String, java.lang.String)
     */
    public static Message createWarning(String id, String message) {
        return new Message(Type.WARNING, id, message);
    }

    /**
     * Compare message to specified object.
     *
     * @param obj object to compare this message to
     *
     * @return true if and only if both objects have the same type and ID
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers type and ID, like hashCode; the description is ignored.
        return obj != null
                && getClass() == obj.getClass()
                && TYPE == ((Message) obj).TYPE
                && ID.equals(((Message) obj).ID);
    }

    /**
     * Getter for the descriptive error message.
     *
     * @return descriptive error message
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Getter for the unique message ID.
     *
     * @return unique message ID
     */
    public String getID() {
        return ID;
    }

    /**
     * Get message instances in the specified document.
     *
     * @param document document to obtain messages from
     *
     * @return map containing messages keyed by their IDs
     */
    public static Map<String, Message> getInstances(Document document) {
        Map<String, Message> out = new HashMap<>();
        if (document == null) {
            return out;
        }
        // Types are scanned in declaration order, so when one ID appears under several types, the
        // later type wins. Within a type, the last element in document order wins.
        for (Type type : Type.values()) {
            NodeList nodes = document.getElementsByTagNameNS(
                    "http://www.vendor.example/ns/2009/EngLib",
                    type.toString());
            for (int i = 0; i < nodes.getLength(); i++) {
                Message message = new Message(nodes.item(i));
                out.put(message.ID, message);
            }
        }
        return out;
    }

    /**
     * Getter for the type of message.
     *
     * @return type of message
     */
    public Type getType() {
        return TYPE;
    }

    /**
     * Compute hash for message. Combines hash values for type and ID.
     *
     * @return hash value for message
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Enum hashCode is identity-based, so these values differ between runs and should not be
        // stored.
        hash = 67 * hash + TYPE.hashCode();
        hash = 67 * hash + ID.hashCode();
        return hash;
    }

    /**
     * Create element for this message to the given document. Message type and
     * ID are used as name and ID of the element respectively.
     *
     * @param document document to create element in
     *
     * @return newly created element
     */
    public Element makeElement(Document document) {
        Element out = document.createElementNS(
                "http://www.vendor.example/ns/2009/EngLib",
                TYPE.toString());
        out.setAttributeNS(null, "id", ID);
        // The id attribute must exist before it can be flagged as an ID. The flag lets
        // Document.getElementById find the element.
        out.setIdAttributeNS(null, "id", true);
        out.setTextContent(DESCRIPTION);
        return out;
    }

    @Override
    public String toString() {
        // Returns only the description; type and ID are not shown.
        return DESCRIPTION;
    }
}
