package obvetra.application.evvolin.backend.model.Auth;

/**
 * Body of POST /v1/auth/signup/provider: the sign-in fields plus the user's time zone id.
 */
public class SignUpProviderParams extends SignInProviderParams {
    String timezone;

    public SignUpProviderParams(String at, String pt, String email, String timezone) {
        super(at, pt, email);
        this.timezone = timezone;
    }
}
