/*
 * Unchecked exception for this package's errors, with or without a message.
 */
package maestro.fastline.data;

public class FastlineException extends RuntimeException {

    public FastlineException() {
        super();
    }

    public FastlineException(String detailMessage) {
        super(detailMessage);
    }
}
