package obvetra.application.evvolin.model;

import android.content.Context;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;

/**
 * One baby of the account with what the signed-in user may do with it. The list is kept as JSON
 * (Gson), so the icon file is stored as a path.
 */
public class BabyListItem {
    private BabyProfileResult babyProfileResult;
    private String downloadedImagePath;

    /** Relation cache, derived from the profile's relations and the current user id. */
    private String myRelation;
    private String myDiaryPermission;
    private int numOfRelations;
    private int numOfRelationsWithPermission;

    public BabyListItem(BabyProfileResult babyProfileResult) {
        this.babyProfileResult = babyProfileResult;
    }

    public BabyProfileResult getBabyProfileResult() {
        return babyProfileResult;
    }

    public String getBabyId() {
        return babyProfileResult.get_id();
    }

    public String getBabyName() {
        return babyProfileResult.getName();
    }

    /** Birth weight in getBirthWeightUnit(), 0 when unknown. */
    public float getBirthWeight() {
        Float weight = babyProfileResult.getBirth_weight();
        return (weight != null) ? weight : 0f;
    }

    public String getBirthWeightUnit() {
        return babyProfileResult.getBirth_weight_unit();
    }

    public void updateRelationCache(Context context) {
        updateRelationCache(context, User.getCurrentUserFromCache());
    }

    public void updateRelationCache(Context context, UserProfile userProfile) {
        myRelation = null;
        myDiaryPermission = Baby.RELATION_PERMISSION_NO_PERMISSION;
        numOfRelations = 0;
        numOfRelationsWithPermission = 0;

        BabyProfileResult.Relation[] relations = babyProfileResult.getRelations();
        if (relations == null) {
            return;
        }
        String myId = (userProfile != null) ? userProfile.get_id() : null;
        for (BabyProfileResult.Relation relation : relations) {
            numOfRelations++;
            if (!Baby.RELATION_PERMISSION_NO_PERMISSION.equals(relation.getPermission())) {
                numOfRelationsWithPermission++;
            }
            if (myId != null && myId.equals(relation.getUser_oid())) {
                myRelation = relation.getRelation();
                myDiaryPermission = relation.getPermission();
            }
        }
    }

    /** mom, dad, family or sitter; null when the user has no relation to the baby. */
    public String getMyRelation() {
        return myRelation;
    }

    /** writable, read_only or no_permission. */
    public String getMyDiaryPermission() {
        return myDiaryPermission;
    }

    public boolean isParent() {
        return Baby.RELATION_TYPE_MOTHER.equals(myRelation) || Baby.RELATION_TYPE_FATHER.equals(myRelation);
    }

    /**
     * True when more than one user is related to the baby; with onlyWithPermission users without
     * diary permission are not counted.
     */
    public boolean isMultiRelation(boolean onlyWithPermission) {
        return (onlyWithPermission ? numOfRelationsWithPermission : numOfRelations) > 1;
    }

    /** True when the baby carries the extra-caregiver role (20002). */
    public boolean hasUnlockCaregiverRole() {
        Long[] roles = babyProfileResult.getRoles();
        if (roles != null) {
            for (Long role : roles) {
                if (role != null && role == User.ROLE_ID_FOR_ADD_CAREGIVER) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setDownloadedImageForIcon(File file) {
        downloadedImagePath = (file != null) ? file.getAbsolutePath() : null;
    }

    public File getDownloadedImageForIcon() {
        return (downloadedImagePath != null) ? new File(downloadedImagePath) : null;
    }

    public boolean isImageAvailable() {
        File file = getDownloadedImageForIcon();
        return file != null && file.exists();
    }

    /** Label of a sex code M, F or U. */
    public static String getBabySexString(Context context, String gender) {
        if (Baby.SEX_TYPE_BOY.equals(gender)) {
            return context.getString(R.string.baby_sex_male);
        } else if (Baby.SEX_TYPE_GIRL.equals(gender)) {
            return context.getString(R.string.baby_sex_female);
        }
        return context.getString(R.string.baby_sex_unknown);
    }

    /** Small icon for a sex code M, F or U. */
    public static int getBabySexDrawableForStat(String gender) {
        if (Baby.SEX_TYPE_BOY.equals(gender)) {
            return R.drawable.ic_baby_sex_male;
        } else if (Baby.SEX_TYPE_GIRL.equals(gender)) {
            return R.drawable.ic_baby_sex_female;
        }
        return R.drawable.ic_baby_sex_unknown;
    }
}
