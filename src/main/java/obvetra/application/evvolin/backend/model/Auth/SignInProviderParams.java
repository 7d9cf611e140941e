package obvetra.application.evvolin.backend.model.Auth;

import obvetra.application.evvolin.backend.api.BackendApi;

/**
 * Body of POST /v1/auth/signin/provider: the provider's access token (at), the provider type (pt:
 * google, facebook, apple, naver), the account email and the device token (dt).
 */
public class SignInProviderParams {
    String at;
    String pt;
    String email;
    String dt;

    public SignInProviderParams(String at, String pt, String email) {
        this.at = at;
        this.pt = pt;
        this.email = email;
        this.dt = BackendApi.getDeviceToken();
    }

    public String getAt() {
        return at;
    }

    public String getPt() {
        return pt;
    }

    public String getEmail() {
        return email;
    }
}
