/*
 * Holds the local file of an attachment message. Only code in this package can create one.
 */
package zendesk.chat;

import java.io.File;

public class Attachment {

    private final File file;

    Attachment(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
