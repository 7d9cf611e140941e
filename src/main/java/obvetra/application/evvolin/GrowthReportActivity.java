/*
 * Shows the growth report in one fragment area and swaps it for a birth weight input when needed.
 * The activity loads the report only on first creation, and replaceFragment swaps the single
 * fragment in the area without a back stack entry. The input fragment reads the current baby from
 * BabyListManager and prefills its birth weight in the user's unit. On save it sets weight and
 * unit on a copy of the profile and sends it through BabyApiManager. Success shows the report
 * again; failure shows the backend error.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Hosts the growth report. When the report lacks the birth data it needs, the report gives way to
 * a birth weight input; once the weight is saved in the baby profile the report is shown again.
 */
public class GrowthReportActivity extends BaseActivityWithToolbar {

    private static final String TAG = "GrowthReportActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.growth_report_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.growth_report_title);

        // Skipped on recreation because the fragment manager restores whichever fragment was
        // showing; replacing it here would throw away an open birth weight input.
        if (savedInstanceState == null) {
            showReportFragment();
        }
    }

    public void showBirthGrowthInputFragment() {
        replaceFragment(new BirthGrowthInputFragment());
    }

    /**
     * Package-private; the input fragment calls it after the profile update succeeds.
     */
    void showReportFragment() {
        replaceFragment(GrowthReportFragment.newInstance());
    }

    /**
     * Called from sync callbacks, which may arrive after the state was saved.
     */
    private void replaceFragment(Fragment fragment) {
        // The area holds one fragment at a time, and no back stack entry is added, so back leaves
        // the activity rather than returning to the other fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.report_fragment_area, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Birth weight input of the current baby, in the user's weight unit. A baby without a birthday
     * cannot get a report yet, so only the explanation is shown then.
     */
    public static class BirthGrowthInputFragment extends Fragment {

        private EditText mEtBirthWeight;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.growth_birth_input_fragment, container, false);

            TextView tvInfo = rootView.findViewById(R.id.tvBirthInputInfo);
            mEtBirthWeight = rootView.findViewById(R.id.etBirthWeight);
            ((TextView) rootView.findViewById(R.id.tvBirthWeightUnit)).setText(UnitUtils.getWeightUnit(getActivity()));
            View saveButton = rootView.findViewById(R.id.btSaveBirthWeight);

            // Without a birthday the weight row and save button are hidden and no click listener
            // is set, so only the explanation is visible.
            if (!BackendUtil.isBirthdaySet()) {
                tvInfo.setText(R.string.growth_report_need_birthday);
                rootView.findViewById(R.id.lyBirthWeight).setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                return rootView;
            }

            tvInfo.setText(R.string.growth_report_need_birth_weight);
            BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
            // A stored birth weight of zero or less counts as none and leaves the field empty.
            if (baby != null && baby.getBirthWeight() > 0) {
                // Converts from the unit the weight was saved in to the current unit, then formats
                // with at most two decimals, e.g. 3.456 shows as "3.46" and 3.0 as "3".
                float weight = UnitUtils.convertWeightValue(baby.getBirthWeight(), baby.getBirthWeightUnit());
                mEtBirthWeight.setText(new DecimalFormat("#.##").format(weight));
            }

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBirthWeight();
                }
            });
            return rootView;
        }

        private void saveBirthWeight() {
            float weight = GrowthEdit.parseInputValue(mEtBirthWeight);
            // Zero or negative input is refused with a toast and nothing is sent.
            if (weight <= 0) {
                Util.showToast(getActivity(), getString(R.string.growth_input_enter_value));
                return;
            }
            BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
            if (baby == null) {
                Util.showToast(getActivity(), getString(R.string.fail_current_baby));
                return;
            }

            // Edits the object from copyObject rather than the profile held by the list item.
            BabyProfileResult profile = baby.getBabyProfileResult().copyObject();
            profile.setBirth_weight(weight);
            // The unit stored is the user's current unit, the one the number was typed in.
            profile.setBirth_weight_unit(UnitUtils.getWeightUnit(getActivity()));

            BabyApiManager.getInstance().runUpdateBabyProfile(getActivity(), profile, null,
                    new BabyApiManager.OnSyncFinishListener() {
                        @Override
                        public void done(BabyApiManager.SyncResult ret) {
                            // The sync result can arrive after the fragment is detached;
                            // getActivity is null then and nothing is shown.
                            if (getActivity() == null) {
                                return;
                            }
                            // On failure this fragment stays, so the user can correct the value
                            // and save again.
                            if (ret.isOK()) {
                                ((GrowthReportActivity) getActivity()).showReportFragment();
                            } else {
                                BackendApi.defaultCheckErrorAndToast(getActivity(), ret.backendError);
                            }
                        }
                    });
        }
    }
}
