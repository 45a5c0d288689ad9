/*
 * A callback that writes a payload's fields to a data stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface PayloadWriter {
    void write(DataOutputStream output) throws IOException;
}
