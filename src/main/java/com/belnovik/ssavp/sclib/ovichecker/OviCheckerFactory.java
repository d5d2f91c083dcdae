/*
 * Maps a checker type to a new IOviChecker on each call; SSAVP and any value not matched above
 * both give a LibSSAVPChecker.
 */
package com.belnovik.ssavp.sclib.ovichecker;

import com.belnovik.ssavp.sclib.ovichecker.libssavp.LibSSAVPChecker;

public class OviCheckerFactory {
    public enum Type {
        HUE, SSAVP, NULL
    }
    
    static public IOviChecker createOviChecker(Type type) {
        switch(type) {
            case NULL:
                return new NullOviChecker();
            case HUE:
                return new HueChecker();
            case SSAVP:
            default:
                return new LibSSAVPChecker();
        }
    }
}
