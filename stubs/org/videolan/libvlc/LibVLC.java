// Stand-in for libVLC's LibVLC (org.videolan.libvlc, not served by any registry): the library
// instance the app's players and media are made from. The stand-in player needs no native library,
// so it holds nothing.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }
}
