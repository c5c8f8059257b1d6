package games.my.mrgs.gdpr.internal;

/** What the agreement dialog shows: the page (an asset path) and how. */
public final class ShowOptions {
    private final String projectId;
    private final String fileName;
    private final String publisher;
    private final int backgroundColor;
    private final boolean externalLinksInWebView;
    private final String host;
    private final Localization localization;

    ShowOptions(String projectId, String fileName, String publisher, int backgroundColor,
                boolean externalLinksInWebView, String host, Localization localization) {
        this.projectId = projectId;
        this.fileName = fileName;
        this.publisher = publisher;
        this.backgroundColor = backgroundColor;
        this.externalLinksInWebView = externalLinksInWebView;
        this.host = host;
        this.localization = localization;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getFileName() {
        return fileName;
    }

    /** Shown under the page when not empty. */
    public String getPublisher() {
        return publisher;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Links open in the app's web view, else in the browser. */
    public boolean isExternalLinksInWebView() {
        return externalLinksInWebView;
    }

    /** The dialog's texts; null for the English defaults. */
    public Localization getLocalization() {
        return localization;
    }

    @Override
    public String toString() {
        return "ShowOptions{projectId=" + projectId + ", fileName=" + fileName + ", publisher=" + publisher
                + ", externalLinksInWebView=" + externalLinksInWebView + ", host=" + host + "}";
    }
}
