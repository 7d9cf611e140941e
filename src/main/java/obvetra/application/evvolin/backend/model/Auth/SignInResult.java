package obvetra.application.evvolin.backend.model.Auth;

/**
 * Reply of sign-in and provider sign-up: the user id and the account status (ok, canceled,
 * inactive, blocked, need_profile, has_no_baby).
 */
public class SignInResult {
    String _id;
    String status;

    public String getId() {
        return _id;
    }

    public String getStatus() {
        return status;
    }
}
