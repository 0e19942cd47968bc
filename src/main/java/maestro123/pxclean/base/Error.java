package maestro123.pxclean.base;

/**
 * The failure that a data list, a list view or a use case hands on in place of a result.
 */
public interface Error {
}
