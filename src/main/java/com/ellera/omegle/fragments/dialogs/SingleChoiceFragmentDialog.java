/*
 * Shows a list of styled strings with one row pre-checked, reports the tapped position to a
 * listener and closes. Instances come from the build factories, which set fields directly. The
 * title may be a string or a resource resolved at attach time. The list is created and filled in
 * onCustomDialogInit, and the default row is checked and scrolled to through posted tasks.
 */
package com.ellera.omegle.fragments.dialogs;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Dialog showing a single-choice list of values
 */
public class SingleChoiceFragmentDialog extends BaseCustomDialogFragment {

    private OnItemSelectedListener mListener;
    private int defaultSelectedPos;
    private Spanned[] values;
    private ArrayAdapter<Spanned> adapter;

    private ListView lv;
    private String title;
    /**
     * Integer.MIN_VALUE marks that no resource was given, so the string title is used as it
     * stands.
     */
    private int titleRes = Integer.MIN_VALUE;

    public interface OnItemSelectedListener {
        public void onItemSelected(int i);
    }

    public SingleChoiceFragmentDialog() {
        // Retaining the instance keeps the listener and values, which are not saved in arguments,
        // across activity recreation.
        setRetainInstance(true);
    }

    public static SingleChoiceFragmentDialog build(
            OnItemSelectedListener _mListener, int _defaultSelectedPos,
            int _titleRes, Spanned[] _values) {

        // Delegates with a null title; the resource id replaces it in onAttach.
        SingleChoiceFragmentDialog toRet = build(_mListener, _defaultSelectedPos, null, _values);
        toRet.titleRes = _titleRes;
        
        return toRet;
    }

    public static SingleChoiceFragmentDialog build(
            OnItemSelectedListener _mListener, int _defaultSelectedPos,
            String _title,
            Spanned[] _values) {
        SingleChoiceFragmentDialog toRet = new SingleChoiceFragmentDialog();
        // A null listener is rejected here, since every tap calls it.
        if (_mListener == null) {
            throw new IllegalArgumentException("_mListener must not be null");

        }
        toRet.mListener = _mListener;

        toRet.defaultSelectedPos = _defaultSelectedPos;


        toRet.values = _values;
        toRet.title = _title;



        return toRet;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // the title resource can only be resolved once attached
        if(titleRes != Integer.MIN_VALUE){
            title = getString(titleRes);
        }
    }

    @Override
    protected void onCustomDialogInit() {
        lv = new ListView(getActivity());
        lv.setId(android.R.id.list);
        setContentView(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // position is the row index, which is also the index into values.
                mListener.onItemSelected(position);
                dismiss();
            }
        });

        lv.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Because it is posted, this runs after the adapter below is set, so the check targets an
        // existing row.
        lv.post(new Runnable() {


            @Override
            public void run() {
                lv.setItemChecked(defaultSelectedPos, true);

            }
        });

        adapter = new ArrayAdapter<Spanned>(getActivity(), android.R.layout.simple_list_item_single_choice, values);

        lv.setAdapter(adapter);

        lv.post(new Runnable() {


            @Override
            public void run() {
                // Scrolls so the default row is visible when the list is longer than the dialog.
                lv.setSelection(defaultSelectedPos);
            }
        });

        // Runs after onAttach, so a resource title is already resolved.
        setTitle(title);
    }

}
