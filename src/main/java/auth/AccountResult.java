/*
 * An immutable pair of the account id and auth token returned by the server's code verification;
 * both are set once in the constructor and only read afterwards.
 */
package auth;

/**
 * The account the server issues once the sign-up code is verified: its id and the auth token
 * (TMSI) that later requests send as "Token token=<authToken>".
 */
public class AccountResult {
    private final String accountId;
    private final String authToken;

    public AccountResult(String accountId, String authToken) {
        this.accountId = accountId;
        this.authToken = authToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
