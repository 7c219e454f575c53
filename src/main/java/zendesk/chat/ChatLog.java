/*
 * Immutable entries of the local chat log. The base class holds the id, the timestamp, the
 * visitor's display name and the delivery status, and the subclasses add either message text or an
 * attachment. DnConverterUtils builds them with an id equal to the timestamp in decimal. This
 * class is separate from DnModels.ChatLog, which is the server-side shape of a log entry.
 */
package zendesk.chat;

/**
 * A local chat log; its id is its timestamp in decimal.
 */
public class ChatLog {

    private final String id;
    private final long timestamp;
    private final String displayName;
    /**
     * The status is final, so a change of status means a new instance stored under the same id.
     * ChatStateStore then keeps that id in its original position.
     */
    private final DeliveryStatus deliveryStatus;

    ChatLog(String id, long timestamp, String displayName, DeliveryStatus deliveryStatus) {
        this.id = id;
        this.timestamp = timestamp;
        this.displayName = displayName;
        this.deliveryStatus = deliveryStatus;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * A text message sent by the visitor.
     */
    public static class Message extends ChatLog {

        private final String message;

        Message(String id, long timestamp, String displayName, DeliveryStatus deliveryStatus, String message) {
            super(id, timestamp, displayName, deliveryStatus);
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A file sent by the visitor, wrapped in an Attachment.
     */
    public static class AttachmentMessage extends ChatLog {

        private final Attachment attachment;

        AttachmentMessage(String id, long timestamp, String displayName, DeliveryStatus deliveryStatus, Attachment attachment) {
            super(id, timestamp, displayName, deliveryStatus);
            this.attachment = attachment;
        }

        public Attachment getAttachment() {
            return attachment;
        }
    }
}
