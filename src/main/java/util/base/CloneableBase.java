package util.base;

/**
 * Base class for all objects that/which are clonable
 *
 */
public abstract class CloneableBase implements Cloneable {

    public static enum ServiceLevel {
        Domain,
        Protocol,
        Application,
        Instance,
        Subtype
    }



    /**
     * Default empty byte array
     */
    public final static byte[] EMPTY_BYTES = new byte[0];

    /**
     * Publically callable clone method
     *
     * @return The new instance or null if clone fails
     */
    @Override
    public CloneableBase clone() {
        try {
            // Subclasses inherit Cloneable, so Object.clone does not throw here. The copy is
            // shallow and shares arrays and referenced objects.
            return (CloneableBase) super.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;   // clone failed
        }
    }

}
