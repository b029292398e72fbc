package app.model;

import java.io.Serializable;

/**
 * The message is passed to super, so getMessage() returns it.
 */
public class ApiException extends Exception implements Serializable {
    private String message;

    public ApiException(String message){
        super(message);
        this.message = message;
    }
}
