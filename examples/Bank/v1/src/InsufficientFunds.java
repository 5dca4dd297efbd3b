/**
 * Checked exception whose message carries the total, fee included, that the refused withdrawal
 * needed.
 */
public class InsufficientFunds extends Exception {
    public InsufficientFunds(int needed) {
        super("needs " + needed);
    }
}
