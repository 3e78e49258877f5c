package EvraVio;

/**
 * This checked exception signals that the user cancelled, with a default or custom message.
 */
public class _UserCancelException extends Exception {



    /**
     * Creates a new user cancel exception with default error message
     */
    public _UserCancelException() {
        super("The user has cancelled this process");
    }

    /**
     * Creates a user cancel exception with customized error message
     *
     * @param msg error message
     */
    public _UserCancelException(String msg) {
        super(msg);
    }

}
