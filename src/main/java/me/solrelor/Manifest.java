package me.solrelor;

public final class Manifest {

    public static final class permission {

        /**
         * Permission name string, prefixed with the app package me.solrelor.
         */
        public static final String JPUSH_MESSAGE = "me.solrelor.permission.JPUSH_MESSAGE";
    }
}
