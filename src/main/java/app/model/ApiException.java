package app.model;

import java.io.Serializable;

/**
 * The message is kept in a private field, not passed to super, so getMessage() returns null.
 */
public class ApiException extends Exception implements Serializable {
    private String message;

    public ApiException(String message){
        super();
        this.message = message;
    }
}
