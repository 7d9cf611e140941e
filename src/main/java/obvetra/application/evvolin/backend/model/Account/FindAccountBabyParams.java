package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by a baby's name and birthday ("yyyyMMdd").
 */
public class FindAccountBabyParams extends FindAccountParams {
    String baby_name;
    String birthday;

    public FindAccountBabyParams(String babyName, String birthday) {
        this.baby_name = babyName;
        this.birthday = birthday;
    }
}
