public aspect Logging {
    declare precedence: Security, Logging;

    pointcut withdrawal(Account acc, int amount): call(int Account.withdraw(int)) && target(acc) && args(amount);

    before(Account acc, int amount): withdrawal(acc, amount) {
        System.out.println("withdrawing " + amount);
    }

    after(Account acc, int amount) returning (int total): withdrawal(acc, amount) {
        System.out.println("withdrew " + total);
    }

    after() throwing (InsufficientFunds e): call(* Account.withdraw(..)) {
        System.out.println("refused " + e.getMessage());
    }

    before(): call(Checking.new(..)) {
        System.out.println("opening a checking account");
    }

    after(): execution(void Bank.transfer(..)) {
        System.out.println("transfer done");
    }

    before(InsufficientFunds e): handler(InsufficientFunds) && args(e) {
        System.out.println("handling " + e.getMessage());
    }
}
