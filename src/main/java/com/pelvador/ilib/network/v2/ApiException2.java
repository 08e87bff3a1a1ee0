package com.pelvador.ilib.network.v2;

/**
 * Exception with a message and a cause, based on {@link NetException}.
 */
     public class ApiException2 extends NetException {
        //< Constructor
        public ApiException2(String message, Throwable cause) {
            // Passes both the message and the cause on to NetException unchanged.
            super(message, cause);
        }

}
