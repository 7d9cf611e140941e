/*
 * Keeps the catalogue of quick-record buttons and statistics-menu buttons, and stores the user's
 * chosen order and visibility for each set in the "evvolin_pref" SharedPreferences file as a Gson
 * JSON array of {buttonId, isShown} objects. Readers such as getOrderedButtons parse that array
 * and check its length against NUM_OF_ALL_BUTTONS or NUM_OF_ALL_STAT_BUTTONS. They then join each
 * saved entry with the matching static table entry to build display-ready copies. An invalid main
 * list falls back to table order, while an invalid stat list yields null unless hidden buttons are
 * requested. The migrate methods move older keys and formats into the two current keys through
 * saveOrder and saveStatOrder. The static tables are shared mutable state: the default-order
 * getters return shallow array copies, and the settings and link buttons are appended as the same
 * instances on every call.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.R;

public class DailyItemButtons {
    public static final String TAG ="DailyItemButtons";
    /**
     * Ids are what the preferences store, so an existing value must not be renumbered. They are
     * not in declaration order (PLAY is 13, MILK 14, WATER 15), and the tables below list them in
     * yet another order.
     */
    public static final int BUTTON_ID_MOTHER_MILK = 0;
    public static final int BUTTON_ID_MOTHER_MILK_BOTTLE = 1;
    public static final int BUTTON_ID_MOTHER_MILK_PUMP = 2;
    public static final int BUTTON_ID_DRY_MILK = 3;
    public static final int BUTTON_ID_FOOD = 4;
    public static final int BUTTON_ID_DIAPER = 5;
    public static final int BUTTON_ID_SLEEP = 6;
    public static final int BUTTON_ID_BATH = 7;
    public static final int BUTTON_ID_ETC = 8;
    public static final int BUTTON_ID_HOSPITAL = 9;
    public static final int BUTTON_ID_TEMPERATURE = 10;
    public static final int BUTTON_ID_MEDICINE = 11;
    public static final int BUTTON_ID_SNACK = 12;
    public static final int BUTTON_ID_MILK = 14;
    public static final int BUTTON_ID_WATER = 15;
    public static final int BUTTON_ID_PLAY = 13;

    /**
     * Ids from 100 are used only by statItemButtons, so findDailyItemButtonById returns null for
     * them.
     */
    public static final int BUTTON_ID_DAILY_STAT = 100;
    public static final int BUTTON_ID_TOTAL_FEEDING = 101;

    /**
     * Ids from 200 belong to the appended settings and link buttons; neither table contains them.
     */
    public static final int SPECIAL_BUTTON_ID_SETTING = 200;
    public static final int SPECIAL_BUTTON_ID_LINK = 201;

    /**
     * 빠른 기록하기 버튼 개수
     */
    public static final int NUM_OF_ALL_BUTTONS = 16;

    /**
     * 통계 메뉴 버튼 개수
     */
    public static final int NUM_OF_ALL_STAT_BUTTONS = 13;

    /**
     * Default display order of the 16 quick-record buttons. The 4-argument constructor marks every
     * entry shown. Lookups loop to NUM_OF_ALL_BUTTONS, so adding an entry means raising that
     * constant too.
     */
    public static DailyItemButtons.DailyItemButton[] dailyItemButtons = new DailyItemButtons.DailyItemButton[]{
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding,
                    R.string.mother_milk, "breast_feeding"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry,
                    R.string.dry_milk, "dried_milk"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning,
                    R.string.food, "weaning"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper,
                    R.string.diaper, "diaper"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping,
                    R.string.sleep, "sleep"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping,
                    R.string.mother_milk_pump, "pumping"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped,
                    R.string.mother_milk_bottle, "pumped_milk"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_BATH, R.drawable.daily_buttons_bath,
                    R.string.bath, "bath"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_HOSPITAL, R.drawable.daily_buttons_hospital,
                    R.string.hospital, "hospital"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_TEMPERATURE, R.drawable.daily_buttons_temperature,
                    R.string.temperature, "temperature"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MEDICINE, R.drawable.daily_buttons_medicine,
                    R.string.medicine, "medicine"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_SNACK, R.drawable.daily_buttons_snack,
                    R.string.snack, "snack"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MILK, R.drawable.daily_buttons_milk,
                    R.string.milk, "milk"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_WATER, R.drawable.daily_buttons_water,
                    R.string.water, "water"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_PLAY, R.drawable.daily_buttons_play,
                    R.string.play, "play"),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_ETC, R.drawable.daily_buttons_etc,
                    R.string.etc, "etc"),
    };

    /**
     * One shared instance appended by getOrderedButtons and getOrderedButtonsForStat; any change
     * to its fields shows up in every list that holds it.
     */
    public static DailyItemButtons.DailyItemButton sMoreButton = new DailyItemButtons.DailyItemButton(
            DailyItemButtons.SPECIAL_BUTTON_ID_SETTING, R.drawable.daily_buttons_setting, R.string.settings, "");

    /**
     * Title resource 0 gives this button no string resource; only its icon identifies it.
     */
    public static DailyItemButtons.DailyItemButton sLinkButton = new DailyItemButtons.DailyItemButton(
            DailyItemButtons.SPECIAL_BUTTON_ID_LINK, R.drawable.icon_connect,0, "");

    /**
     * Default order of the 13 statistics-menu buttons, all built hidden. The stat migrations take
     * entries from this array by index (7, 8, 9, 10), so reordering it changes which buttons they
     * add.
     */
    public static DailyItemButtons.DailyItemButton[] statItemButtons = new DailyItemButtons.DailyItemButton[]{
            new DailyItemButtons.DailyItemButton(BUTTON_ID_DAILY_STAT, R.drawable.daily_buttons_dailystat,
                        R.string.daily_stat, "", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_TOTAL_FEEDING, R.drawable.daily_buttons_total_feeding,
                    R.string.feeding_group, "total_feeding_stat", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding,
                    R.string.mother_milk, "breast_feeding", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped,
                    R.string.mother_milk_bottle, "pumped_milk", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping,
                    R.string.mother_milk_pump, "pumping", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry,
                    R.string.dry_milk, "dried_milk", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning,
                    R.string.food, "weaning", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_SNACK, R.drawable.daily_buttons_snack,
                    R.string.snack, "snack", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_MILK, R.drawable.daily_buttons_milk,
                    R.string.milk, "milk", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_WATER, R.drawable.daily_buttons_water,
                    R.string.water, "water", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper,
                    R.string.diaper, "diaper", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping,
                    R.string.sleep, "sleep", false),
            new DailyItemButtons.DailyItemButton(BUTTON_ID_PLAY, R.drawable.daily_buttons_play,
                    R.string.play, "play", false),
    };

    /**
     * Current keys for the serialized main and stat lists; every other key string in this class is
     * an older format that the migrations read or remove.
     */
    private static final String PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT = "ButtonsOrderStringMain";
    private static final String PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT = "ButtonsOrderStringStat";

    /**
     * 저장된 DailyItemModel[] 에서 ID가 없으면 추가시켜줌.
     * @param savedButtonIds
     * @return
     */
    private static DailyItemModel[] checkUpdatedButtonIdList(Context context, final DailyItemModel[] savedButtonIds) {
        // The same array comes back only when it already has exactly 16 entries; savedButtonIds
        // must not be null because its length is read at once.
        DailyItemModel[] updatedButtonIds = savedButtonIds;
        if (savedButtonIds.length == NUM_OF_ALL_BUTTONS) {
            return updatedButtonIds;
        }
        // The first 16 saved entries are kept in order, so a longer list is cut to 16. Each
        // further slot is filled with the next button the list lacks, taken in table order.
        ArrayList<DailyItemModel> dailyItemModels = new ArrayList<>();
        for (int i=0; i<NUM_OF_ALL_BUTTONS; i++) {
            if (i < savedButtonIds.length) {
                dailyItemModels.add(savedButtonIds[i]);
            } else {
                DailyItemModel item = findNotContainedButtonFromList(dailyItemModels);
                if (item != null) {
                    dailyItemModels.add(item);
                } else {
                    // Stops once every table id is present, which can leave fewer than 16 entries
                    // when the saved list held duplicates.
                    break;
                }
            }
        }
        // Writes the rebuilt list back to the current main key, so the next read takes the
        // unchanged path.
        saveOrder(context, dailyItemModels);
        DailyItemModel[] models = new DailyItemModel[dailyItemModels.size()];
        models = dailyItemModels.toArray(models);
        updatedButtonIds = models;
        return updatedButtonIds;
    }

    private static DailyItemButtons.DailyItemButton findDailyItemButtonById(int buttonId) {
        // Linear scan of the 16-entry table. It returns the shared table instance, not a copy, and
        // null for unknown ids such as 100 or 200.
        for (int i=0; i<NUM_OF_ALL_BUTTONS; i++) {
            if (dailyItemButtons[i].buttonId == buttonId) {
                return  dailyItemButtons[i];
            }
        }
        return null;
    }

    /**
     * 현재 리스트에 속하지 않은 DailyItemModel 추출 - 없을 때 null
     * @param dailyItemModels
     * @return
     */
    public static DailyItemModel findNotContainedButtonFromList(ArrayList<DailyItemModel> dailyItemModels) {
        // Walks the table in default order and returns the first id missing from the list.
        // Example: a list holding ids 0 and 5 gets DRY_MILK (3), because 0 comes first in the
        // table but is already present. The result is a new model, so the table entry is not
        // shared.
        for (DailyItemModel buttonSpec : dailyItemButtons) {
            boolean isAppended = false;
            for (DailyItemModel addedModel : dailyItemModels) {
                if (buttonSpec.buttonId == addedModel.buttonId) {
                    isAppended = true;
                    break;
                }
            }
            if (isAppended) continue;
            return new DailyItemModel(buttonSpec.buttonId, buttonSpec.isShown);
        }
        return null;
    }

    /**
     * Same lookup over the 13 stat entries; quick-record-only ids such as BATH (7) give null.
     */
    private static DailyItemButton findStatItemButtonById(int buttonId) {
        for (int i=0; i<statItemButtons.length; i++) {
            if (statItemButtons[i].buttonId == buttonId) {
                return  statItemButtons[i];
            }
        }
        return null;
    }

    /**
     * Array clone is shallow: the returned array can be reordered freely, but its elements are the
     * static table objects themselves.
     */
    public static DailyItemButton[] getDefaultOrderedButtons() {
        return dailyItemButtons.clone();
    }

    public static DailyItemButton[] getDefaultOrderedStatButtons() {
        return statItemButtons.clone();
    }

    /**
     * 모든 버튼 중에서 excludedIds로 들어오는 id를 제외하고
     * 리스트 정보를 기준으로 기록에 들어가지 않은 것이 있으면 반환함. (없는 경우 null 반환)
     * @param excludedButtonIds
     * @param dailyItemModels
     * @return
     */
    private static DailyItemButton getNotEnteredDailyItemButton(Integer[] excludedButtonIds, ArrayList<DailyItemModel> dailyItemModels) {
        // Like findNotContainedButtonFromList, but ids in excludedButtonIds are also skipped, and
        // a null exclusion array means nothing is excluded.
        for (DailyItemButton buttonSpec : dailyItemButtons) {
            boolean isExcludedButton = false;
            if (excludedButtonIds != null) {
                for (Integer excludedId : excludedButtonIds) {
                    if (buttonSpec.buttonId == excludedId) {
                        isExcludedButton = true;
                        break;
                    }
                }
            }
            if (isExcludedButton) continue;
            boolean isAppended = false;
            for (DailyItemModel addedModel : dailyItemModels) {
                if (buttonSpec.buttonId == addedModel.buttonId) {
                    isAppended = true;
                    break;
                }
            }
            if (isAppended) continue;
            // Returns the shared table entry itself rather than a copy.
            return buttonSpec;
        }
        return null;
    }

    /**
     * Parses the older comma-separated id format. Example: "8,,0" yields [8, 0] because empty
     * pieces are skipped. A piece that is not a plain integer, such as " 1", makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static Integer[] getOldPrefButtonIdList(String savedString) {
        if(TextUtils.isEmpty(savedString)) {
            return new Integer[0];
        }
        String[] savedButtonIdsStr = savedString.split(",");
        ArrayList<Integer> savedButtonIds = new ArrayList<Integer>();
        for (String savedIdStr : savedButtonIdsStr) {
            if(TextUtils.isEmpty(savedIdStr)) {
                continue;
            }
            savedButtonIds.add(Integer.parseInt(savedIdStr));
        }
        Integer[] oldPrefButtonIdList = new Integer[savedButtonIds.size()];
        savedButtonIds.toArray(oldPrefButtonIdList);
        return oldPrefButtonIdList;
    }

    /**
     * ignoreHidden true returns hidden buttons as well; includeMore and includeLink append the
     * shared settings and link buttons after the ordered list, in that order.
     */
    public static ArrayList<DailyItemButtons.DailyItemButton> getOrderedButtons(Context context, boolean ignoreHidden, boolean includeMore, boolean includeLink) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        //Preference에서 순서 정보(buttonId list)를 가져옴
        String savedString = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT, "");
        // Stays null when nothing is saved, which sends the method to the default-order branch
        // below.
        DailyItemModel[] updatedSavedButtonIds = null;
        if(!TextUtils.isEmpty(savedString)) {
            updatedSavedButtonIds = getSavedPrefButtonIdList(savedString);
        }
        ArrayList<DailyItemButton> buttons = new ArrayList<>();
        // A saved list of any length other than 16 is ignored rather than repaired here, so after
        // a new button is added the saved order is not used until a migration brings the list back
        // to 16.
        if (updatedSavedButtonIds == null || updatedSavedButtonIds.length != NUM_OF_ALL_BUTTONS) {
            //디폴트(태초순.. dailyItemButtons) 순서 list 를 반환함
            for(int i = 0; buttons.size() < NUM_OF_ALL_BUTTONS && i<NUM_OF_ALL_BUTTONS ; i++) {
                // Every table entry is built with isShown true, so this branch yields all 16
                // buttons whatever ignoreHidden is. Each one is copied, so callers may edit the
                // copies without touching the table.
                DailyItemButton button = dailyItemButtons[i];
                if (ignoreHidden || button.isShown)  {
                    buttons.add(new DailyItemButton(button));
                }
            }
        } else {
            // Saved order wins, and visibility is taken from the saved entry, not from the table.
            for(int i = 0; i<updatedSavedButtonIds.length; i++) {
                if (ignoreHidden || updatedSavedButtonIds[i].isShown) {
                    DailyItemButton button = findDailyItemButtonById(updatedSavedButtonIds[i].buttonId);
                    // Ids that no longer exist in the table are dropped quietly, so the result can
                    // hold fewer than 16 buttons.
                    if (button != null) {
                        buttons.add(new DailyItemButton(button, updatedSavedButtonIds[i]));
                    }
                }
            }
        }

        if (includeMore) {
            // settings 버튼을 마지막으로 붙임
            buttons.add(sMoreButton);
        }
        if (includeLink) {
            // link 버튼을 마지막으로 붙임
            buttons.add(sLinkButton);
        }
        return buttons;
    }

    /**
     * Only visible buttons, with no extras.
     */
    public static ArrayList<DailyItemButtons.DailyItemButton> getOrderedButtonsAll(Context context) {
        return getOrderedButtons(context, false, false, false);
    }

    /**
     * Visible buttons followed by the settings button.
     */
    public static ArrayList<DailyItemButtons.DailyItemButton> getOrderedButtonsForMain(Context context) {
        return getOrderedButtons(context, false, true, false);
    }

    /**
     * Visible buttons followed by the link button.
     */
    public static ArrayList<DailyItemButtons.DailyItemButton> getOrderedButtonsForPattern(Context context) {
        return getOrderedButtons(context, false, false,true);
    }

    /**
     * Every button, hidden ones included, with no extras.
     */
    public static ArrayList<DailyItemButtons.DailyItemButton> getOrderedButtonsForSetting(Context context) {
        return getOrderedButtons(context, true, false, false);
    }

    /**
     * Unlike the main list, a missing or wrong-length stat list is not replaced with defaults
     * unless ignoreHidden is true, so callers must handle a null result.
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStat(Context context, boolean ignoreHidden, boolean includeMore) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        //Preference에서 순서 정보(buttonId list)를 가져옴
        String savedStringNew = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, "");
        DailyItemModel[] updatedSavedButtonIds = null;
        if(!TextUtils.isEmpty(savedStringNew)) {
            updatedSavedButtonIds = getSavedPrefButtonIdList(savedStringNew);
        }
        if (updatedSavedButtonIds == null || updatedSavedButtonIds.length != NUM_OF_ALL_STAT_BUTTONS) {
            // The default stat entries are all hidden, but ignoreHidden lets every one through
            // below. Example: with no saved list, this returns the 13 buttons in table order.
            if (ignoreHidden) {
                updatedSavedButtonIds = getDefaultOrderedStatButtons();
            } else {
                return null;
            }
        }
        ArrayList<DailyItemButton> buttons = new ArrayList<>();
        for (int i = 0; i<updatedSavedButtonIds.length; i++) {
            // Each kept button takes its id and visibility from the saved entry and its icon,
            // title and type from the table.
            if (ignoreHidden || updatedSavedButtonIds[i].isShown) {
                DailyItemButton button = findStatItemButtonById(updatedSavedButtonIds[i].buttonId);
                if (button != null) {
                    buttons.add(new DailyItemButton(button, updatedSavedButtonIds[i]));
                }
            }
        }

        // Also null when a valid saved list has every entry hidden, which lets
        // migrateOrderedButtonsForStat treat that case like a missing list.
        if (buttons.size() <= 0) {
            return null;
        }

        if (includeMore) {
            // settings 버튼을 마지막으로 붙임
            buttons.add(sMoreButton);
        }
        return buttons;
    }

    /**
     * Returns only visible buttons and never falls back to defaults, so null means there is no
     * 13-entry saved list or no visible entry in it.
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStatSavedCheck(Context context) {
        return getOrderedButtonsForStat(context, false, false);
    }

    /**
     * Every stat button, hidden ones included, using defaults when the saved list is unusable.
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStatSetting(Context context) {
        return getOrderedButtonsForStat(context, true, false);
    }

    /**
     * Visible stat buttons followed by the settings button, or null as described above.
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStatTab(Context context) {
        return getOrderedButtonsForStat(context, false, true);
    }

    private static DailyItemModel[] getSavedPrefButtonIdList(String savedString) {
        if(TextUtils.isEmpty(savedString)) {
            return null;
        }
        Gson gson = new Gson();
        // Expects a JSON array of objects with "buttonId" and "isShown" keys, as written by
        // saveOrder and saveStatOrder.
        DailyItemModel[] savedButtonIds = gson.fromJson(savedString, DailyItemModel[].class);
        return savedButtonIds;
    }

    /**
     * 변경된 구조에 따라 migration 진행
     * @param context
     */
    public static void migrateForMainButtonsFor239(Context context) {
        // Reads the two oldest comma-separated keys. The result of the second read is not
        // assigned, and the fixed list below replaces whatever was read.
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        String saved238 = pref.getString("ButtonsOrderStringNew", "");
        if (TextUtils.isEmpty(saved238)) {
            pref.getString("ButtonsOrderString", "");
        }

        // 저장된 값과 관계없이 기본 순서로 저장함
        saved238 = "8,0,1,2,3,4,5,6,7";
        // Leaves without writing anything when the id string is empty.
        if (TextUtils.isEmpty(saved238)) {
            return;
        }

        ArrayList<DailyItemModel> dailyItemModels = new ArrayList<>();
        // Example: the fixed string gives ids 8, 0, 1 to 7 in that order, so ETC comes first.
        Integer[] savedButtonIds = getOldPrefButtonIdList(saved238);
        if (savedButtonIds == null) {
            return;
        }
        // Ids missing from the table are skipped. Visibility comes from the table, which makes all
        // nine entries shown.
        for (Integer savedId : savedButtonIds) {
            DailyItemButton dailyItemButton = findDailyItemButtonById(savedId);
            if (null != dailyItemButton) {
                dailyItemModels.add(new DailyItemModel(dailyItemButton.buttonId, dailyItemButton.isShown));
            }
        }

        Gson gson = new Gson();
        String updatedButtons = gson.toJson(dailyItemModels, (new TypeToken<List<DailyItemModel>>() {}).getType());
        // Written under an intermediate key, not the current one. migrateForMainButtonsFor326
        // reads this key later, so this method has to run before that one for its result to reach
        // the current order.
        pref.edit().putString("ButtonsOrderString_v_3_9_1", updatedButtons).apply();
        // Both legacy keys are removed once the new value has been stored.
        removePrevOrderFromPref(context, "ButtonsOrderStringNew");
        removePrevOrderFromPref(context, "ButtonsOrderString");
    }

    /**
     * Turns the intermediate list into the current 16-entry main order. It does nothing when the
     * intermediate key is absent, so it is harmless on installs that never ran the earlier
     * migration.
     */
    public static void migrateForMainButtonsFor326(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        //3.9.1 마이그레이션 확인
        String saved391 = pref.getString("ButtonsOrderString_v_3_9_1", "");
        if (TextUtils.isEmpty(saved391)) {
            return;
        }

        DailyItemModel[] buttonModels = getSavedPrefButtonIdList(saved391);
        if (buttonModels == null || buttonModels.length <= 0) {
            return;
        }

        // 신규에 따른 등록 되어 있는 버튼 리스트 뒤에 새 버튼 추가
        ArrayList<DailyItemModel> updatedDailyItemModels = new ArrayList<DailyItemModel>(Arrays.asList(buttonModels));
        // 숨겨진 버튼이 하나라도 있으면 새 버튼은 숨김 상태로 추가함
        boolean forceTurnOn = true;
        // New buttons are added visible only when every saved button is visible; a single hidden
        // entry makes them hidden too.
        for (DailyItemModel buttonModel : buttonModels) {
            if(!buttonModel.isShown) {
                forceTurnOn = false;
                break;
            }
        }
        int savedSize = updatedDailyItemModels.size();
        // Example: the nine entries 8, 0 to 7 lack 9, 10, 11, 12, 14, 15 and 13 in table order.
        // Those seven are appended, giving 16. A list that is already 16 or longer is saved
        // unchanged.
        for (int i=savedSize; i<NUM_OF_ALL_BUTTONS; i++) {
            DailyItemModel popupBelowButton = findNotContainedButtonFromList(updatedDailyItemModels);
            if (popupBelowButton != null) {
                updatedDailyItemModels.add(new DailyItemModel(popupBelowButton.buttonId, forceTurnOn));
            } else {
                break;
            }
        }

        // Saving comes before removal, so a failed save cannot drop the only copy of the order.
        saveOrder(context, updatedDailyItemModels);
        //3.9.1 마이그레이션 제거
        removePrevOrderFromPref(context, "ButtonsOrderString_v_3_9_1");
    }

    /**
     * Moves the stat list from its intermediate key to the current key. It returns early when that
     * key is empty or the stored JSON is null.
     */
    public static void migrateForStatButtonsFor325(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        String saved391 = pref.getString("ButtonsOrderStringStat_v_3_9_1", "");
        DailyItemModel[] savedButtonModels = getSavedPrefButtonIdList(saved391);
        if (savedButtonModels == null) {
            return;
        }

        ArrayList<DailyItemModel> updatedDailyItemModels = new ArrayList<DailyItemModel>(Arrays.asList(savedButtonModels));
        // Index 10 is DIAPER (5) and index 7 is SNACK (12); both carry the table's hidden flag,
        // and they go after the saved entries.
        updatedDailyItemModels.add(new DailyItemModel(statItemButtons[10].buttonId, statItemButtons[10].isShown)); //diaper 추가
        updatedDailyItemModels.add(new DailyItemModel(statItemButtons[7].buttonId, statItemButtons[7].isShown)); //snack 추가

        // The old key is removed before the new list is saved.
        pref.edit().remove("ButtonsOrderStringStat_v_3_9_1").apply();
        saveStatOrder(context, updatedDailyItemModels);
    }

    /**
     * Appends entries to the list already stored under the current stat key, and returns when that
     * key is empty.
     */
    public static void migrateForStatButtonsFor326(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        String savedStringNew = pref.getString("ButtonsOrderStringStat", "");
        DailyItemModel[] savedButtonModels = getSavedPrefButtonIdList(savedStringNew);
        if (savedButtonModels == null) {
            return;
        }

        ArrayList<DailyItemModel> updatedDailyItemModels = new ArrayList<DailyItemModel>(Arrays.asList(savedButtonModels));
        // Index 8 is MILK (14) and index 9 is WATER (15), both added hidden. The entries are
        // appended without checking for ids already present, and getOrderedButtonsForStat later
        // accepts only a list of exactly 13.
        updatedDailyItemModels.add(new DailyItemModel(statItemButtons[8].buttonId, statItemButtons[8].isShown)); //milk 추가
        updatedDailyItemModels.add(new DailyItemModel(statItemButtons[9].buttonId, statItemButtons[9].isShown)); //water 추가

        saveStatOrder(context, updatedDailyItemModels);
    }

    /**
     * Writes a default stat order when the current one is missing, has the wrong length, or shows
     * nothing.
     */
    public static void migrateOrderedButtonsForStat(Context context) {
        ArrayList<DailyItemButton> buttons = getOrderedButtonsForStatSavedCheck(context);
        if (buttons == null || buttons.size() <= 0) {
            ArrayList<DailyItemModel> defaults = new ArrayList<>();
            // The three ids that start out visible: daily stats, breast feeding and dried milk.
            int[] defaultShowed = {BUTTON_ID_DAILY_STAT, BUTTON_ID_MOTHER_MILK, BUTTON_ID_DRY_MILK };

            // Example: the result keeps all 13 table ids in table order, with only the three ids
            // above marked shown.
            for (DailyItemModel dailyItemModel : getDefaultOrderedStatButtons()) {
                boolean defaultDisplayed = false;
                for (int showedId : defaultShowed) {
                    if (showedId == dailyItemModel.buttonId) {
                        defaultDisplayed = true;
                        break;
                    }
                }
                defaults.add(new DailyItemModel(dailyItemModel.buttonId, defaultDisplayed));
            }
            saveStatOrder(context, defaults);
        }
    }

    public static void removePrevOrderFromPref(Context context, String prefOldKey) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        pref.edit().remove(prefOldKey).apply();
    }

    public static void saveOrder(Context context, ArrayList<DailyItemModel> updatedDailyItemModels) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The TypeToken gives Gson the declared list type, producing a JSON array that
        // getSavedPrefButtonIdList can read back as DailyItemModel[].
        String updatedButtons = gson.toJson(updatedDailyItemModels, (new TypeToken<List<DailyItemModel>>() {}).getType());
        pref.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT, updatedButtons).apply();
    }

    /**
     * Same format as saveOrder, stored under the stat key instead.
     */
    public static void saveStatOrder(Context context, ArrayList<DailyItemModel> updatedDailyItemModels) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String updatedButtons = gson.toJson(updatedDailyItemModels, (new TypeToken<List<DailyItemModel>>() {}).getType());
        pref.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, updatedButtons).apply();
    }

    /**
     * Returns the on or off drawable for a quick-record button or the link button.
     */
    public static int getToggleModeOnOffResId(int buttonId, boolean toggleOn) {
        switch (buttonId) {
            case BUTTON_ID_SLEEP: // 수면
                return toggleOn ? R.drawable.daily_buttons_sleeping_on : R.drawable.daily_buttons_sleeping_off;
            case BUTTON_ID_BATH: // 목욕
                return toggleOn ? R.drawable.daily_buttons_bath_on : R.drawable.daily_buttons_bath_off;
            case BUTTON_ID_ETC: // 기타
                return toggleOn ? R.drawable.daily_buttons_etc_on : R.drawable.daily_buttons_etc_off;
            case BUTTON_ID_MOTHER_MILK: // 모유
                return toggleOn ? R.drawable.daily_buttons_breast_feeding_on : R.drawable.daily_buttons_breast_feeding_off;
            case BUTTON_ID_DRY_MILK: // 분유
                return toggleOn ? R.drawable.daily_buttons_dry_on : R.drawable.daily_buttons_dry_off;
            case BUTTON_ID_MOTHER_MILK_BOTTLE: // 수유(젖병)
                return toggleOn ? R.drawable.daily_buttons_pumped_on : R.drawable.daily_buttons_pumped_off;
            case BUTTON_ID_MOTHER_MILK_PUMP: // 유축
                return toggleOn ? R.drawable.daily_buttons_pumping_on : R.drawable.daily_buttons_pumping_off;
            case BUTTON_ID_FOOD: // 이유식
                return toggleOn ? R.drawable.daily_buttons_weaning_on : R.drawable.daily_buttons_weaning_off;
            case BUTTON_ID_DIAPER: // 기저귀
                return toggleOn ? R.drawable.daily_buttons_diaper_on : R.drawable.daily_buttons_diaper_off;
            case BUTTON_ID_HOSPITAL: // 소아과
                return toggleOn ? R.drawable.daily_buttons_hospital_on: R.drawable.daily_buttons_hospital_off;
            case BUTTON_ID_TEMPERATURE: // 체온
                return toggleOn ? R.drawable.daily_buttons_temperature_on : R.drawable.daily_buttons_temperature_off;
            case BUTTON_ID_MEDICINE: // 투약
                return toggleOn ? R.drawable.daily_buttons_medicine_on: R.drawable.daily_buttons_medicine_off;
            case BUTTON_ID_SNACK: // 간식
                return toggleOn ? R.drawable.daily_buttons_snack_on : R.drawable.daily_buttons_snack_off;
            case BUTTON_ID_PLAY: // 놀이
                return toggleOn ? R.drawable.daily_buttons_play_on : R.drawable.daily_buttons_play_off;
            case BUTTON_ID_MILK: // 우유
                return toggleOn ? R.drawable.daily_buttons_milk_on : R.drawable.daily_buttons_milk_off;
            case BUTTON_ID_WATER: // 물
                return toggleOn ? R.drawable.daily_buttons_water_on : R.drawable.daily_buttons_water_off;
            case DailyItemButtons.SPECIAL_BUTTON_ID_LINK: // 연결
                return toggleOn ? R.drawable.icon_link_horizontal_24pt : R.drawable.icon_link_off_horizontal_24pt;
            // -1 covers the stat-only ids (100, 101), the settings button (200) and any unknown
            // id, so callers must check for it before using the value as a resource.
            default:
                return -1;
        }
    }

    /**
     * The persisted part of a button: its id and whether it is shown. It is the only element type
     * that the JSON lists hold.
     */
    public static class DailyItemModel implements Cloneable {
        /**
         * Fixed JSON key names keep stored preferences readable even if the fields are renamed.
         */
        @SerializedName("buttonId")
        public int buttonId;
        @SerializedName("isShown")
        public boolean isShown;

        public DailyItemModel(int mButtonId, boolean mIsShown) {
            buttonId = mButtonId;
            isShown = mIsShown;
        }

        /**
         * Object.clone gives a field-by-field copy, so the copy keeps the same id and visibility.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Equality looks only at buttonId and the exact runtime class. A DailyItemButton never
         * equals a DailyItemModel with the same id, and the lookups in this class compare buttonId
         * directly instead.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if(this == obj) return true;
            if(getClass() != obj.getClass()) return false;
            DailyItemModel dObj = (DailyItemModel)obj;

            return buttonId == dObj.buttonId;
        }
    }

    /**
     * Joins a persisted model with its display data: icon resource, title resource and an activity
     * type string that can be empty.
     */
    public static class DailyItemButton extends DailyItemModel {
        public int resIcon;
        public int resTitle;
        public String activityType;

        /**
         * Used for stat entries, whose visibility is given explicitly.
         */
        public DailyItemButton(int mButtonId, int mResIcon, int mResTitle, String mActivityType, boolean mIsShown) {
            super(mButtonId, mIsShown);
            resIcon = mResIcon;
            resTitle = mResTitle;
            activityType = mActivityType;
        }

        /**
         * Used for quick-record entries, which always start out shown.
         */
        public DailyItemButton(int mButtonId, int mResIcon, int mResTitle, String mActivityType) {
            super(mButtonId, true);
            resIcon = mResIcon;
            resTitle = mResTitle;
            activityType = mActivityType;
        }

        /**
         * The id and visibility come from the model, not from the button. This is how saved
         * settings are laid over the table entry returned by the lookup.
         */
        public DailyItemButton(DailyItemButton dailyItemButton, DailyItemModel dailyItemModel) {
            super(dailyItemModel.buttonId, dailyItemModel.isShown);
            resIcon = dailyItemButton.resIcon;
            resTitle = dailyItemButton.resTitle;
            activityType = dailyItemButton.activityType;
        }

        /**
         * Copies the button so callers can change visibility without touching the shared table
         * entry.
         */
        public DailyItemButton(DailyItemButton dailyItemButton) {
            super(dailyItemButton.buttonId, dailyItemButton.isShown);
            resIcon = dailyItemButton.resIcon;
            resTitle = dailyItemButton.resTitle;
            activityType = dailyItemButton.activityType;
        }
    }

}
