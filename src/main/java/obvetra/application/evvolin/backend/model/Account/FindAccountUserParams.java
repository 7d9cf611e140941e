package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by the user's nickname.
 */
public class FindAccountUserParams extends FindAccountParams {
    String nickname;

    public FindAccountUserParams(String nickname) {
        this.nickname = nickname;
    }
}
