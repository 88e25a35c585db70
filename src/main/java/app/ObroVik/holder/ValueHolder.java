/*
 * Holds one Payload, fixed once at construction.
 */
package app.ObroVik.holder;

import dropbox.Payload;

public class ValueHolder {
    private final Payload value;

    public ValueHolder(Payload value) {
        this.value = value;
    }
}
