/*
 * Keeps one service instance, fixed at construction in a final field.
 */
package app.model;

import app.dropbox.DropboxService;

public class ServiceHolder {
    private final DropboxService delegate;

    public ServiceHolder(DropboxService service) {
        this.delegate = service;
    }
}
