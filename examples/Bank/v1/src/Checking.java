/**
 * Charges a flat fee of 1 on every withdrawal, whatever the amount.
 */
public class Checking extends Account {
    public Checking(int balance) {
        super(balance);
    }

    public int fee(int amount) {
        return 1;
    }
}
