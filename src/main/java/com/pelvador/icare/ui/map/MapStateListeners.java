package com.pelvador.icare.ui.map;

/**
 * Listeners of MapFragment2's map.
 */
public final class MapStateListeners {
    /** Told when the map has come up (first time or again) and when it goes. */
    public interface MapStateListener {
        void onMapStateChanged();

        /**
         * isFirstTime is true only for the first ready map of the fragment.
         */
        void onMapStateChanged(boolean isFirstTime);

        void onMapStateReset();

        void onMapStateCleared();
    }
}
