public aspect Security {
    private int limit = 1000;

    int around(Account acc, int amount): call(int Account.withdraw(int)) && target(acc) && args(amount)
            && cflow(execution(void Bank.transfer(..))) {
        if (amount > limit)
            return 0;
        return proceed(acc, amount);
    }

    after(int amount): set(int Account.balance) && args(amount) && within(Account) {
        if (amount < 0)
            System.out.println("overdrawn");
    }
}
