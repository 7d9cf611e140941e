package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by a baby's birthday ("yyyyMMdd").
 */
public class FindAccountBirthdayParams extends FindAccountParams {
    String birthday;

    public FindAccountBirthdayParams(String birthday) {
        this.birthday = birthday;
    }
}
