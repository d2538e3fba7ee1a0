// Stand-in for libVLC's VLCEvent (org.videolan.libvlc, not served by any registry): the base of the
// events the stand-in MediaPlayer sends; `type` is the event number the app code switches on.
package org.videolan.libvlc;

/**
 * Only the event number is kept here; libVLC's VLCEvent also carries each event's arguments.
 */
public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
