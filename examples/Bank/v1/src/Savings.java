/**
 * The fee is a tenth of the amount, rounded down by integer division, so 9 pays 0 and 30 pays 3.
 */
public class Savings extends Account {
    public Savings(int balance) {
        super(balance);
    }

    public int fee(int amount) {
        return amount / 10;
    }
}
