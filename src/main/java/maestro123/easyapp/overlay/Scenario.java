/*
 * Empty serializable type with no fields or behaviour of its own.
 */
package maestro123.easyapp.overlay;

import java.io.Serializable;

public class Scenario implements Serializable {

}
