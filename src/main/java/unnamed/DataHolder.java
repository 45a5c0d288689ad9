/*
 * Get and set access to a byte array; whether the array is copied is left to implementations.
 */
package unnamed;

public interface DataHolder {
    byte[] getData();

    void setData(byte[] data);
}
