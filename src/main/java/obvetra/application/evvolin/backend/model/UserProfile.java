package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * The signed-in user as cached on the device. roles holds granted role ids (20001 ad removal,
 * 20002 extra caregiver, 30001 admin).
 */
public class UserProfile {
    String _id;
    String email;
    String nickname;
    Long[] roles;

    public String get_id() {
        return _id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long[] getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
