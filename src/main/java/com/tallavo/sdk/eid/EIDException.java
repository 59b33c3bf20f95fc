/*
 * Checked exception that EIDHelper throws for authorization, card-read and backend failures.
 */
package com.tallavo.sdk.eid;

public class EIDException extends Exception {
    public EIDException(){
        super();
    }

    public EIDException(String message){
        super(message);
    }

    public EIDException(String message, Throwable cause){
        super(message,cause);
    }
}
