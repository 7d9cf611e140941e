package obvetra.application.evvolin.backend.model.Account;

/**
 * Body of POST /v1/account/find_account. The find type chooses the subclass that is sent.
 */
public class FindAccountParams {
}
