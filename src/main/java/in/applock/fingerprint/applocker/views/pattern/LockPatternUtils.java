/*
 * Turns a drawn pattern into a fixed-length string for storing and comparing.
 */
package in.applock.fingerprint.applocker.views.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    /**
     * Hashes the pattern, one byte per cell (row * 3 + column), and returns the SHA-1 as lowercase
     * hex.
     */
    public static String patternToSha1(List<BaseLockPatternView.Cell> pattern) {
        // One byte per cell, in drawing order: (0,0),(1,1),(2,2) gives bytes 0, 4, 8, so the same
        // cells drawn in another order hash differently.
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            BaseLockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff keeps negative bytes as two hex digits; the 20-byte digest
                // yields 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Only reached if SHA-1 is not available.
            throw new IllegalStateException(e);
        }
    }
}
