/*
 * The rating the visitor gives the chat. DnUpdateModels.chatRating writes it to channel/rating.
 */
package zendesk.chat;

public enum ChatRating {
    GOOD, BAD
}
