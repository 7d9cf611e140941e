/*
 * A multi-line memo field with a PictureView below it; init fills both from the same record. The
 * memo text is read and written through getMemo and setMemo. The picture view is handed out as is,
 * so the owner can apply picked, uploaded or deleted images to it. Image clicks go to the listener
 * passed to init.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Memo field of a record with the record's photo below it.
 */
public class MemoView extends LinearLayout {

    private static final String TAG = "MemoView";

    private EditText etMemo;
    private PictureView mPictureView;

    public MemoView(Context context) {
        super(context);
        initView(context);
    }

    public MemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MemoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        etMemo = new EditText(context);
        etMemo.setHint(R.string.editor_memo);
        // Unlike the other editor fields this one is multi-line with sentence capitalisation, and
        // its height is wrap_content, so it grows with the text.
        etMemo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        addView(etMemo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mPictureView = new PictureView(context);
        addView(mPictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(Activity activity, DailyRecordItem dailyRecordItem, PictureView.ImageChangedListener imageChangedListener) {
        etMemo.setText(dailyRecordItem.getMemo());
        // The picture's click handlers call this listener without a null check, so it must not be
        // null.
        mPictureView.init(dailyRecordItem, imageChangedListener);
    }

    public PictureView getPictureView() {
        return mPictureView;
    }

    public EditText getEditText() {
        return etMemo;
    }

    public String getMemo() {
        return etMemo.getText().toString();
    }

    public void setMemo(String memo) {
        etMemo.setText(memo);
    }
}
