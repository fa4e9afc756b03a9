/*
 * Deflates and inflates relay payload bodies with java.util.zip. RelayPayload's codec calls
 * deflate on encode and inflate on decode, and both methods release their zlib state with end().
 */
package main.relaynm.common.payload;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class RelayPayloadCompression {
    private RelayPayloadCompression() {
    }

    public static byte[] deflate(byte[] input, int level) {
        // Clamps the level into 1..9, so -1 and 0 both become BEST_SPEED and 12 becomes
        // BEST_COMPRESSION.
        Deflater deflater = new Deflater(Math.max(Deflater.BEST_SPEED, Math.min(Deflater.BEST_COMPRESSION, level)));
        deflater.setInput(input);
        deflater.finish();

        byte[] buffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length);
        while (!deflater.finished()) {
            int written = deflater.deflate(buffer);
            // A zero return after finish() means no more output will come, so the loop stops.
            if (written <= 0) {
                break;
            }
            out.write(buffer, 0, written);
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] inflate(byte[] input, int expectedMaxSize) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        byte[] buffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length * 2);

        try {
            while (!inflater.finished()) {
                int written = inflater.inflate(buffer);
                // If there is no output and the input is exhausted or a dictionary is needed, the
                // loop ends and the partial output is returned without an error.
                if (written == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        break;
                    }
                    continue;
                }
                out.write(buffer, 0, written);
                // Checked after each chunk of up to 512 bytes, so output is cut off within one
                // chunk of expectedMaxSize.
                if (out.size() > expectedMaxSize) {
                    throw new IllegalArgumentException("Decompressed relay payload exceeds max size");
                }
            }
        } catch (Exception exception) {
            // Zip format errors and the size-limit exception are both rethrown as this one type,
            // with the cause kept.
            throw new IllegalArgumentException("Failed to decompress relay payload", exception);
        } finally {
            inflater.end();
        }

        return out.toByteArray();
    }
}
