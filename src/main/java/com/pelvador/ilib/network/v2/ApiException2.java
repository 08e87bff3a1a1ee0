package com.pelvador.ilib.network.v2;

/**
 * Exception with a message and a cause, based on {@link ItemLoader}.
 */
     public class ApiException2 extends ItemLoader {
        //< Constructor
        public ApiException2(String message, Throwable cause) {
            super(message, cause);
        }

}
