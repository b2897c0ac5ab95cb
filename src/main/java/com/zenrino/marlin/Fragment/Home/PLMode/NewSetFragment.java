/*
 * Builds or edits one training set in the program that the host activity's controller is editing.
 * On view creation it decodes the set's stored steps into Step objects and StepView rows. The name
 * picker and the plus and minus icons then change those steps and the name, and Save validates
 * them and writes them back into the edited program before leaving the screen. mSteps, num_of_step
 * and the children of step_list are kept in step with each other by every add and remove. The
 * controller must already hold an edit set, and every path except a new set in a null edit program
 * also needs a non-null edit program, before onCreateView runs.
 */
package com.zenrino.marlin.Fragment.Home.PLMode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.Object.CustomUI.StepView;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Programs.Step;
import com.zenrino.marlin.R;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NewSetFragment extends Fragment {
    public static final int                 id            = 14;
    private static final String             ARG_CONTROL   = "arg_control";
    private OnFragmentInteractionListener   mListener;
    private ProgramController               mProgramController;
    private ArrayList<Step>                 mSteps;
    private View                            view;
    /**
     * step_num shows the current step count; set_name shows the chosen name and opens the name
     * picker when tapped.
     */
    private TextView                        step_num = null, set_name;
    private View                            step_list;
    /**
     * Holds the step count, equal to mSteps.size() and to the number of StepView rows added. It is
     * 1-based when used as a step number and becomes the last index right after a decrement.
     */
    private int                             num_of_step    = 0;
    /**
     * Caps only the plus button; steps loaded from an existing set are not checked against it.
     */
    private static final int                MAX_STEP_NUM   = 10;
    /**
     * Becomes true when the name picker is opened, a step is added, or minus is tapped, even with
     * nothing to remove. Cancel asks for confirmation only when it is true.
     */
    private boolean                         any_changing   = false;

    public static NewSetFragment newInstance() {
        NewSetFragment fragment = new NewSetFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drives only the Save button tint; it dereferences the edit program, so that must be
     * non-null.
     */
    private boolean isOW() {
        return mProgramController.getEditProgram().getType() == Program.TYPE_OPEN;
    }

    /**
     * The controller is taken from the host activity here. onCreateView uses it without a null
     * check, so the fragment depends on being hosted by MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            mProgramController = activity.getProgramController();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_step_list, container, false);
        TextView pageTitle = view.findViewById(R.id.set_title);
        step_num = view.findViewById(R.id.step_num);
        step_list = view.findViewById(R.id.step_list);
        set_name = view.findViewById(R.id.set_name);
        MaterialIconView plus_img = view.findViewById(R.id.plus_circle_icon);
        MaterialIconView minus_img = view.findViewById(R.id.minus_circle_icon);
        Button cancel_bn = view.findViewById(R.id.new_set_cancel_bn);
        Button save_bn = view.findViewById(R.id.new_set_save_bn);

        Context context = getContext();
        if(context != null) {
            // Save is tinted by program type (open or pool), and Cancel is always grey; both are
            // left untinted when no context is available.
            ViewCompat.setBackgroundTintList(save_bn, ContextCompat.getColorStateList(context, isOW() ? R.color.open_mode_button : R.color.pool_mode_button));
            ViewCompat.setBackgroundTintList(cancel_bn, ContextCompat.getColorStateList(context, R.color.grey_button));
        }


        step_num.setText(String.valueOf(num_of_step));

        // A set index of -1 marks a set that has not been added to the program yet, and Save uses
        // the same test.
        if (mProgramController.getEditSet().getSetIndex() == -1) {
            pageTitle.setText(getString(R.string.New_Training_Set));
        } else {
            pageTitle.setText(getString(R.string.Edit_Training_Set));
        }

        // Steps are rebuilt from the edit set's stored strings on every view creation, so unsaved
        // edits live only in this list.
        mSteps = new ArrayList<>();
        /* display current steps of the set when editing an existing set */
        if (mProgramController.getEditSet().getSteps() != null && mProgramController.getEditSet().getSteps().size() != 0) {
            // Each stored string is decoded by the Step constructor. The counter is incremented
            // first so the row gets a 1-based number and is appended at the end: the third stored
            // step is numbered 3 and inserted at position 2.
            for (String binary_step : mProgramController.getEditSet().getSteps()) {
                Step step = new Step(binary_step);
                mSteps.add(step);
                num_of_step++;
                step_num.setText(String.valueOf(num_of_step));

                // The last argument is true whenever an edit program exists, while rows added with
                // the plus icon always pass false.
                StepView view = new StepView(getContext(), num_of_step, step, mProgramController.getMarlinPoolLengthIdx(), (mProgramController.getEditProgram() != null));

                ((LinearLayout) step_list).addView(view, num_of_step - 1);
            }
        }


        /* display current name when edit existing set */
        if (mProgramController.getEditSet().getNameIndex() != -1 && mProgramController.getEditSet().getNameString() != null) {

            // The label is looked up in the set_name array by the stored index. The stored name
            // string is only checked for null, not displayed.
            set_name.setText(getResources().getStringArray(R.array.set_name)[mProgramController.getEditSet().getNameIndex()]);
        }

        set_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                any_changing = true;
                // A fresh dialog is built on each tap, so the picker always starts from its
                // default value rather than from the current name.
                final Dialog set_name_dialog = new Dialog(getContext());
                set_name_dialog.setTitle(getResources().getString(R.string.set_name));
                set_name_dialog.setContentView(R.layout.dialog);
                Button button2 = set_name_dialog.findViewById(R.id.button1);
                Button button3 = set_name_dialog.findViewById(R.id.button2);
                final NumberPicker np_set_name = set_name_dialog.findViewById(R.id.numberPicker1);
                final String[] arrayString_name = getResources().getStringArray(R.array.set_name);

                // The picker range is 0 to length minus 1 with the names shown as labels, so its
                // value is directly an index into arrayString_name. For example, five names give
                // values 0 to 4.
                np_set_name.setMaxValue(arrayString_name.length - 1);
                np_set_name.setMinValue(0);
                np_set_name.setWrapSelectorWheel(false);
                np_set_name.setDisplayedValues(arrayString_name);

                //Assign click listener to the submit button, that closes the popup window / dialog
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm button writes both the label and the controller's edit set
                        // at once. This write survives Cancel, because it goes to the edit set
                        // immediately, not into mSteps.
                        set_name.setText(arrayString_name[np_set_name.getValue()]);
                        mProgramController.getEditSet().setName(np_set_name.getValue(),arrayString_name[np_set_name.getValue()]);
                        set_name_dialog.dismiss();
                    }
                });

                // The dismiss button leaves the name unchanged, although any_changing was already
                // set when the dialog opened.
                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        set_name_dialog.dismiss();
                    }
                });
                set_name_dialog.show();
            }
        });

        plus_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused silently once 10 steps exist.
                if (num_of_step < MAX_STEP_NUM) {
                    any_changing = true;
                    num_of_step++;
                    step_num.setText(String.valueOf(num_of_step));

                    // A new step is built from its 1-based number. With 3 steps, a tap creates
                    // step 4, stores it at list index 3 and inserts its row at position 3.
                    Step step = new Step(num_of_step);
                    mSteps.add(step);

                    StepView view;
                    Log.d("NewSetFragment", " add new step pool len id = " + String.valueOf(mProgramController.getMarlinPoolLengthIdx()));
                    view = new StepView(getContext(), num_of_step, step, mProgramController.getMarlinPoolLengthIdx(), false);
                    ((LinearLayout) step_list).addView(view, num_of_step - 1);
                }
            }
        });

        // Only the last step can be removed. A step with complete settings asks for confirmation
        // first, while an incomplete one is dropped at once.
        minus_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                any_changing = true;
                if (num_of_step > 0) {
                    Step last_step = mSteps.get(num_of_step-1);
                    if(last_step.isStepSettingComplete()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // The message uses the count before decrementing, which is the 1-based
                        // number of the step being removed.
                        builder.setMessage(getString(R.string.remove_step_confirm, num_of_step));
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The decrement comes first so the new count equals the
                                        // index of the last element. With 4 steps the count
                                        // becomes 3, and index 3 is removed from both the list and
                                        // the layout.
                                        num_of_step--;
                                        step_num.setText(String.valueOf(num_of_step));
                                        mSteps.remove(num_of_step);
                                        ((LinearLayout) step_list).removeViewAt(num_of_step);
                                        dialog.cancel();
                                    }
                                });

                        builder.setNegativeButton(
                                getString(R.string.No),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }else {
                        num_of_step--;
                        step_num.setText(String.valueOf(num_of_step));
                        // Same order as the confirmed branch: after decrementing, the count is the
                        // index of the removed last step.
                        mSteps.remove(num_of_step);
                        ((LinearLayout) step_list).removeViewAt(num_of_step);
                    }
                }
            }
        });

        cancel_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving pops the back stack without touching the edit set's steps, so step edits
                // are discarded. A name already chosen in the picker stays written to the edit
                // set.
                if (any_changing) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.no_save_warning));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            getString(R.string.Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getFragmentManager().popBackStack();
                                    dialog.cancel();
                                }
                            });

                    builder.setNegativeButton(
                            getString(R.string.No),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    getFragmentManager().popBackStack();
                }

            }
        });

        save_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save checks in order that a name was chosen, that at least one step exists, and
                // that each step is complete. Only the first incomplete step is reported, by its
                // 1-based number, and nothing is written in that case.
                if(mProgramController.getEditSet().getNameIndex() == -1){
                    alertUser(getResources().getString(R.string.message_select_training_set_name));
                }else if (mSteps.size() != 0) {
                    for (int i = 0; i < mSteps.size(); i++) {
                        Step  step = mSteps.get(i);
                        if (!step.isStepSettingComplete()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.step_required_field_alert, i + 1));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                            return;
                        }
                    }
                    // For a new set, the index is the current set count plus one, so 1-based: with
                    // 2 sets already present, the new set gets index 3 and is appended with
                    // addSet.
                    if (mProgramController.getEditSet().getSetIndex() == -1) {
                        mProgramController.getEditSet().setSteps(mSteps);
                        int setIndex = mProgramController.getEditProgram().getSets().size();
                        mProgramController.getEditSet().setSetIndex(setIndex + 1);
                        mProgramController.getEditProgram().addSet(mProgramController.getEditSet());
                    } else {
                        mProgramController.getEditSet().getSteps().clear(); //clear step data before put new data
                        mProgramController.getEditSet().setSteps(mSteps);
                        try{
                            // updateSet can throw ArrayIndexOutOfBoundsException for a bad set
                            // index. It is caught and shown as an alert, but the steps were
                            // already replaced on the edit set and the screen still closes below.
                            mProgramController.getEditProgram().updateSet(mProgramController.getEditSet());
                        } catch (ArrayIndexOutOfBoundsException e){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.invalid_step_index_alert));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    }

                    // The pop is synchronous, so the previous screen is restored before this
                    // handler returns, on both the new-set and the update paths.
                    getFragmentManager().popBackStackImmediate();

                }else {
                    // Reached when a name was chosen but the step list is empty.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.no_step_alert));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            }
        });

        // The host activity must also implement DrawerLocker, or the cast throws. The drawer is
        // disabled while this screen is shown and is not re-enabled anywhere in this class.
        DrawerLocker locker = ((DrawerLocker) getActivity());
        locker.setDrawerEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; otherwise attaching fails with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped on detach so the activity is not held after the
        // fragment leaves it.
        mListener = null;
    }

    /**
     * Used for the missing-name case, shown as a long toast rather than a dialog.
     */
    protected void alertUser(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The decimal digits of the input are read as hexadecimal: 10 becomes 16, and 25 becomes 37.
     * Negative values keep their sign. Inputs with eight or more digits can exceed the int range
     * when read as hex, for example 80000000, and then parseInt throws NumberFormatException.
     */
    public static int convert(int temp_int){
        String hexString = String.valueOf(temp_int);
        int decimal = Integer.parseInt(hexString,16);
        return decimal;
    }
}
