/*
 * A remote-config popup description that AppSettings parses from JSON; isConsistent says whether
 * it has what its type needs.
 */
package com.evvirex.Model.Output;

/**
 * A popup that the remote configuration shows once the app has started.
 */
public class SplashPopup {
    public String type;
    public String message;
    public String positiveButton;
    public String negativeButton;
    public String negativeAction;
    public String playStorePackage;
    public String url;

    public boolean isConsistent() {
        // PLAY_STORE also needs the package and OPEN_URL the url, while other types need neither;
        // for example, OPEN_URL with a null url gives false.
        return type != null && message != null && positiveButton != null && !positiveButton.trim().isEmpty()
                && (!"PLAY_STORE".equals(type) || playStorePackage != null)
                && (!"OPEN_URL".equals(type) || url != null);
    }
}
