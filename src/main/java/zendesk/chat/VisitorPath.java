package zendesk.chat;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a visitor wrapper that is used to send the visitor path points to the servers, while using the SDK.
 */

public class VisitorPath {
    /**
     * Z writes the offset without a colon, for example +0100, using the default time zone.
     */
    private static final DateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private final String title;
    private final String url;

    /**
     * Creates a new, immutable VisitorPath whose url is the current time in ISO 8601 format.
     *
     * @param title the title that describes the current visited page or activity.
     * @return an immutable VisitorPath
     */
    public static VisitorPath create(@NonNull String title) {
        // In this overload the url holds the creation time in this format, not a page address.
        // SimpleDateFormat is not thread-safe, so the shared instance is used under its lock.
        synchronized (ISO_8601_DATE_FORMAT) {
            return new VisitorPath(title, ISO_8601_DATE_FORMAT.format(new Date()));
        }
    }

    /**
     * Creates a new, immutable VisitorPath.
     *
     * @param title a title that describes the current visited page or activity.
     * @param url   the url that points to the current page.
     * @return an immutable VisitorPath
     */
    public static VisitorPath create(@NonNull String title, @NonNull String url) {
        return new VisitorPath(title, url);
    }

    private VisitorPath(String title, String url) {
        this.title = title;
        this.url = url;
    }

    String getTitle() {
        return title;
    }

    String getUrl() {
        return url;
    }
}
