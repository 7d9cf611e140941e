package obvetra.application.evvolin.backend.model.Account;

/**
 * An account that matched: masked email, login method (email, google, facebook, apple, naver)
 * and creation time (epoch seconds).
 */
public class FindAccountResult {
    String email;
    String login_method;
    Double created_at;

    public String getEmail() {
        return email;
    }

    public String getLogin_method() {
        return login_method;
    }
}
