/*
 * Receives whether parsing a vCard source succeeded.
 */
package app.vcard;

public interface ParseCallback {
    void onParsed(boolean result);
}
