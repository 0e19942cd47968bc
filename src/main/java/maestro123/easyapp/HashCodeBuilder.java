package maestro123.easyapp;

/**
 * Builds one hash code from several values, in the order they are appended.
 */
public class HashCodeBuilder {

    private int mHash = 17;

    public HashCodeBuilder append(Object value) {
        mHash = 37 * mHash + (value == null ? 0 : value.hashCode());
        return this;
    }

    public int toHashCode() {
        return mHash;
    }
}
