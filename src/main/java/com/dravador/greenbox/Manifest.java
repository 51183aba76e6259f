package com.dravador.greenbox;

public final class Manifest {
    public static final class permission {
        /**
         * These names sit under com.calvevio.buttonview, not this class's package.
         */
        public static final String C2D_MESSAGE="com.calvevio.buttonview.permission.C2D_MESSAGE";
        /** Used for permission MAPS_RECEIVE */
        public static final String MAPS_RECEIVE="com.calvevio.buttonview.permission.MAPS_RECEIVE";
    }
}
