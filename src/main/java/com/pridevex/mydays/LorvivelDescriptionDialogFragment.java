package com.pridevex.mydays;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/**
 * Explains what connecting to Lorvivel does for event-based reminders before the user connects.
 * "Continue" and "Cancel" are reported to the listener, then the dialog closes.
 */
public class LorvivelDescriptionDialogFragment extends DialogFragment {

    public interface OnDialogButtonClickedListener {
        void onContinue();

        void onCancel();
    }

    private OnDialogButtonClickedListener mButtonClickedListener;

    public LorvivelDescriptionDialogFragment() {
        // Required empty public constructor
    }

    public void setButtonClickedListener(OnDialogButtonClickedListener listener) {
        mButtonClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lorvivel_description, container, false);
        v.findViewById(R.id.btnLorvivelDescContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonClickedListener != null) {
                    mButtonClickedListener.onContinue();
                }
                dismiss();
            }
        });
        v.findViewById(R.id.btnLorvivelDescCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonClickedListener != null) {
                    mButtonClickedListener.onCancel();
                }
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        handleScreenResize();
        super.onResume();
    }

    /**
     * Fits the dialog to 90% of the current screen width; called again when the screen size
     * changes (RemindersActivity.onConfigurationChanged).
     */
    public void handleScreenResize() {
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.90);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(lp);
    }
}
