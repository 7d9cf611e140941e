/*
 * Turns a permission string into read and write checks for the diary.
 */
package obvetra.application.evvolin.data;

import obvetra.application.evvolin.backend.api.Baby;

/**
 * Reads a caregiver's diary permission (writable, read_only, no_permission).
 */
public class RelationProvider {

    /**
     * Only the writable permission grants writing.
     */
    public static boolean isWriableDiary(String permission) {
        return Baby.RELATION_PERMISSION_WRITABLE.equals(permission);
    }

    /**
     * A writable permission also grants reading; a null or unknown permission gives false, since
     * equals is called on the constant.
     */
    public static boolean isReadableDiary(String permission) {
        return Baby.RELATION_PERMISSION_WRITABLE.equals(permission)
                || Baby.RELATION_PERMISSION_READ_ONLY.equals(permission);
    }
}
