/**
 * Holds an integer balance that subclasses charge a fee against. withdraw adds fee(amount) to the
 * amount and throws InsufficientFunds if that total exceeds the balance; otherwise it deducts the
 * total and returns it.
 */
public abstract class Account {
    protected int balance;

    public Account(int balance) {
        this.balance = balance;
    }

    public abstract int fee(int amount);

    public void deposit(int amount) {
        balance = balance + amount;
    }

    public int withdraw(int amount) throws InsufficientFunds {
        int total = amount + fee(amount);
        if (total > balance)
            throw new InsufficientFunds(total);
        balance = balance - total;
        return total;
    }

    public int getBalance() {
        return balance;
    }
}
