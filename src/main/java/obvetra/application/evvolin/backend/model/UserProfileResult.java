package obvetra.application.evvolin.backend.model;

/**
 * The user as GET /v1/users returns it.
 */
public class UserProfileResult extends UserProfile {
    /**
     * Copy of the fields that are cached on the device.
     */
    public UserProfile toUserProfile() {
        UserProfile profile = new UserProfile();
        profile._id = _id;
        profile.email = email;
        profile.nickname = nickname;
        profile.roles = roles;
        return profile;
    }
}
