/**
 * Runs a fixed demo. Checking grows from 100 to 106 after deposits of 1, 2 and 3. Moving 30 costs
 * it 31, leaving 75, and Savings reaches 80. Withdrawing 500 from Savings needs 550, so "refused"
 * prints, then 155 prints. transfer deposits only after the withdrawal succeeds.
 */
public class Bank {
    public static void main(String[] args) {
        Account a = new Checking(100);
        Account b = new Savings(50);
        for (int i = 1; i <= 3; i++)
            a.deposit(i);
        transfer(a, b, 30);
        try {
            b.withdraw(500);
        } catch (InsufficientFunds e) {
            System.out.println("refused");
        }
        System.out.println(a.getBalance() + b.getBalance());
    }

    static void transfer(Account from, Account to, int amount) {
        try {
            from.withdraw(amount);
            to.deposit(amount);
        } catch (InsufficientFunds e) {
            System.out.println("transfer failed");
        }
    }
}
